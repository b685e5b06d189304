/*
 * Builds the error for a DTS in which two or more link:roleType elements share one roleURI, under
 * EFM rule 6.7.10. The message carries only that URI.
 */
package com.elbeno.xbrl.adins.efm.errors;

public class EFMDTSContainsDuplicateRoles extends EFMValidationException
{
	private static final long	serialVersionUID	= -735456168918287899L;

	public EFMDTSContainsDuplicateRoles(String roleURI)
	{
		super(60710, "The DTS contains a duplicate definition of "
				+ "role " + roleURI + ". "
				+ "EFM Rule 6.7.10 states that a DTS must not "
				+ "contain more than one link:roleType "
				+ "element with equal values of "
				+ "the roleURI attribute.");
	}
}
