/*
 * Builds the error for a link:calculationArc that has no order attribute, under EFM rule 6.14.1.
 * The arc is passed in as a raw XML fragment.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XMLFragment;

public class EFMCalculationArcMissingOrder extends EFMValidationException
{
	private static final long	serialVersionUID	= 6684689288882137726L;

	public EFMCalculationArcMissingOrder(XMLFragment calculationArc)
	{
		super(61401, "The arc " + calculationArc.toString()
				+ " does not contains an order attribute. "
				+ "EFM Rule 6.14.1 states that element link:calculationArc requires an order attribute.");
	}
}
