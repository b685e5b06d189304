/*
 * Reports code 541 when an essence-alias relationship links concepts whose balances differ. The
 * message names the relationship and then the friendly names of its from and to ends, in that
 * order.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionEssenceAliasDifferentBalance extends XBRLValidationException {
	private static final long serialVersionUID = -4365895779924930329L;

	public XBRLValidationExceptionEssenceAliasDifferentBalance(XBRLRelationship essenceAliasRelationship) {
		// The three format arguments must match the placeholders of the localized pattern in this
		// order.
		super(541, //
				String.format(Messages.getString("XBRLValidationExceptionEssenceAliasDifferentBalance"), //$NON-NLS-1$
						essenceAliasRelationship.getFriendlyName(), //
						essenceAliasRelationship.getFrom().getFriendlyName(), //
						essenceAliasRelationship.getTo().getFriendlyName()));
	}
}
