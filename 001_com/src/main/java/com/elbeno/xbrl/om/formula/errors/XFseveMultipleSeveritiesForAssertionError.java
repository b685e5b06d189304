/*
 * Raises multipleSeveritiesForAssertionError in the XBRLSEVE namespace. Its message is the
 * localized format string for the class key, filled with the friendly name of the fragment.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

public class XFseveMultipleSeveritiesForAssertionError extends XFValidationException {

	private static final long serialVersionUID = 3005620184100319150L;

	/**
	 * The fragment's friendly name fills the format string, so the fragment must not be null.
	 */
	public XFseveMultipleSeveritiesForAssertionError(XMLFragment fragment) {
		super(new QName(XBRLSEVE,  "multipleSeveritiesForAssertionError", XBRLSEVEPFX), 
				String.format(Messages.getString("XFseveMultipleSeveritiesForAssertionError"), fragment.getFriendlyName()) );
	}

}
