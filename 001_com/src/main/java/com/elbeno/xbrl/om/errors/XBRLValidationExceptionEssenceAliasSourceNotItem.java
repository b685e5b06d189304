/*
 * Reports that an essence-alias relationship's source is not an item. Code 502 is shared with the
 * other source-side relationship errors here, such as the general-special and footnote-arc ones.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionEssenceAliasSourceNotItem extends XBRLValidationException {
	private static final long serialVersionUID = 4024956151389693769L;

	public XBRLValidationExceptionEssenceAliasSourceNotItem(XBRLRelationship essenceAliasRelationship) {
		// Only the from end is named, since it is the faulty side.
		super(502, //
				String.format(Messages.getString("XBRLValidationExceptionEssenceAliasSourceNotItem"), //$NON-NLS-1$
						essenceAliasRelationship.getFriendlyName(), //
						essenceAliasRelationship.getFrom().getFriendlyName()));
	}
}
