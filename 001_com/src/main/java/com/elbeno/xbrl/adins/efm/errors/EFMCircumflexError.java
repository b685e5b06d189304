package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;

/**
 * Reports a non-numeric fact value containing the circumflex character '^',
 * which the SEC disallows in EFM section 5.2.
 */
public class EFMCircumflexError extends EFMValidationException
{
	private static final long	serialVersionUID	= -6510261555367395952L;

	/**
	 * The message names the fact but does not quote its value.
	 */
	public EFMCircumflexError(XBRLFactNonNumeric nonNumeric)
	{
		super(60305, "Fact value of " + nonNumeric.getFriendlyName()
				+ " contains the circumflex " + "character '^' which is "
				+ "disallowed by the SEC in EFM section 5.2");
	}
}
