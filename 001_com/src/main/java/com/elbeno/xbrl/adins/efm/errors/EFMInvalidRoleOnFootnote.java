package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;

/**
 * EFM 6.5.28<br/>
 * Represents error of EFM 6.5.28 <br/>
 * The xlink:role attribute of a footnote element must 
 * be defined in the XBRL Specification 2.1.
 */
public class EFMInvalidRoleOnFootnote extends EFMValidationException {

	private static final long serialVersionUID = 6179883129416382361L;

	public EFMInvalidRoleOnFootnote(XBRLResource footnote) {
		// Only the footnote's xlink:role is at issue; any role not defined in XBRL 2.1 falls under
		// this error.
		super(60528, "Footnote: "+footnote.toString() +" is not valid. "
				+ "EFM Rule 6.5.28 states that the xlink:role attribute of " +
				"a link:footnote element must be defined in the XBRL Specification 2.1.");

	}

}
