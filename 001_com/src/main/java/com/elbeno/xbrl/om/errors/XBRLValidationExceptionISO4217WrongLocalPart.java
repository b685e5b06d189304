/*
 * Reports code 573 when an ISO 4217 unit's measure has an unexpected local part.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLUnit;

import javax.xml.namespace.QName;

public class XBRLValidationExceptionISO4217WrongLocalPart extends XBRLValidationException {
	private static final long serialVersionUID = -3317410792937700703L;

	/**
	 * Only the first numerator measure is reported, so an empty numerator throws
	 * NoSuchElementException from iterator().next().
	 */
	public XBRLValidationExceptionISO4217WrongLocalPart(XBRLUnit unit) {
		super(573, String.format( //
				Messages.getString("XBRLValidationExceptionISO4217WrongLocalPart"), // //$NON-NLS-1$
				unit.getNumerator().iterator().next().getLocalPart()));
	}
}
