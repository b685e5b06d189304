package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeBadSubsequentOCCValue;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.structural.Aspect;
import com.elbeno.xbrl.om.table.structural.OCCAspectData;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import java.util.ArrayList;
import java.util.Vector;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

/**
 * Ordered list of open context component rules. The nodes they produce are joined in the order the
 * rules were added.
 */
public abstract class OpenContextComponentRuleSet extends Vector<ContextComponentRuleInterface> implements Aspect<OCCAspectData> {

	private static final long serialVersionUID = 4651563586535317164L;
	
	private static final QName qOCCEmpty=new QName("http://xbrl.org/2008/formula", "occEmpty");
	private static final QName qOCCFragments = new QName("http://xbrl.org/2008/formula", "occFragments");
	private static final QName qOCCXPath = new QName("http://xbrl.org/2008/formula", "occXpath");

	public OpenContextComponentRuleSet() throws XTValidationException {
		super();
	}

	/**
	 * Adds the rule defined by an occEmpty, occFragments or occXpath element to the rule set.
	 * Other elements are ignored.
	 * 
	 * @param rule the rule node
	 * @param aspectRuleElement the element defining the rule
	 * @param nonXDTAspectType the type of non-XDT rule set to which this rule is added (not used)
	 * @throws XFValidationException when the rule cannot be built
     */
	public void addRule(XBRLRuleNode rule, XdmNode aspectRuleElement, int nonXDTAspectType) throws XFValidationException {
		QName aspectQName=aspectRuleElement.getNodeName();
		// Each call appends one rule, so adding the same element twice makes it contribute twice.
		if (qOCCEmpty.equals(aspectQName)) {
			add(new EmptyAspectRule(rule));
		} else if (qOCCFragments.equals(aspectQName)){
			add(new FragmentsAspectRule(aspectRuleElement, rule));
		} else if (qOCCXPath.equals(aspectQName)){
			add(new XPathAspectRule(aspectRuleElement, rule));
		}
	}

	/**
	 * Execute all the rule and returns list of nodes
	 * @param structuralTable 
	 * @throws XFxbrlfeBadSubsequentOCCValue 
	 */
	protected XdmValue execRules(XBRLStructuralTable structuralTable) throws XFValidationException {
		// Runs every rule in list order and joins all their nodes into one sequence. A rule that
		// returns null adds nothing.
		ArrayList<XdmItem> collectedNodes=new ArrayList<XdmItem>();
		for (ContextComponentRuleInterface ccri : this) {
			XdmValue results=ccri.getValue(structuralTable);
			if (results != null) {
				for (XdmSequenceIterator iterator=results.iterator(); iterator.hasNext();) {
					XdmItem node = iterator.next();
					// Results from every rule are checked, not only fragments, because XPath rules
					// produce their nodes only at evaluation time. Any dimension-namespace node
					// aborts the whole result.
					if(((XdmNode)node).getNodeName() != null && "http://xbrl.org/2006/xbrldi".equals(((XdmNode)node).getNodeName().getNamespaceURI())){
						throw new XFxbrlfeBadSubsequentOCCValue();
					}
					collectedNodes.add(node);
				}
			}
		}
		return new XdmValue(collectedNodes);
	}

	/**
	 * Get all the nodes from fragment and rules.
	 * 
	 * @param <code>structuralTable</code> the structural table object
	 * @return all the nodes
	 * @throws XFxbrlfeBadSubsequentOCCValue
	 */
	public XdmValue getNodes(XBRLStructuralTable structuralTable) throws XFValidationException {
		return execRules(structuralTable);
	}
	
	@Override
	public void resetNode() {
		// Passes the reset on to every rule so that cached values are computed again.
		for (ContextComponentRuleInterface ccri : this) {
			ccri.resetNode();
		}
	}

}
