/*
 * Reports code 582 for a locator with an empty href. The caller-supplied error text is the only
 * value placed in the localized message.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLLocator;

public class XBRLValidationExceptionInvalidEmptyHRef extends XBRLValidationException {
	private static final long serialVersionUID = 3840332600395664234L;

	public XBRLValidationExceptionInvalidEmptyHRef(XBRLLocator xbrlLocator, String errorMsg) {
		super(582, String.format(Messages.getString( //
				"XBRLValidationExceptionInvalidEmptyHRef"), errorMsg)); //$NON-NLS-1$
	}
}
