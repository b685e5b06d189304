/*
 * Open scenario rule set: getScenario applies the rules collected by addRule to a formula context,
 * and addRule skips any element that is not occEmpty, occFragments or occXpath.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

/**
 * <p>OpenScenarioAspectRuleSet</p>
 * Implements Core Formula OpenScenario RuleSet
 */
public class OpenScenarioAspectRuleSet extends OpenContextComponentRuleSet implements ScenarioAspectInterface {
	
	/**
	 * prevents compiler warnings
	 */
	private static final long serialVersionUID = -2089241722323753492L;

	/**
	 * Creator
	 * @throws XFValidationException
	 */
	public OpenScenarioAspectRuleSet() throws XFValidationException {
		super();
	}

	/**
	 * Goes through prepareScenario, which runs each stored rule in insertion order with replace
	 * set to true.
	 */
	public void getScenario(FContext context) throws XFValidationException  {
		prepareScenario(context) ;
	}

}
