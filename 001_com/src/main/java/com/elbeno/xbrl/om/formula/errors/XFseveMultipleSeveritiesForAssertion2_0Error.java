/*
 * Raises a validation exception for the multiple-severities-for-assertion error, identified by a
 * severity-namespace QName and a localized message naming the fragment.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

public class XFseveMultipleSeveritiesForAssertion2_0Error extends XFValidationException {

	private static final long serialVersionUID = 1144534988787059908L;

	public XFseveMultipleSeveritiesForAssertion2_0Error(XMLFragment fragment) {
		super(new QName(XBRLSEVE2_0, "multipleSeveritiesForAssertionError", XBRLSEVEPFX), 
				String.format(Messages.getString("XFseveMultipleSeveritiesForAssertionError"), fragment.getFriendlyName()));
	}

}
