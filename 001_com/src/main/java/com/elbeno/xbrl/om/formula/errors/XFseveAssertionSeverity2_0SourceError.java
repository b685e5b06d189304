/*
 * Raises a validation exception for an assertion severity source error, tagged with a QName in the
 * severity namespace and a localized message.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

public class XFseveAssertionSeverity2_0SourceError extends XFValidationException {

	private static final long serialVersionUID = -6034235158278765628L;

	public XFseveAssertionSeverity2_0SourceError(XMLFragment fragment) {
		// The namespace and prefix constants must be inherited, since neither is imported.
		super(new QName(XBRLSEVE2_0, "assertionSeveritySourceError", XBRLSEVEPFX), 
				String.format(Messages.getString("XFseveAssertionSeveritySourceError"), fragment.getFriendlyName()));
	}

}
