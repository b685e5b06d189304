/*
 * Reports code 526 when an attribute has the wrong number of values. The attribute name and the
 * count are passed to the localized pattern in that order.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLValidationExceptionInvalidNumberOfValuesForAttribute extends XBRLValidationException {
	private static final long serialVersionUID = 2643897945936522715L;

	public XBRLValidationExceptionInvalidNumberOfValuesForAttribute(String wrongAttributeName,
			int wrongNumberOfAttributeValues) {
		super(526, String.format(Messages.getString( //
				"XBRLValidationExceptionInvalidNumberOfValuesForAttribute"), wrongAttributeName, //$NON-NLS-1$
				wrongNumberOfAttributeValues));
	}
}
