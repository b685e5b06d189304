package com.elbeno.xbrl.adins.efm.errors;

import net.sf.saxon.s9api.XdmValue;

/**
 * Represents error EFM 6.5.27<br>
 * A footnoteLink element must have no children other than link:loc,
 * link:footnote, and link:footnoteArc.
 */
public class EFMFootnoteLinkExtraElementsError extends EFMValidationException {

	private static final long serialVersionUID = 3477363251863081063L;

	public EFMFootnoteLinkExtraElementsError(XdmValue locatorId) {
		// The numeric code packs the rule number: 6.5.27 becomes 6, 05, 27, giving 60527.
		super(60527, "6.5.27 A link:footnoteLink element must have "
				+ "no children other than link:loc, link:footnote, and " 
				+ "link:footnoteArc.");
	}

}
