package com.elbeno.xbrl.formula;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.apache.logging.log4j.Level;

/**
 * Represents an variable binding. It maps the variable qname to its' value.
 * The value can either be the value as an XPath result or the instance item for the current value.
 * This is a precompiled execution of a variable
 */
@SuppressWarnings("rawtypes")
public class FlVariable extends FlXPathObject implements FlValue, Iterator<Object>  {
	
	/**
	 * Shared by every resource that depends on this variable, so the evaluation state below is
	 * visible to all of them. lst and lstIter are cleared by reset; copyOfList and lastValue are
	 * not.
	 */
	private QName qName;
	private boolean bBindAsSeq = false;
	private XdmSequenceIterator lstIter = null;
	private XdmValue lst = null ;
	private XdmValue copyOfList = null; // last evaluated sequence, read by collectVars
	private Object lastValue = null;
	private boolean compiled = true;

	public QName getName() {
		return qName;
	}

	/**
	 * Only the select expression is stored here; localCompile runs later, from compile().
	 */
	private FlVariable(QName qName, ClsXpathAndNamespaceContainer xpane, boolean bBindAsSeq,
			FlFormulaProcessor fp, XBRLResource resource) throws FlCompilationException {
		super(fp, xpane.xpath, qName.toString(),resource);

		this.qName = qName;
		this.bBindAsSeq = bBindAsSeq;
		
		// A namespace is set only when getItemXPath built the select for a concept element; tx is
		// bound to that concept's target namespace.
		if(xpane.namespace!=null){
			this.setNamespace("tx", xpane.namespace);
			this.setNamespace("xbrli", "http://www.xbrl.org/2003/instance");
		}
		
		// Filtering in variable definition should only consider f:d-equal-to filters.
		// If f:d-equal-to present, then build appropriate filter
		XdmNode node = (XdmNode)resource.getXPath().evaluateNode("_rs__f:d-equal-to");
		// Without an f:d-equal-to child, bindDim stays null and evaluate keeps every result item.
		if(node!=null) {
			node = (XdmNode)resource.getXPath().evaluateNode("_rs__f:d-equal-to/@variable");
			
			QName var = null;
			QName[] except = new QName[0];
			
			Sequence seq = null;
			try {
				seq = node.getUnderlyingNode().atomize();
			} catch (XPathException e) {
				throw new FlCompilationException("Unable to obtain a QName value from the variable attribute of a f:d-equal-to element", e);
			}
			
			// var is set only when the attribute is typed as a QName; otherwise the filter gets
			// null.
			if(seq instanceof QNameValue) {
				var = new QName(((QNameValue)seq).getNamespaceURI(), ((QNameValue)seq).getLocalName());
			}
			
			XdmValue except2 = resource.getXPath().evaluateList("_rs__f:d-equal-to/_rs__f:except");
			
			// The array is sized by the number of f:except children, but only entries that atomize
			// to a QName fill a slot, so the array is trimmed to the filled entries afterwards.
			if(except2.size()!=0) {
				except = new QName[except2.size()];
				int idx = 0;
				for(Iterator<XdmItem> it = except2.iterator(); it.hasNext();) {
					NodeInfo ni = (NodeInfo) it.next().getUnderlyingValue();
					AtomicSequence as = null;
					try {
						as = ni.atomize();
						if(as instanceof QNameValue) {
							except[idx++] = new QName(((QNameValue)as).getNamespaceURI(), ((QNameValue)as).getLocalName());
						}
					} catch (XPathException e) {
						throw new FlCompilationException("Unable to obtain a QName value from the f:except clid of a f:d-equal-to element", e);
					}
				}
				except = Arrays.copyOf(except, idx);
			}
		
			this.bindDim = new FlFilterDim(fp, var, except);
		}
		// Cleared last, so compile() will run localCompile once for this variable.
		compiled = false;
	}
	
	protected FlVariable(XBRLResource resource, FlFormulaProcessor fp) throws FlCompilationException, XPathException {
		this(FlVariable.getVarQName(resource.getDocument()), buildSelect(resource) ,
				FlVariable.getBindAsSeq(resource.getDocument()), fp, resource );
	}

	/**
	 * For a concept named Revenue the path is "/_rs__xbrli:xbrl/_rs__tx:Revenue". Any fragment
	 * that is not an element definition yields a container with null xpath and namespace.
	 */
	private static ClsXpathAndNamespaceContainer getItemXPath(XMLFragment xf) {
		ClsXpathAndNamespaceContainer xpn = new ClsXpathAndNamespaceContainer();
		if(xf instanceof XMLElementDefinition) {
			// FIXME we will need to do this with a prefix:localpart qname instead
			xpn.xpath = "/_rs__xbrli:xbrl/_rs__tx:"+ ((XMLElementDefinition)xf).getName();
			xpn.namespace = ((XMLElementDefinition)xf).getParentDocument().getTargetNamespace();
		}
		return xpn;
	}

