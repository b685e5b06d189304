/*
 * Reports code 527 for an invalid attribute value. The caller's error text is inserted into the
 * localized pattern.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLValidationExceptionInvalidAttributeValue extends XBRLValidationException {
	private static final long serialVersionUID = 6509251603188046615L;

	public XBRLValidationExceptionInvalidAttributeValue(String errorMsg) {
		super(527, String.format(Messages.getString("XBRLValidationExceptionInvalidAttributeValue"), errorMsg)); //$NON-NLS-1$
	}
}
