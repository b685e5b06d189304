/*
 * Reports code 540 when an essence-alias relationship connects concepts with different period
 * types. The relationship, source and target friendly names fill the localized pattern in that
 * order.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionEssenceAliasDifferentPeriodTypes extends XBRLValidationException {
	private static final long serialVersionUID = 974628486873803958L;

	public XBRLValidationExceptionEssenceAliasDifferentPeriodTypes(XBRLRelationship essenceAliasRelationship) {
		// A relationship with an unresolved from or to end would fail here before the exception
		// exists.
		super(540, //
				String.format(Messages.getString("XBRLValidationExceptionEssenceAliasDifferentPeriodTypes"), //$NON-NLS-1$
						essenceAliasRelationship.getFriendlyName(), //
						essenceAliasRelationship.getFrom().getFriendlyName(), //
						essenceAliasRelationship.getTo().getFriendlyName()));
	}
}
