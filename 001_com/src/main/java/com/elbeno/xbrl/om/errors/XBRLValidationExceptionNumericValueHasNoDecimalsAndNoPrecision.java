package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLFactNumeric;

/**
 * Raised when a numeric fact provides neither the decimals nor the precision attribute.
 *
 * @see XBRLValidationExceptionNumericValueHasDecimalsAndPrecision
 */
public class XBRLValidationExceptionNumericValueHasNoDecimalsAndNoPrecision extends XBRLValidationException {

	private static final long serialVersionUID = -989107713627200313L;
	
	/**
	 * This is the opposite case to XBRLValidationExceptionNumericValueHasDecimalsAndPrecision, and
	 * it is reported under code 572.
	 */
	public XBRLValidationExceptionNumericValueHasNoDecimalsAndNoPrecision(XBRLFactNumeric n) {
		super(572,
				String.format(Messages.getString("XBRLValidationExceptionNumericValueHasNoDecimalsAndNoPrecision"), n.getFriendlyName()));
	}

}
