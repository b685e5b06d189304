/*
 * Validation error for a summation-item relationship whose source is not an item; the message gets
 * the relationship's friendly name and its from-end's friendly name.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionSummationItemSourceNotItem extends XBRLValidationException {

	private static final long serialVersionUID = -8299044381104386259L;

	public XBRLValidationExceptionSummationItemSourceNotItem(
			XBRLRelationship relationship) {
		super(
				502,
			String.format(
						Messages.getString("XBRLValidationExceptionSummationItemSourceNotItem"),
						relationship.getFriendlyName(),
						relationship.getFrom().getFriendlyName()
			)
		);
	}

}
