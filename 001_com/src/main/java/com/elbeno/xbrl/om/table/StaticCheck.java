package com.elbeno.xbrl.om.table;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.table.errors.XTValidationException;

/**
 * Implemented by objects that validate their own definition, reporting problems as table or
 * formula validation exceptions.
 */
public interface StaticCheck {
	
	/**
	 * Runs the validation checks for this object.
	 * @throws XTValidationException
	 * @throws XFValidationException
	 */
	void staticCheck() throws XTValidationException, XFValidationException;
	
}
