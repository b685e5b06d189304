/*
 * Builds the error for a dei:EntityRegistrantName fact whose value does not start, ignoring case,
 * with the registrant name tied to the filer's CIK, under EFM rule 6.5.24.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLFact;

public class EFMEntityEntityRegistrantName extends EFMValidationException
{
	private static final long	serialVersionUID	= -7733598082164843369L;

	public EFMEntityEntityRegistrantName(XBRLFact fact,
			String expectedEntityRegistrantName)
	{
		// The actual value and the expected name are both quoted. For example, a value 'Foo'
		// against an expected 'Foo Holdings' fails, because the expected name is not a prefix of
		// the value.
		super(60524, "Value of fact "
				+ fact.getFriendlyName()
				+ " is not valid. The fact value is '"
				+ safeGetFactStringValue(fact)
				+ "'. The registrant name is '"
				+ expectedEntityRegistrantName
				+ "'. EFM Rule 6.5.24 states that the official Registrant Name "
				+ "that corresponds to the CIK of the xbrli:identifier text content"
				+ " must be a case-insensitive prefix"
				+ " of the dei:EntityRegistrantName fact in the"
				+ " Required Context.");

	}

	/**
	 * Returns getStringValue unchanged and adds no handling of its own.
	 */
	private static String safeGetFactStringValue(XBRLFact fact)
	{
		return fact.getStringValue();
	}
}
