/*
 * Reports code 539 when an essence-alias relationship joins concepts of different item types. The
 * message names the relationship, then its source, then its target.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionEssenceAliasDifferentItemTypes extends XBRLValidationException {
	private static final long serialVersionUID = 316554880917539400L;

	public XBRLValidationExceptionEssenceAliasDifferentItemTypes(XBRLRelationship essenceAliasRelationship) {
		// Both getFrom and getTo are dereferenced, so the relationship must have both ends
		// resolved before this is built.
		super(539, //
				String.format(Messages.getString("XBRLValidationExceptionEssenceAliasDifferentItemTypes"), //$NON-NLS-1$
						essenceAliasRelationship.getFriendlyName(), //
						essenceAliasRelationship.getFrom().getFriendlyName(), //
						essenceAliasRelationship.getTo().getFriendlyName()));
	}
}
