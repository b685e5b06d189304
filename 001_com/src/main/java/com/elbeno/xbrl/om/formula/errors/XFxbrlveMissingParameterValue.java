/*
 * Reports xbrlve:missingParameterValue for a parameter that has no value. The message is built
 * inline: "Missing value for parameter " followed by the identifier that
 * XBRLResource.getResourceIdentifier produces from the parameter.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLVariableParameter;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlve:missingParameterValue error
 *
 */
public class XFxbrlveMissingParameterValue extends XFValidationException {
	private static final long serialVersionUID = 4287476052108040720L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveMissingParameterValue (XBRLVariableParameter parameter) {
		super(new QName("http://xbrl.org/2008/variable/error", "missingParameterValue", "xbrlve"), "Missing value for parameter " + XBRLResource.getResourceIdentifier(parameter));
	}
}
