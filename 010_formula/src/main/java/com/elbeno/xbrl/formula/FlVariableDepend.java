package com.elbeno.xbrl.formula;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XmlFormater;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.namespace.QName;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;

import org.apache.logging.log4j.Level;

/**
 * This object symbolizes the relation between either a variable of a formula or a consistency assertion
 */
public abstract class FlVariableDepend {
	/**
	 * The order of variableArrayList is the iteration order: in evaluate, the last variable
	 * changes fastest.
	 */
	protected FlFormulaProcessor fp = null;
	protected FlFilterDim bindDim = null;
	protected FlVariableResolver variableResolver = null;
	protected ArrayList<FlVariable> variableArrayList = new ArrayList<FlVariable>();
	protected FlBindingMethods bindingMethods = new FlBindingMethods();

	protected FlVariableDepend  (FlFormulaProcessor fp){
		this.fp = fp;
		variableResolver = new FlVariableResolver(fp);
	}

	protected abstract String getObjectname();

	/**
	 * Evaluate the XPath of the variable
	 * for every combination of values of the variables it depends on; these values are stored in a {@link FlVariableResolver} before each evaluation
	 * @return the merged results of all the evaluations
	 * @throws FormulaRuntimeException
	 */
	public XdmValue evaluate() throws FormulaRuntimeException  {
		try {
			fp.logger.log(Level.TRACE,"Start evaluating: "+this.getObjectname());
			XdmValue rs = XdmEmptySequence.getInstance();
			// рекуррентный обход структуры переменных в depth-first
			Stack<Integer> trail = new Stack<Integer>();
			int q = 0;
			trail.push(new Integer(q));
	
			boolean bLastVarocurreced = false;
			do {
				q = (trail.pop()).intValue();
				for(int i = q; i < variableArrayList.size(); i++) {
					FlVariable av = (FlVariable) variableArrayList.get(i);
					Object owObj = null;
					boolean bCalculated = false;
					// After a backtrack, the first variable visited is the one popped from trail,
					// and it moves on to its next value.
					if(bLastVarocurreced) {
						owObj = av.valueOrNext();
					} else {
						bCalculated = av.evaluateVariable();
						// There are now two possibilities, depending on this flag
						if(bCalculated) {
							owObj = av.valueOrNext();
						} else {
							// The variable is already evaluated and we need its value based on the rules...
							owObj = av.getLastReturnedValue();
						}
					}
					if(LogUtils.isEnabledFor(fp.logger, Level.TRACE)) {
						fp.logger.log(Level.TRACE,"Variable "+av.getObjectname()+" binds to: "+ new String (XmlFormater.format(owObj)));
					}
	
					variableResolver.put(av.getName(),owObj);
					// Only a variable that was just evaluated or just advanced may go on trail; a
					// reused shared variable is never iterated from here.
					if(bCalculated||bLastVarocurreced) {
						if (av.hasNext()) trail.push(new Integer(i));
					}
					bLastVarocurreced = false;
				}
				// Now all variables are loaded with there values lets apply them
				if(bindingMethods.matches(variableArrayList, variableResolver)) {
					XdmValue res = localEvaluate();
					class XdmMerger implements Iterable<XdmItem> {
						private XdmValue first;
						private XdmValue second;

						public XdmMerger(XdmValue first, XdmValue second) {
							this.first = first;
							this.second = second;
						}

						public XdmMerger(XdmValue first, XdmItem second) {
							this.first = first;
							this.second = new XdmValue(second);
						}

						public Iterator<XdmItem> iterator() {
							return new XdmDoubleIterator(first, second);
						}

						class XdmDoubleIterator implements Iterator<XdmItem> {
							private XdmSequenceIterator first;
							private XdmSequenceIterator second;
							private XdmSequenceIterator current = null;
							
							private boolean hasNext = false;
							private XdmItem next = null;

							public XdmDoubleIterator(XdmValue first, XdmValue second) {
								this.first = first.iterator();
								this.second = second.iterator();
								current = this.first;
								advance();
							}

							/**
							 * Prefetches one item so hasNext is known in advance; switches to
							 * second once first is exhausted.
							 */
							private void advance() {
								if (!current.hasNext() && current == first) {
									current = second;
								}
								if (!current.hasNext()) {
									next = null;
									hasNext = false;
								} else {
									next = (XdmItem) current.next();
									hasNext = true;
								}
							}

							public boolean hasNext() {
								return hasNext;
							}

							@SuppressWarnings("unchecked")
							public XdmItem next() {
									Object rc = next;
									advance();
									return (XdmItem) rc;
							}

							public void remove() {
								throw new UnsupportedOperationException("Cannot remove an XdmItem");
							}

						};
					};

					// The d-equal-to filter compares each result item against the current bindings
					// and keeps only matching items.
					if(bindDim!=null) {
						bindDim.setLeft(variableResolver);
						for(XdmSequenceIterator itr = res.iterator(); itr.hasNext();) {
							XdmItem nd = (XdmItem) itr.next();
							if(bindDim.matches(nd)) {
								// Each merge wraps the previous result, so items stay in
								// combination order.
								rs = new XdmValue(new XdmMerger(rs,nd));
								if(LogUtils.isEnabledFor(fp.logger, Level.TRACE)) {
									fp.logger.log(Level.TRACE, "Results added to "+ this.getObjectname()+" - "+ new String (XmlFormater.format(nd)));
								}
							}
						}
					} else {
						rs = new XdmValue(new XdmMerger(rs,res));
						if(LogUtils.isEnabledFor(fp.logger, Level.TRACE)) {
							fp.logger.log(Level.TRACE, "Results added to "+ this.getObjectname()+" - "+new String (XmlFormater.format(res)));
						}
					}
				}
				
				// Reset the variables following the one that still has values to iterate
				if(!trail.empty()) {
					// Later variables are re-evaluated from their first item, because their
					// selects may depend on the value that just changed.
					for(int i=(trail.peek()).intValue()+1; i < variableArrayList.size(); i++) {
						FlVariable av = (FlVariable) variableArrayList.get(i);
						av.reset();
					}
					bLastVarocurreced = true;
				}
			} while (!trail.empty()) ;
			if(LogUtils.isEnabledFor(fp.logger, Level.TRACE)) {
				fp.logger.log(Level.TRACE, "End of evaluation: "+ this.getObjectname());
			}
			return rs;
		} catch (IOException e) {
			throw new FormulaRuntimeException("IOException:", e);
		}
	}

