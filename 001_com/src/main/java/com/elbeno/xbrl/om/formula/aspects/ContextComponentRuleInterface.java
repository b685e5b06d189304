package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

/**
 * Rules that add context components to an FContext being built.
 */
public interface ContextComponentRuleInterface {
	 
	
	/**
	 * Updates the dimensions container given by the FContext object provided as parameter with the elements declared 
	 * in the context component rule.
	 * 
	 * @param fcontext
	 * @throws XFValidationException 
	 */
	public void updateDimensionsContainer(FContext fcontext, boolean callFromUncov) throws XFValidationException;

}
