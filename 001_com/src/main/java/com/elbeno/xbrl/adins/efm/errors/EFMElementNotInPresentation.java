package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XMLFragment;

public class EFMElementNotInPresentation extends EFMValidationException
{
	private static final long	serialVersionUID	= 5276337057941784745L;

	public EFMElementNotInPresentation(XMLFragment fact)
	{
		super(61203, "The element " + fact.toString()
				+ " does not participate " + "in presentation networks. "
				+ "EFM rule 6.12.3 states that an element used in an instance must "
				+ "participate in at least one effective presentation relationship in "
				+ "the DTS of that instance.");
	}
}
