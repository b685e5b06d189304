/*
 * Reports code 558 when a general-special relationship's target is not an item. The relationship
 * and its to end's friendly name fill the localized pattern.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionGeneralSpecialTargetNotItem extends XBRLValidationException {
	private static final long serialVersionUID = 3341696943971129209L;

	public XBRLValidationExceptionGeneralSpecialTargetNotItem(XBRLRelationship generalSpecialRelationship) {
		super(558, //
				String.format(Messages.getString("XBRLValidationExceptionGeneralSpecialTargetNotItem"), //$NON-NLS-1$
						generalSpecialRelationship.getFriendlyName(), //
						generalSpecialRelationship.getTo().getFriendlyName()));
	}
}
