/*
 * Builds the EFM rule 6.10.1 error for a missing English standard label, for either a fact or a
 * dimension value. Both public constructors feed one private constructor, which appends the rule
 * text.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFact;

public class EFMEnglishStandardLabelMissing extends EFMValidationException
{
	private static final long	serialVersionUID	= -6926069312811955458L;

	/**
	 * Private, so code 61001 and the rule text are set in one place. Callers choose only the
	 * subject, through the public constructors.
	 */
	private EFMEnglishStandardLabelMissing(String description)
	{
		super(61001, description
				+ " EFM rule 6.10.1 states "
				+ "that an element used in a fact or "
				+ "xbrldi:explicitMember in an instance must have an English standard label in the DTS of that instance.");
	}

	public EFMEnglishStandardLabelMissing(XBRLFact fact)
	{
		this("Fact item " + fact.toString()
				+ " is not valid. Concept definition must have an "
				+ "english standard label.");
	}

	/**
	 * Used for an explicit member value, where the concept named by the QName content is the one
	 * missing its label.
	 */
	public EFMEnglishStandardLabelMissing(XMLFragment dimensionValue)
	{
		this("Dimension value " + dimensionValue.toString()
				+ " is not valid. The concept identified "
				+ "by the QName element value must have en english standard label.");

	}
}
