package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLUnit;

/**
 * Implemented by types that can provide a unit for an instance. Since interface doesn't have to
 * be strictly filter relevant, it can be used by other objects as well.
 *
 */
public interface XBRLFormulaUnitFilter {
	/**
	 * Unit this object yields for the given instance.
	 */
	XBRLUnit getUnit(XBRLInstance instance);
}
