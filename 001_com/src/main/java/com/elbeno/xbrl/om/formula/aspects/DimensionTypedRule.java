/*
 * Builds or removes the typed-member entry for one dimension in the context of a formula's output
 * fact. The constructor calls the base with dimension type 2 and picks an action from the rule's
 * children: xpath evaluates an expression, value uses a literal node, and omit drops the
 * dimension. A rule with no children copies from the source variable, which must then be declared.
 * resolve acts only when getContainer returns 3 or 4, and then resolveIntoContainer carries out
 * the action in that context element. Unlike the explicit rule, a dimension that no hypercube uses
 * is left untouched.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeBadUsageOfTypedDimensionRule;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeMissingSAVForTypedDimensionRule;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeSequenceSAVConflicts;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeWrongXpathResultForTypedDimensionRule;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

public class DimensionTypedRule extends DimensionCommonAspectRule implements DimensionAspectInterface {

	public static final QName resourceName = 
			new QName("http://xbrl.org/2008/formula", "typedDimension", "formula");

	/**
	 * ACTIONERROR stays set when the rule has children but none is xpath, value or omit;
	 * resolveIntoContainer has no case for it and does nothing.
	 */
	private static final int ACTIONERROR=-1;
	private static final int ACTIONOMIT=1;
	private static final int ACTIONXPATH=2;
	private static final int ACTIONVALUE=3;
	private static final int ACTIONSOURCE=4;
	private static net.sf.saxon.s9api.QName xpath= new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula", "xpath");
	private static net.sf.saxon.s9api.QName omit= new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula", "omit");
	private static net.sf.saxon.s9api.QName value= new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula", "value");
	
	private int action=ACTIONERROR;
	private String expression=null;
	private XdmNode nvalue=null;
	
	public DimensionTypedRule(XBRLFormula formula, XdmNode node) throws XFValidationException {
		super(2, formula,node);
		if(bThrowDimensionError) {
			throw new XFxbrlfeBadUsageOfTypedDimensionRule(node);
		}
		XdmSequenceIterator xnodes=node.axisIterator(Axis.CHILD);
		if(!xnodes.hasNext()) { // no child: value taken from the source
			action=ACTIONSOURCE;
		} else {
	        while(xnodes.hasNext()) {
	            XdmNode xnode=(XdmNode)xnodes.next();
	            net.sf.saxon.s9api.QName name=xnode.getNodeName();
	            if(xpath.equals(name)) {
				try {
					// Only the first item's string value is kept as the XPath text. If reading it
					// fails, the trace is printed and the expression stays null, but the action
					// still becomes xpath.
					expression=xnode.getUnderlyingValue().head().getStringValue();
				} catch (XPathException e) {
					e.printStackTrace();
				}
	            	action=ACTIONXPATH;
	            } else if(value.equals(name)) {
	            	// Keeps only the first child node of the value element as the member content.
	            	nvalue=(XdmNode)xnode.axisIterator(Axis.CHILD).next();
	            	action=ACTIONVALUE;
	            } else if(omit.equals(name)) {
	            	action=ACTIONOMIT;
	            }
			}
		}
        // Only the no-children case can fail here, and only when the rule has no source.
        if(source!=null || action!=ACTIONSOURCE) return;
		throw new XFxbrlfeMissingSAVForTypedDimensionRule(node);
	}
	
	@Override
	public void resolve(XMLElementDefinition ed, FContext dimensionContainer, QName componentName) throws XFValidationException {
		// The return value -1, or any value other than 3 or 4, applies no change.
		int ocDefs=getContainer(ed);
		switch(ocDefs) {
		case 3 :
			resolveIntoContainer(ed,dimensionContainer,3);
			break;
		case 4 :
			resolveIntoContainer(ed,dimensionContainer,4);
			break;
		default :
			break;
		}
	}

	private void resolveIntoContainer(XMLElementDefinition ed, FContext dimensionsContainer, int container) throws XFValidationException {
		XMLFragment n=null;
		switch(action) {
		case ACTIONSOURCE :
			XdmValue savValue=formula.getVariableValue(source, new Aspect(dim.getItem().getQName()));
			// A source value with more than one item is rejected as conflicting. A single item is
			// unwrapped before its fact is read.
			if(savValue instanceof XdmValue && savValue.size()>1) {
				throw new XFxbrlfeSequenceSAVConflicts(source);
			} else if(savValue instanceof XdmValue && savValue.size()>0) {
				savValue=savValue.itemAt(0);
			}
			XBRLFact f=(XBRLFact)savValue.getUnderlyingValue();
			// Looks only in the same context element the dimension belongs in. Unlike the explicit
			// rule, it does not fall back to the other element.
			n=xdtproc.getDimData((XBRLFactItem)f, container, false).get(dim.getItem().getQName());
			if(n==null) {
				// The fact has no typed member for this dimension in that element, and the error
				// is reported against the formula document.
				throw new XFxbrlfeMissingSAVForTypedDimensionRule(formula.getDocument());
			}
			dimensionsContainer.add(n,container,false);
			break;
		case ACTIONXPATH :
			XdmValue nodes=formula.getProcessor().getXPathHelper().evaluateList(expression);
			// The expression must yield exactly one item. For example, a result of two nodes, or
			// of none, raises the wrong-result error.
			if(nodes.size()!=1) {
				throw new XFxbrlfeWrongXpathResultForTypedDimensionRule();
			}
			// A lone node may come back already as an XdmNode; otherwise its single item is taken
			// out of the sequence.
			if(!(nodes instanceof XdmNode)) {
				nodes=nodes.itemAt(0);
			} 
			dimensionsContainer.add(addToContainer(formula.getContainer(),(XdmNode)nodes),container,false);
			break;
		case ACTIONVALUE :
			dimensionsContainer.add(addToContainer(formula.getContainer(),nvalue),container,false);
			break;
		case ACTIONOMIT :
			dimensionsContainer.removeDim(dim.getItem().getQName());
			break;
		}
	}

	/**
	 * Creates a typedMember element with the dimension attribute and adds the member as its only
	 * child. The cast assumes the member node's underlying node is an XMLFragment.
	 */
	private XMLFragment addToContainer(DTSContainer dc,XdmNode member) {
		// Debut construction du dimension container
		XMLFragment ret=new XMLFragment(dc);
		ret.setNodeName(XDTProcessor.typedMemberContainerQName);
		ret.addAttribute(XDTProcessor.dimensionQName.getLocalPart(), dim.getItem().getQName());
		// fin dimension Container
		XMLFragment wxbrlDimension=new XMLFragment(dc,(XMLFragment)member.getUnderlyingNode());
		ret.addChild(wxbrlDimension);
		return ret;
	}
	
}
