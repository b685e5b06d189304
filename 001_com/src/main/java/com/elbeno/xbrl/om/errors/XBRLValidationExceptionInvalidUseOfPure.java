package com.elbeno.xbrl.om.errors;

/**
 * Raised when the pure measure is used where it is not allowed.
 */
public class XBRLValidationExceptionInvalidUseOfPure extends XBRLValidationException {

	private static final long serialVersionUID = -467203638629842874L;

	/**
	 * The detail text fills the template's single slot. This class shares code 573 with
	 * XBRLValidationExceptionSharesUnitHasMoreUnits.
	 */
	public XBRLValidationExceptionInvalidUseOfPure(String msg) {		
		super(573,
				String.format(Messages.getString("XBRLValidationExceptionInvalidUseOfPure"),msg)); //$NON-NLS-1$
	}

}
