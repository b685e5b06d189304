/*
 * Reports that an essence-alias relationship's target is not an item. It uses code 558, like the
 * other target-side relationship errors in this package.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionEssenceAliasTargetNotItem extends XBRLValidationException {
	private static final long serialVersionUID = -8538806021379176339L;

	public XBRLValidationExceptionEssenceAliasTargetNotItem(XBRLRelationship essenceAliasRelationship) {
		// Only the to end is named, mirroring the source-side variant that names only getFrom.
		super(558, //
				String.format(Messages.getString("XBRLValidationExceptionEssenceAliasTargetNotItem"), //$NON-NLS-1$
						essenceAliasRelationship.getFriendlyName(), //
						essenceAliasRelationship.getTo().getFriendlyName()));
	}
}
