/*
 * Reports xbrlve:parameterNameClash. The constructor passes the superclass a fixed variable-error
 * QName, prefix xbrlve, and the Messages bundle text stored under key XFxbrlveParameterNameClash.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.formula.XBRLVariableParameter;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlve:parameterNameClash error
 *
 */
public class XFxbrlveParameterNameClash extends XFValidationException {
	private static final long serialVersionUID = 490756515336969974L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveParameterNameClash (XBRLVariableParameter parameter) {
		super(new QName("http://xbrl.org/2008/variable/error", "parameterNameClash", "xbrlve"), Messages.getString("XFxbrlveParameterNameClash"));
	}
}
