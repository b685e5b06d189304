/*
 * Contract for a check that throws XFValidationException when it fails.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;

public interface StaticCheck {

	public void staticCheck() throws XFValidationException;
	
}
