/*
 * Reports code 547 when a footnote lacks a language. It accepts any XMLFragment and uses its
 * friendly name in the message.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XMLFragment;

public class XBRLValidationExceptionFootnoteLangMissing extends XBRLValidationException {
	private static final long serialVersionUID = 3975838911515285502L;

	public XBRLValidationExceptionFootnoteLangMissing(XMLFragment fact) {
		super(547, String.format( //
				Messages.getString("XBRLValidationExceptionFootnoteLangMissing"), fact.getFriendlyName())); //$NON-NLS-1$
	}
}
