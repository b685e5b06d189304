/*
 * Builds the error for two distinct elements that share the same en-US standard label text, under
 * EFM rule 6.10.4.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XMLFragment;

public class EFMDuplicateLabelText extends EFMValidationException
{
	private static final long	serialVersionUID	= 2216002372627657955L;

	public EFMDuplicateLabelText(XMLFragment xFrag0, XMLFragment xFrag1,
			String labelText)
	{
		// The shared text is wrapped in single quotes, so a label Revenues shows up as 'Revenues'
		// after both element names.
		super(61004, "The elements " + xFrag0.toString() + " and "
				+ xFrag1.toString() + " have the same label text '" + labelText
				+ "'. EFM rule 6.10.4 states "
				+ "that the DTS of an instance must "
				+ "have no distinct elements having the same "
				+ "English standard label (xml:lang "
				+ "attribute equal to “en-US”).");

	}
}
