package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLLocator;

/**
 * EFM 6.5.29<br/>
 * Represents error of EFM 6.5.29 <br/>
 * The xlink:role attribute of a link:loc element must be empty, 
 * or defined in the XBRL Specification 2.1.
 */
public class EFMInvalidRoleOnLoc extends EFMValidationException {

	private static final long serialVersionUID = -9128173093966467375L;

	public EFMInvalidRoleOnLoc(XBRLLocator loc) {
		// Unlike a footnote role, a locator role may be empty; only a nonempty role outside XBRL
		// 2.1 is reported.
		super(60529, "Invalid locator " +loc.toString()+ ". EFM rule 6.5.29 " +
				"states that the xlink:role attribute of a link:loc element must " +
				"be empty, or defined in the XBRL Specification 2.1.");

	}
}
