/*
 * Reports xbrlve:variableNameResolutionFailure. The constructor gives the superclass a fixed QName
 * in the 2008 variable error namespace and the bundle text stored under key
 * XFxbrlveVariableNameResolutionFailure.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlve:variableNameResolutionFailure error
 *
 */
public class XFxbrlveVariableNameResolutionFailure extends XFValidationException {
	private static final long serialVersionUID = 3735158073780893364L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveVariableNameResolutionFailure (QName missingVariable) {
		super(new QName("http://xbrl.org/2008/variable/error", "variableNameResolutionFailure", "xbrlve"), Messages.getString("XFxbrlveVariableNameResolutionFailure"));
	}
}
