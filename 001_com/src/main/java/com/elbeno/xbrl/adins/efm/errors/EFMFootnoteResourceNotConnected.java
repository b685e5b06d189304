/*
 * Builds the EFM 60533 error for a footnote resource that is linked to no fact. The footnote must
 * be non-null, because its toString goes into the message.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;

public class EFMFootnoteResourceNotConnected extends EFMValidationException {

	private static final long serialVersionUID = -8067466568190798337L;

	public EFMFootnoteResourceNotConnected(XBRLResource footnote) {
		super(
				60533,
				"Footnote "
						+ footnote.toString()
						+ " is not connected to any fact. EFM rule 6.5.33 states that every nonempty link:footnote element "
						+ "must be linked to at least one fact.");

	}
}
