package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLFact;

/**
 * EFM Rule 6.5.23 states that the contents of the dei:EntityCentralIndexKey
 * fact in the required context must equal the content of the xbrli:identifier
 * element in that context.
 * 
 */
public class EFMEntityCentralIndexKeyError extends EFMValidationException
{
	private static final long	serialVersionUID	= -1298643105635645754L;

	/**
	 * The message names the fact but quotes neither its value nor the identifier it was compared
	 * with.
	 */
	public EFMEntityCentralIndexKeyError(XBRLFact fact)
	{
		super(60523, "Validating fact "
				+ fact.getFriendlyName()
				+ " the value is not OK. EFM rule 6.5.23 states "
				+ "that the contents of the dei:EntityCentralIndexKey fact in the "
				+ "Required Context must equal the content of the xbrli:identifier element in that context.");
	}
}
