/*
 * Raises xffe:invalidFunctionUse, choosing a localized message by an integer error code.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import javax.xml.namespace.QName;

public class XFFEInvalidFunctionUse extends XFException {
	private static final long serialVersionUID = -7787458011875939315L;

	/**
	 * The codes 0 to 4 are appended to "XFFEInvalidFunctionUse." to form the message key; for
	 * example, 2 gives "XFFEInvalidFunctionUse.2".
	 */
	public static final int INVALID_FUNCTION_USE_UNCOVERED_ASPECTS_XPATH = 0 ;
	public static final int INVALID_FUNCTION_USE_UNCOVERED_ASPECTS_IMPLICIT = 1 ;
	public static final int INVALID_FUNCTION_USE_HAS_FALLBACK_VALUE_XPATH = 2 ;
	public static final int INVALID_FUNCTION_USE_UNCOVERED_DIMENSIONAL_ASPECTS_XPATH = 3 ;
	public static final int INVALID_FUNCTION_USE_UNCOVERED_NON_DIMENSIONAL_ASPECTS_XPATH = 4 ;
	
	public XFFEInvalidFunctionUse(final int errorType) {
		super(new QName(XBRLFFE, "invalidFunctionUse", XBRLFFEPFX), Messages.getString("XFFEInvalidFunctionUse." + errorType)) ;
	}
}
