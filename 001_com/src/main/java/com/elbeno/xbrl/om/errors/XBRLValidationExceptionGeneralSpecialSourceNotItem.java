/*
 * Reports code 502 when a general-special relationship's source is not an item. The message names
 * the relationship and then its from end.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionGeneralSpecialSourceNotItem extends XBRLValidationException {
	private static final long serialVersionUID = 3974737620795087254L;

	public XBRLValidationExceptionGeneralSpecialSourceNotItem(XBRLRelationship generalSpecialRelationship) {
		super(502, //
				String.format(Messages.getString("XBRLValidationExceptionGeneralSpecialSourceNotItem"), //$NON-NLS-1$
						generalSpecialRelationship.getFriendlyName(), //
						generalSpecialRelationship.getFrom().getFriendlyName()));
	}
}
