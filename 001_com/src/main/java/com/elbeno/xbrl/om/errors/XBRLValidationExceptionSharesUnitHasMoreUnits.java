package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLUnit;

/**
 * Raised when a shares unit contains more than the shares measure.
 */
public class XBRLValidationExceptionSharesUnitHasMoreUnits extends XBRLValidationException {

	private static final long serialVersionUID = -4494017042846154308L;

	/**
	 * This shares code 573 with XBRLValidationExceptionInvalidUseOfPure.
	 */
	public XBRLValidationExceptionSharesUnitHasMoreUnits(XBRLUnit u) {		
		super(573,
				String.format(Messages.getString("XBRLValidationExceptionSharesUnitHasMoreUnits"),u.getFriendlyName()));
	}
}
