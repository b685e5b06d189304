/*
 * Builds the error for an element that has two labels in one role-and-language combination, which
 * EFM rule 6.10.2 allows at most once.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLLabelResource;

public class EFMDuplicateLabels extends EFMValidationException
{
	private static final long	serialVersionUID	= 1368633012790791618L;

	public EFMDuplicateLabels(XMLFragment labeledElement, final String lang,
			final XBRLLabelResource label1, final XBRLLabelResource label2)
	{
		// The caller supplies the language and both clashing label resources. The message lists
		// the element, then the quoted language, for example 'en-US', then the two labels in the
		// order they were passed.
		super(
				61002,
				"Duplicate labels found for element "
						+ labeledElement.toString()
						+ " and for language '"
						+ lang
						+ "'. Duplicate labels are "
						+ label1.toString()
						+ " and "
						+ label2.toString()
						+ ". EFM Rule 6.10.2 states that "
						+ "an element used in a fact or "
						+ "xbrldi:explicitMember in an instance must have at most one label for any "
						+ "combination of the xlink:role attribute and the xml:lang attribute in the DTS of that instance.");
	}
}
