/*
 * Builds the error for a calculation relationship whose source and target concepts have different
 * period types, such as instant against duration. EFM rule 6.14.3 forbids this.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class EFMCalculationPeriodTypeMismatch extends EFMValidationException
{
	private static final long	serialVersionUID	= 301316881075708486L;

	public EFMCalculationPeriodTypeMismatch(XBRLRelationship relationship)
	{
		super(61403, "Relationship " + relationship.toString()
				+ " will never be used "
				+ "because elements in from and to contains different values in the period types. "
				+ "EFM rule 6.14.3 states that the source and "
				+ "target of an effective calculation relationship must have "
				+ "equal values of the xbrli:periodType attribute.");
	}

}
