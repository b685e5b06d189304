/*
 * Reports code 573 for an ISO 4217 unit with more than one measure. The unit's friendly name is
 * the single argument of the localized message.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLUnit;

public class XBRLValidationExceptionISO4217UnitHasMoreUnits extends XBRLValidationException {
	private static final long serialVersionUID = 4023961876833478819L;

	public XBRLValidationExceptionISO4217UnitHasMoreUnits(XBRLUnit unit) {
		super(573, String.format( //
				Messages.getString("XBRLValidationExceptionISO4217UnitHasMoreUnits"), //$NON-NLS-1$
				unit.getFriendlyName()));
	}
}
