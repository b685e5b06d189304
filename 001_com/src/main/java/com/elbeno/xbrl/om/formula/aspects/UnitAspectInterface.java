package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.instance.XBRLUnit;

/**
 * <p>UnitAspectInterface</p>
 * Implemented by all Units Aspect rules
 *
 */
public interface UnitAspectInterface {

	/**
     * 
     * @return XBRL Unit
     * @throws XFValidationException Formula Exception Thrown
     */
	public XBRLUnit getUnit() throws XFValidationException ;
	
}
