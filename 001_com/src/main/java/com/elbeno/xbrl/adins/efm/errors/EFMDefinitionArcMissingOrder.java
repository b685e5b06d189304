/*
 * Builds the error for a link:definitionArc with no order attribute, under EFM rule 6.16.1. It
 * parallels the calculation-arc version, using code 61601.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XMLFragment;

public class EFMDefinitionArcMissingOrder extends EFMValidationException
{
	private static final long	serialVersionUID	= -618497509953306068L;

	public EFMDefinitionArcMissingOrder(XMLFragment definitionArc)
	{
		super(61601, "The arc " + definitionArc.toString()
				+ " does not contains an order attribute. "
				+ "EFM Rule 6.16.1 states that element link:definitionArc requires an order attribute.");
	}
}
