/*
 * Raises a validation exception for an assertion severity target error, with a severity-namespace
 * QName and a message formatted with the fragment's friendly name.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

public class XFseveAssertionSeverity2_0TargetError extends XFValidationException {

	private static final long serialVersionUID = -2278227576878611381L;

	public XFseveAssertionSeverity2_0TargetError(XMLFragment fragment) {
		super(new QName(XBRLSEVE2_0, "assertionSeverityTargetError", XBRLSEVEPFX), 
				String.format(Messages.getString("XFseveAssertionSeverityTargetError"), fragment.getFriendlyName()));
	}

}
