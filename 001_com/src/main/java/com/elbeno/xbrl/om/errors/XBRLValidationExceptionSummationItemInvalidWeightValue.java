package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionSummationItemInvalidWeightValue extends XBRLValidationException {

	private static final long serialVersionUID = 5289393038756675167L;

	/**
	 * Raised when a summation-item arc has an invalid weight value.
	 * 
	 * @param rel
	 */
	public XBRLValidationExceptionSummationItemInvalidWeightValue(XBRLRelationship rel) {
		// Only the relationship's name goes into the message. Code 533 is distinct from the
		// credit/debit mismatch, which uses 534.
		super(
				533,
				String.format(
						Messages.getString("XBRLValidationExceptionSummationItemInvalidWeightValue"),
						rel.getFriendlyName()
					)
				);
	}

}
