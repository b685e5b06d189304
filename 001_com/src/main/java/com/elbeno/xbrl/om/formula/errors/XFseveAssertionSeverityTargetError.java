/*
 * Raises assertionSeverityTargetError in the XBRLSEVE namespace. Its message is the localized
 * format string for the class key, filled with the fragment's friendly name.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

public class XFseveAssertionSeverityTargetError extends XFValidationException {

	private static final long serialVersionUID = -4531091765101965472L;

	/**
	 * The fragment is dereferenced for its friendly name, so a null fragment cannot be passed.
	 */
	public XFseveAssertionSeverityTargetError(XMLFragment fragment) {
		super(new QName(XBRLSEVE,  "assertionSeverityTargetError", XBRLSEVEPFX), 
				String.format(Messages.getString("XFseveAssertionSeverityTargetError"), fragment.getFriendlyName()) );
	}

}
