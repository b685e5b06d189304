/*
 * Builds the EFM 60532 error for a footnoteLink locator whose xlink:href does not start with "#".
 * The message quotes the locator through its toString.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLLocator;

/**
 * EFM 6.5.32<br/>
 * The link:footnoteLink/link:loc/@xlink:href attribute must start with # character
 *
 */
public class EFMInvalidHrefOnLoc extends EFMValidationException {

	private static final long serialVersionUID = 5233935193245276953L;

	public EFMInvalidHrefOnLoc(XBRLLocator loc) {
		super(60532, "Invalid value on xlink:href for locator " +loc.toString()+ "EFM rule 6.5.32 " +
				"states that a link:footnoteLink/link:loc/@xlink:href attribute must " +
				"start with the sharp sign “#”.");

	}
}
