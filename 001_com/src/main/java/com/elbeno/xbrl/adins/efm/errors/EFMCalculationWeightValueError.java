/*
 * Builds the error for a calculation arc whose weight is anything other than 1 or -1, for example
 * 0.5 or 2, under EFM rule 6.14.2.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XMLFragment;

public class EFMCalculationWeightValueError extends EFMValidationException
{
	private static final long	serialVersionUID	= -6374736715341969374L;

	public EFMCalculationWeightValueError(XMLFragment calculationArc)
	{
		super(61402, "The calculation arc "
				+ calculationArc.toString()
				+ " contains an invalid value on the weight attribute. "
				+ "EFM rule 6.14.2 states that element link:calculationArc requires a weight attribute value equal to 1 or -1.");
	}
}
