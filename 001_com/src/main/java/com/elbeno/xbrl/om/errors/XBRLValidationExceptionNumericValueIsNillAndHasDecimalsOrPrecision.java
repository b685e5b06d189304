/*
 * Builds the error for a nil numeric fact that carries decimals or precision. It formats the
 * fact's friendly name into a localized message under code 575.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLFactNumeric;

/**
 * Raised when a nil numeric fact provides decimals or precision.
 */
public class XBRLValidationExceptionNumericValueIsNillAndHasDecimalsOrPrecision extends XBRLValidationException {

	private static final long serialVersionUID = 2277161246084728699L;

	public XBRLValidationExceptionNumericValueIsNillAndHasDecimalsOrPrecision(XBRLFactNumeric n) {
		super(575,
				String.format(Messages.getString("XBRLValidationExceptionNumericValueIsNillAndHasDecimalsOrPrecision"), n.getFriendlyName()));
	}
}
