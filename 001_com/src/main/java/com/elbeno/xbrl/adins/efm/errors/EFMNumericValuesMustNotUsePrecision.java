/*
 * Reports a numeric fact that carries a precision attribute, naming it by its friendly name, under
 * code 60517.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLFactNumeric;

public class EFMNumericValuesMustNotUsePrecision extends EFMValidationException {
	private static final long serialVersionUID = 5214095251784883841L;

	/**
	 * Only the fact's name appears in the message, not its precision value.
	 */
	public EFMNumericValuesMustNotUsePrecision(XBRLFactNumeric numeric) {
		super(60517, "The fact "+numeric.getFriendlyName()+" is not valid. "
				+"EFM rule 6.5.17 states that the xbrli:xbrl element must not "
				+"have any facts with the precision attribute.");
	}

}
