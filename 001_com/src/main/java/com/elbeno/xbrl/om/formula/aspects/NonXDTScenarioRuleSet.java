/*
 * Non-XDT scenario rule set: rules loaded through addRule are applied to a given formula context
 * when getScenario runs, so they must be added before that call.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

/**
 * <p>NonXDTScenarioRuleSet</p>
 * Implements non-XDT Scenario Rule set
 */
public class NonXDTScenarioRuleSet extends OpenContextComponentRuleSet implements ScenarioAspectInterface {

	/**
	 * prevents compiler warnings
	 */
	private static final long serialVersionUID = 8773331817545301968L;

	/**
	 * Creator
	 * @throws XFValidationException 
	 */
	public NonXDTScenarioRuleSet() throws XFValidationException {
		super() ;
	}
	
	
	
	
	/**
	 * Every stored rule is applied in insertion order, each with replace set to true; an empty set
	 * leaves the context untouched.
	 */
	public void getScenario(FContext context) throws XFValidationException {
		super.prepareScenario(context) ;
	}
	
	
}
