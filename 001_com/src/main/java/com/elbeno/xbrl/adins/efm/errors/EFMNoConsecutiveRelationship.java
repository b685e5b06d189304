/*
 * Reports a definition relationship whose targetRole leads to a base set with no effective
 * consecutive relationship of the expected arcrole, under code 61609.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class EFMNoConsecutiveRelationship extends EFMValidationException {
	private static final long serialVersionUID = -3595477740172689499L;

	/**
	 * targetRole and consecutiveArcrole are joined in as given, so a null in either prints as the
	 * text null. A null relationship throws NullPointerException.
	 */
	public EFMNoConsecutiveRelationship(XBRLRelationship relacionship, String targetRole, String consecutiveArcrole) {
		super (61609, "Relacionship "+relacionship.toString() + " has declared targetRole to "+
				targetRole + " but in that extended link base set there is no an effective relationship with consecutive"
						+ " arcrole of type "+consecutiveArcrole+". EFM rule 6.16.9 states that if the value of attribute "
								+ "xbrldt:targetRole on an effective definition relationship is not empty, then "
								+ "that relationship must have at least one effective consecutive relationship "
								+ "(as defined by the XBRL Dimensions specification).");
	}
}