	/**
	 * Dependencies are compiled before this variable. The flag is set before localCompile, so a
	 * compilation that throws is not attempted again.
	 */
	public void compile() throws FlCompilationException {
		for(FlVariable av : this.variableArrayList) {
			av.compile();
		}
		
		if(!compiled) {
			fp.logger.log(Level.TRACE,"Start compiling variable: "+this.getObjectname());
			compiled = true;
			try {
				localCompile();
			} catch (SaxonApiException e) {
				throw new FlCompilationException("Exception Compiling variable named: "+ this.qName.toString() + " "+this.getXPathString(), e);
			}
			fp.logger.log(Level.TRACE,"End of variable compilation");
		}
	}

	/**
	 * @return true if the result of evaluating this expression should be provided as a sequence;
	 * false if it should be provided as a iteration with multiple evaluations
	 */
	public boolean bindAsSequence () {
		return bBindAsSeq;
	}

	/**
	 * Forces the next evaluateVariable to evaluate again, so the value can follow new values of
	 * earlier variables.
	 */
	public void reset() {
		lst = null;
		lstIter = null;
	}

	/**
	 * If the variable is not already evaluated, evaluate. Otherwise do nothing
	 * @return true iff evaluation performed, false iff already evaluated
	 * @throws FormulaRuntimeException
	 */
	public boolean evaluateVariable() throws FormulaRuntimeException {
		if(this.lst == null) {
			this.lst = this.evaluate();
			// Kept apart from lst because reset does not clear it, so collectVars still sees the
			// last full sequence.
			copyOfList = lst;
			this.lstIter = this.lst.iterator();
			return true;
		}
		return false;
	}

	/**
	 * A sequence binding never reports more values, so evaluate binds it once per combination
	 * instead of iterating its items.
	 */
	public boolean hasNext() {
		if(this.lstIter == null ) {
			return false;
		} else if(bBindAsSeq) {
			return false;
		}
		return this.lstIter.hasNext();
	}

