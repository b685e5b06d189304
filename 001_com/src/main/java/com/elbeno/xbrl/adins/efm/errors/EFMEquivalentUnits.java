/*
 * Builds the EFM rule 6.5.11 error for duplicate xbrli:unit elements. It names either both
 * equivalent units or just one.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLUnit;

public class EFMEquivalentUnits extends EFMValidationException
{
	private static final long	serialVersionUID	= 1262697948386543178L;

	public EFMEquivalentUnits(XBRLUnit unit1, XBRLUnit unit2)
	{
		super(60511, "Unit " + unit1.getId() + " and unit " + unit2.getId()
				+ " are equivalent units. EFM Rule 6.5.11 states "
				+ "that Element xbrli:xbrl must not have duplicate "
				+ "child xbrli:unit elements.");
	}

	/**
	 * Single-unit form: the message says the unit equals another unit without naming that unit,
	 * and keeps the same code 60511.
	 */
	public EFMEquivalentUnits(XBRLUnit unit1)
	{
		super(60511, "Unit " + unit1.getId() + " is equal to another unit. "
				+ "EFM Rule 6.5.11 states "
				+ "that Element xbrli:xbrl must not have duplicate "
				+ "child xbrli:unit elements.");
	}
}
