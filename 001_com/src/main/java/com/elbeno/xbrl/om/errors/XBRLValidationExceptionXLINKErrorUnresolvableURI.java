/*
 * Validation error for a locator whose href could not be resolved; the message shows the locator's
 * friendly name and the href exactly as getHRef() returns it.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XLinkElement;

public class XBRLValidationExceptionXLINKErrorUnresolvableURI extends XBRLValidationException {

	private static final long serialVersionUID = -1171988505158957152L;

	/**
	 * @param locator
	 */
	public XBRLValidationExceptionXLINKErrorUnresolvableURI(XLinkElement locator) {
		super(
				564,
				String.format(
						Messages.getString("XBRLValidationExceptionXLINKErrorUnresolvableURI"),
						locator.getFriendlyName(),
						locator.getHRef()
					)
				);
	}

}
