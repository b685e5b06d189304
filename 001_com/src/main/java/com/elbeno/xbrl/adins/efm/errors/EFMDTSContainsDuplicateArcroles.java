/*
 * Builds the error for a DTS that defines one arcroleURI in more than one link:arcroleType, under
 * EFM rule 6.7.14. Only the duplicated URI string is reported.
 */
package com.elbeno.xbrl.adins.efm.errors;

public class EFMDTSContainsDuplicateArcroles extends EFMValidationException
{
	private static final long	serialVersionUID	= -6664305955542115622L;

	public EFMDTSContainsDuplicateArcroles(String arcrole)
	{
		super(60714, "The DTS contains a duplicate definition of "
				+ "arcrole " + arcrole + ". "
				+ "EFM Rule 6.7.14 states that a DTS must not "
				+ "contain more than one link:arcroleType "
				+ "element with equal values of "
				+ "the arcroleURI attribute.");
	}
}
