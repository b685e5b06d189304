/*
 * Validation error for a summation-item relationship whose target is not an item, formatting the
 * relationship's friendly name and its to-end's friendly name into the message.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionSummationItemTargetNotItem extends XBRLValidationException {

	private static final long serialVersionUID = -9022753975165173574L;

	public XBRLValidationExceptionSummationItemTargetNotItem(
			XBRLRelationship relationship) {
		super(558,
				String.format(
						Messages.getString("XBRLValidationExceptionSummationItemTargetNotItem"),
						relationship.getFriendlyName(),
						relationship.getTo().getFriendlyName()
				)
		);
	}

}
