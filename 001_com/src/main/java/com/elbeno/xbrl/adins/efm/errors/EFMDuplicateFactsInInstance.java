/*
 * Builds the error for a fact that repeats another fact's element name and context, and its unit
 * and language where present, against EFM rule 6.5.12. Only the fact passed in is named, not the
 * one it repeats.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLFact;

public class EFMDuplicateFactsInInstance extends EFMValidationException
{
	private static final long	serialVersionUID	= -8106390412539492106L;

	public EFMDuplicateFactsInInstance(XBRLFact fact)
	{
		super(60512, "Fact " + fact.getFriendlyName()
				+ " is a duplicate fact. EFM rule 6.5.12 "
				+ "states that An instance must not have "
				+ "more than one fact having the same "
				+ "element name, equal contextRef attributes, and if they are present, "
				+ "equal unitRef attributes and xml:lang attributes, respectively.");

	}
}
