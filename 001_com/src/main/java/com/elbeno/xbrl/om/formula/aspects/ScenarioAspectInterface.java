package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

/**
 * <p>ScenarioAspectInterface</p>
 *
 */
public interface ScenarioAspectInterface {

	/**
	 * updates the given FContext with all the Scenario rules associated with this ruleset
	 * @param context context to be appended
	 * @throws XFValidationException 
	 */
	public void getScenario(FContext context) throws XFValidationException;

}
