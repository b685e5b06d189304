/*
 * Reports xbrlve:factVariableReferenceNotAllowed. The no-argument constructor supplies a fixed
 * QName in the 2008 variable error namespace and the bundle text under key
 * XFxbrlveFactVariableReferenceNotAllowed.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlve:factVariableReferenceNotAllowed error
 *
 */
public class XFxbrlveFactVariableReferenceNotAllowed extends XFValidationException {
	private static final long serialVersionUID = 3538105707453426136L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveFactVariableReferenceNotAllowed () {
		super(new QName("http://xbrl.org/2008/variable/error", "factVariableReferenceNotAllowed", "xbrlve"), Messages.getString("XFxbrlveFactVariableReferenceNotAllowed"));
	}
}
