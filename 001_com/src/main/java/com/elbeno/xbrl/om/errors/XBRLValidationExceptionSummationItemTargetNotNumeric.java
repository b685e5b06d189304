package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionSummationItemTargetNotNumeric extends
		XBRLValidationException {

	private static final long serialVersionUID = -9022753975165173574L;

	/**
	 * Raised when the target of a summation-item relationship is not numeric.
	 * 
	 * @param relationship
	 */
	public XBRLValidationExceptionSummationItemTargetNotNumeric(
			XBRLRelationship relationship) {
		// Same code and message arguments as the target-not-item case. Only the message key
		// differs.
		super(558,
				String.format(
						Messages.getString("XBRLValidationExceptionSummationItemTargetNotNumeric"),
						relationship.getFriendlyName(),
						relationship.getTo().getFriendlyName()
				)
		);
	}

}
