/*
 * Builds the error for a numeric fact without a usable unit. It chooses between two localized
 * messages, both under code 571.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLFactNumeric;

/**
 * Raised when a numeric fact has no usable unit.
 */
public class XBRLValidationExceptionMissingUnitForNumericFact extends XBRLValidationException {

	private static final long serialVersionUID = 8144893130313435942L;
	
	public XBRLValidationExceptionMissingUnitForNumericFact(XBRLFactNumeric n) {
		super(571,
				String.format(Messages.getString("XBRLValidationExceptionMissingUnitForNumericFact.0"), n.getFriendlyName()));
	}
	
	/**
	 * Uses the message ending in .1, which takes the caller's detail text after the fact's
	 * friendly name.
	 */
	public XBRLValidationExceptionMissingUnitForNumericFact(XBRLFactNumeric n, String msg) {
		super(571,
				String.format(Messages.getString("XBRLValidationExceptionMissingUnitForNumericFact.1"), n.getFriendlyName(),msg));
	}

}
