/*
 * Raises assertionSeveritySourceError in the XBRLSEVE namespace. Its message is the localized
 * format string for the class key, filled with the fragment's friendly name.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

public class XFseveAssertionSeveritySourceError extends XFValidationException {

	private static final long serialVersionUID = -2537176131758017247L;

	/**
	 * The fragment must be non-null because its friendly name is read while the message is built.
	 */
	public XFseveAssertionSeveritySourceError(XMLFragment fragment) {
		super(new QName(XBRLSEVE,  "assertionSeveritySourceError", XBRLSEVEPFX), 
				String.format(Messages.getString("XFseveAssertionSeveritySourceError"), fragment.getFriendlyName()) );
	}

}
