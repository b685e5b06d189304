/*
 * Reports xbrlve:noCustomFunctionSignature.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlve:noCustomFunctionSignature error
 *
 */
public class XFxbrlveNoCustomFunctionSignature extends XFValidationException {
	private static final long serialVersionUID = -9107293186573758274L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveNoCustomFunctionSignature (String sig, Throwable ex) {
		// The signature and the cause's message are the two String.format arguments. ex must
		// therefore be non-null, or ex.getMessage() throws a NullPointerException before this
		// exception exists.
		super(new QName("http://xbrl.org/2008/variable/error", "noCustomFunctionSignature", "xbrlve"), String.format(Messages.getString("XFxbrlveNoCustomFunctionSignature"), sig, ex.getMessage()));
	}
}
