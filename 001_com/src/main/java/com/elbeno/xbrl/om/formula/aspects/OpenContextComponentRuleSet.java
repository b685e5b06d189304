package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Enumeration;
import java.util.Vector;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

/**
 * <p>OpenContextComponentRuleSet</p>
 * Abstract class for rule set. Gives us the ability to supports rules groups 
 */
public abstract class OpenContextComponentRuleSet extends Vector<ContextComponentRuleInterface> {

	/**
	 * QNames for rules supported by OpenContextComponentRuleSet
	 */
	private static final QName qOCCEmpty = new QName("http://xbrl.org/2008/formula", "occEmpty") ;
	private static final QName qOCCFragments = new QName("http://xbrl.org/2008/formula", "occFragments") ;
	private static final QName qOCCXPath = new QName("http://xbrl.org/2008/formula", "occXpath") ;
	
	
	/**
	 * prevents compiler warnings
	 */
	private static final long serialVersionUID = 4651563586535317164L;

	/**
	 * Creator
	 * @throws XFValidationException
	 */
	public OpenContextComponentRuleSet() throws XFValidationException {
		super() ;
	}
	
	/**
	 * Loads rule from an XdmNode
	 * @param rule Rule XdmNode
	 * @param xBRLFormula formula source
	 * @param container one of the data containers
	 * @throws XFValidationException 
	 */
	public void addRule(XBRLFormula xBRLFormula,XdmNode rule,int container) throws XFValidationException {
		// Matching uses namespace and local name; an element with any other name adds no rule and
		// raises no error.
		QName xdmQName = rule.getNodeName() ;
		if (qOCCEmpty.equals(xdmQName)) {
			this.add(new EmptyAspectRule(rule,xBRLFormula)) ;
		} else  if (qOCCFragments.equals(xdmQName)) {
			// Only fragment and XPath rules take the container; the empty rule does not.
			this.add(new FragmentsAspectRule(rule,xBRLFormula,container)) ;
		} else  if (qOCCXPath.equals(xdmQName)) {
			this.add(new XPathAspectRule(rule,xBRLFormula,container)) ;
		} 
	}
	
	
	/**
	 * executes all the rules
	 * @param context context to be amended
	 * @throws XFValidationException 
	 */
	protected void execRules(FContext context) throws XFValidationException {
		ContextComponentRuleInterface rule ;
		// Rules run in the order they were added, and a later rule may overwrite what an earlier
		// one set.
		for(Enumeration<ContextComponentRuleInterface>  e = elements(); e.hasMoreElements();){ 
			rule=e.nextElement() ;
			// Always replace, so existing content is never merged with what the rule supplies.
			rule.updateDimensionsContainer(context, true) ;
		}
	}
	
	
	
	/**
	 * updates the given FContext with all the Scenario rules associated with this ruleset
	 * @param context context to be appended
	 * @throws XFValidationException
	 */
	protected void prepareScenario(FContext context) throws XFValidationException {
		// Scenario and segment preparation run the same rules; which part is built depends only on
		// how the rules were loaded.
		execRules(context) ;
	}
	
	/**
	 * updates the given FContext with all the Segment rules associated with this ruleset
	 * @param context context to be appended
	 * @throws XFValidationException 
	 */
	protected void prepareSegment(FContext context) throws XFValidationException {
		execRules(context) ;
	}
	
	
}
