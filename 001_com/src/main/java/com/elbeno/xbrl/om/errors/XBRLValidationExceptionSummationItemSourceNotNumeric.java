package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionSummationItemSourceNotNumeric extends
		XBRLValidationException {

	private static final long serialVersionUID = -826475911675231014L;

	/**
	 * Raised when the source of a summation-item relationship is not numeric.
	 * 
	 * @param relationship
	 */
	public XBRLValidationExceptionSummationItemSourceNotNumeric(XBRLRelationship relationship) {
		// Same code and message arguments as the source-not-item case. Only the message key
		// differs.
		super(
				502,
				String.format(Messages.getString("XBRLValidationExceptionSummationItemSourceNotNumeric"),relationship.getFriendlyName(),relationship.getFrom().getFriendlyName())
		);
	}

}
