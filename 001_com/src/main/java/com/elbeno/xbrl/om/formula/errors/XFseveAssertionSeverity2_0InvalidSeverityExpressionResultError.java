/*
 * Reports an invalid result from an assertion severity expression as a validation exception with a
 * namespaced error name and a localized message.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

public class XFseveAssertionSeverity2_0InvalidSeverityExpressionResultError extends XFValidationException {

	private static final long serialVersionUID = -6034235158278765628L;

	public XFseveAssertionSeverity2_0InvalidSeverityExpressionResultError(XMLFragment fragment, String result) {
		// The message template receives the result first, then the fragment's friendly name.
		super(new QName(XBRLSEVE2_0, "invalidSeverityExpressionResultError", XBRLSEVEPFX), 
				String.format(Messages.getString("XFinvalidSeverityExpressionResultError"), result, fragment.getFriendlyName()));
	}

}