	/**
	 * Returns null before evaluation. Once the sequence is exhausted the iterator's exception
	 * propagates, and valueOrNext turns it into null.
	 */
	public Object next() {
		if(lstIter == null) {
			return null;
		} else {
			lastValue = lstIter.next();
			return lastValue;
		}
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * In case we bind as a sequence the returned value is the list, otherwise the last value extracted (using the next method);
	 * @return Object same as {@link FlVariable#getXPathResult()}, otherwise, the {@link FlVariable#next} object
	 */
	public Object getLastReturnedValue() {
		// For an item binding this is whatever next last returned, even after reset.
		if(bBindAsSeq) {
			return lst;
		} else {
			return lastValue;
		}
	}

	/**
	 * In case we import all the list ({@link FlVariable#bindAsSequence()} returns true),
	 * then this method returns the {@link FlVariable#getXPathResult()}, else, the return
	 * is {@link FlVariable#next()}
	 * @return next object or null
	 */
	public Object valueOrNext()  {
		if(bBindAsSeq) {
			return this.getXPathResult();
		} else {
			try {
				return this.next();
			} catch (NoSuchElementException e) {
				return null;
			}
		}
	}
	
	/**
	 * @return The result of evaluating the Xpath expression. If the variable has not been evaluated, the return is <b>null</b>
	 */
	public XdmValue getXPathResult() {
		return lst;
	}
	
	/**
	 * A typed QName attribute is used as is. An untyped value "p:x" has p resolved against the
	 * element's in-scope namespaces. Any other type gives null.
	 */
	protected static QName getVarQName(XdmNode e) {
		NamePool np = e.getUnderlyingNode().getNamePool();
		int fp = np.getFingerprint("", "name");
		NameTest nt = new NameTest(Type.ATTRIBUTE, fp, np);
		AxisIterator iter = e.getUnderlyingNode().iterateAxis(AxisInfo.ATTRIBUTE, nt);
		NodeInfo attNode = iter.next();
		AtomicSequence atomSeq = null;
		try {
			atomSeq = attNode.atomize();
		} catch (XPathException ee) {
			ee.printStackTrace();
		}
		QName var = null;
		if(atomSeq instanceof QNameValue) {
			var = new QName(((QNameValue)atomSeq).getNamespaceURI(),((QNameValue)atomSeq).getLocalName());
		} else
		if(atomSeq instanceof UntypedAtomicValue) {
			String val = ((UntypedAtomicValue)atomSeq).getStringValue();
			int idx = val.indexOf(":");
			if(idx < 0) {
				var = new QName("", val);
			} else {
				// resolve the prefix against the namespaces in scope of the element
				String prefix = val.substring(0, idx);
				XdmSequenceIterator nsIter = e.axisIterator(Axis.NAMESPACE);
				String uri = null;
				while(uri == null && nsIter.hasNext()) {
					XdmNode nsNode = (XdmNode) nsIter.next();
					String nsUri = nsNode.getStringValue();
					// Matching uses the prefix that names each namespace node. If nothing
					// matches, the URI is empty, e.g. "v:x" gives the QName ("", "x").
					if(prefix.equals(nsNode.getUnderlyingNode().getLocalPart())) {
						uri = nsUri;
					}
				}
				if(uri == null) {
					uri = "";
				}
				var = new QName(uri, val.substring(idx + 1));
			}
		}
		return var;
	}

	/**
	 * A missing attribute, an atomization failure, or any lexical form other than exactly "true"
	 * or "false" (e.g. "1") gives false.
	 */
	private static boolean getBindAsSeq(XdmNode e) {
		NamePool nmp = e.getUnderlyingNode().getNamePool();
		int fp = nmp.getFingerprint("", "bindAsSequence");
		NameTest nt = new NameTest(Type.ATTRIBUTE, fp, nmp);
		AxisIterator iter = e.getUnderlyingNode().iterateAxis(AxisInfo.ATTRIBUTE, nt);
		NodeInfo attNode = iter.next();
		if(attNode==null) {
			return false;
		}

		AtomicSequence atomSeq = null;
		try {
			atomSeq = attNode.atomize();
		} catch (XPathException ee) {
			ee.printStackTrace();
		}
		if(atomSeq instanceof UntypedAtomicValue) {
			String val = ((UntypedAtomicValue)atomSeq).getStringValue();
			if("false".equals(val))
				return false;
			else if("true".equals(val))
				return true;
		} else if(atomSeq instanceof BooleanValue) {
			return ((BooleanValue)atomSeq).getBooleanValue();
		}
		return false;
	}

	/**
	 * Builds the select expression and the target namespace for the given variable resource
	 */
	@SuppressWarnings("unchecked")
	private static ClsXpathAndNamespaceContainer buildSelect(XBRLResource fl) throws XPathException {
		ClsXpathAndNamespaceContainer xpn = null;

		NamePool nmp = fl.getNamePool();
		// The filter text is read for every kind of variable, but only conceptVar appends it as a
		// predicate.
		int fp = nmp.getFingerprint("http://xbrl.org/2007/formula", "filter");
		NameTest nt = new NameTest(Type.ELEMENT, fp, nmp);
		AxisIterator iter = fl.iterateAxis(AxisInfo.CHILD, nt);
		Item itm = iter.next();
		String filter = null;
		if(itm!=null) {
			filter = itm.getStringValue();
		}

		if(fl.getNodeName().equals(new QName("http://xbrl.org/2007/formula","variable"))) {
			xpn = new ClsXpathAndNamespaceContainer();
			xpn.xpath = fl.getAttributeValue(new QName("","select"));
			xpn.namespace = null;
			
		} else if(fl.getNodeName().equals(new QName("http://xbrl.org/2007/formula","conceptVar"))) {
			// Each fact-conceptVar relationship replaces xpn, so only the last one survives; with
			// none, xpn stays null. get(0) requires that arcrole type to be present.
			Iterator<XBRLRelationship> it = fl.getToRelationships(
				(XBRLArcroleType) fl.getContainer().getArcroleType("http://xbrl.org/int/formula/arcrole/fact-conceptVar").get(0),
				fl.getDTSBase());
			while(it.hasNext()) {
				XBRLRelationship rel = it.next();
				XMLFragment xf = rel.getFrom();
				xpn = getItemXPath(xf);
				if(filter!=null && filter.length() > 0) {
					// E.g. filter "@contextRef='c1'" gives
					// ".../_rs__tx:Revenue[@contextRef='c1']".
					xpn.xpath = xpn.xpath.concat("["+filter+"]");
				}
			}
		} else if(fl.getNodeName().equals(new QName("http://xbrl.org/2007/formula","QNameVar"))) {
			xpn = new ClsXpathAndNamespaceContainer();
			xpn.namespace = null;
			
			Iterator<XBRLRelationship> it = fl.getToRelationships(
				(XBRLArcroleType) fl.getContainer().getArcroleType("http://xbrl.org/int/formula/arcrole/concept-QNameVar").get(0),
				fl.getDTSBase());
			// Builds a sequence literal such as (QName("ns","a"),QName("ns","b")); with no
			// relationships it is "()", the empty sequence.
			StringBuffer buff = new StringBuffer();
			buff.append("(");
			boolean bNotFirst = false;
			while(it.hasNext()) {
				if(bNotFirst) {
					buff.append(",");
				}
				bNotFirst = true;
				XBRLRelationship rel = it.next();
				XMLFragment xf = rel.getFrom();
				if(xf instanceof XMLElementDefinition) {
					XMLElementDefinition ed = (XMLElementDefinition) xf;
					buff.append("QName(\"");
					buff.append(ed.getParentDocument().getTargetNamespace());
					buff.append("\",\"");
					buff.append(ed.getName());
					buff.append("\")");
				}
			}
			buff.append(")");
			xpn.xpath = buff.toString();
		}
		// Null for any element other than f:variable, f:conceptVar or f:QNameVar.
		return xpn;
	}
	
	/**
	 * @return Copy of the last evaluated sequence of values
	 */
	protected XdmValue getCopyOfList() {
		// Survives reset, so this is the latest full sequence rather than the current item.
		return copyOfList;
	}
	
	@Override
	public String toString() {
		return this.getObjectname()+"="+this.getXPathString();
	}

	private static class ClsXpathAndNamespaceContainer {
		String xpath;
		String namespace;
	}

}
