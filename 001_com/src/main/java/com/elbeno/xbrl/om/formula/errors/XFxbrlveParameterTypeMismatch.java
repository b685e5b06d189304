/*
 * Reports xbrlve:parameterTypeMismatch. The superclass receives a fixed QName in the 2008 variable
 * error namespace and the bundle text under key XFxbrlveParameterTypeMismatch.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlve:parameterTypeMismatch error
 *
 */
public class XFxbrlveParameterTypeMismatch extends XFValidationException {
	private static final long serialVersionUID = -6102702140330111116L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveParameterTypeMismatch (Throwable ex) {
		super(new QName("http://xbrl.org/2008/variable/error", "parameterTypeMismatch", "xbrlve"), Messages.getString("XFxbrlveParameterTypeMismatch"));
	}
}