	/**
	 * Evaluates this resource's own expression once the variables it depends on are bound.
	 * @throws FormulaRuntimeException
	 */
	protected abstract XdmValue localEvaluate() throws FormulaRuntimeException;

	/**
	 * Collecting used variables and their last evaluated values into the given resolver.
	 *
	 * @param fl
	 */
	protected void collectVars(FlVariableResolver fl) {
		// A variable contributes its whole last sequence, not its current item. A formula
		// contributes its object name under formula:formula_label.
		if(this instanceof FlVariable) {
			FlVariable av = (FlVariable) this;
			fl.put(av.getName(), av.getCopyOfList());
		} else if(this instanceof FlFormula) {
			// Push Formula Label for the formula to be created
			FlFormula flm = (FlFormula) this;
			XdmAtomicValue abs = new XdmAtomicValue(flm.getObjectname());
			ArrayList<XdmItem> ix = new ArrayList<XdmItem>();
			ix.add(abs);
			XdmValue xi = new XdmValue(ix);
			fl.put(new QName("http://xbrl.org/2007/formula","formula_label"), xi);
		}
		
		for(FlVariableDepend av : variableArrayList) {
			av.collectVars(fl);
		}
	}

	protected XdmNode getInstance() {
		return fp.getInstance().getDocument();
	}

	protected void createVariable(XBRLResource rsr) throws FlCompilationException {
		FlVariable dv = fp.searchOrCreateVariable(rsr);
		variableArrayList.add(dv);
		addNamespaceDeclarations(rsr,dv);
	}

	/**
	 * Copies every in-scope namespace of the resource, keyed by its prefix.
	 */
	protected void addNamespaceDeclarations(XBRLResource rsr,FlXPathObject dv) {
		AxisIterator axis = rsr.iterateAxis(AxisInfo.NAMESPACE);
		NamespaceNode item = null; 
		while((item =(NamespaceNode) axis.next())!=null) {
			String uri = item.getStringValue();
			dv.setNamespace(item.getLocalPart(), uri);
		}
	}
	
	public FlFormulaProcessor getFormulaProcessor() {
		return this.fp;
	}

	/**
	 * @param qn
	 * @return true if this formula resource depends on variable with this qname. 
	 */
	protected boolean dependsOn(QName qn) {
		for(FlVariable fv : variableArrayList) {
			if(fv.getName().equals(qn)) return true;
		}
		return false;
	}
}
