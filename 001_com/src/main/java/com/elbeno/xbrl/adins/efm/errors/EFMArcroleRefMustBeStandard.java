/*
 * Builds the error for an arcroleRef whose href, before the '#', does not point to a standard
 * taxonomy, under EFM rule 6.9.6.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLArcroleRef;

public class EFMArcroleRefMustBeStandard extends EFMValidationException
{
	private static final long	serialVersionUID	= 7678728058385384778L;

	public EFMArcroleRefMustBeStandard(XBRLArcroleRef arcroleRef)
	{
		// The message names the reference and the document that contains it, so the offending file
		// can be found.
		super(60906, "ArcroleRef " + arcroleRef.toString() + " defined at "
				+ arcroleRef.getContainerDocumentURI()
				+ " is not valid. EFM Rule 6.9.6 states that the text "
				+ "preceding a sharp sign \"#\" in an xlink:href attribute of link:arcroleRef must be a standard taxonomy.");
	}
}
