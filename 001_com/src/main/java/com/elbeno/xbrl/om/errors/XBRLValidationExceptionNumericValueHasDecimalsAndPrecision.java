package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLFactNumeric;

/**
 * Raised when a numeric fact provides both the decimals and the precision attribute.
 */
public class XBRLValidationExceptionNumericValueHasDecimalsAndPrecision extends XBRLValidationException {

	private static final long serialVersionUID = -5659887232291320761L;
	
	/**
	 * Code 574 is separate from 572, which covers a fact that has neither decimals nor precision.
	 */
	public XBRLValidationExceptionNumericValueHasDecimalsAndPrecision(XBRLFactNumeric n) {
		super(574,
				String.format(Messages.getString("XBRLValidationExceptionNumericValueHasDecimalsAndPrecision"), n.getFriendlyName()));
	}

}
