/*
 * Wraps a cycle error found among summation-item calculation relationships as an EFM rule 6.14.4
 * error.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationException;

public class EFMCalculationRelationshipsFormADirectedCycle extends
		EFMValidationException
{
	private static final long	serialVersionUID	= 8026334315707936990L;

	public EFMCalculationRelationshipsFormADirectedCycle(
			XBRLValidationException directedCycleException)
	{
		// Reuses the wrapped exception's message, which describes the cycle, and appends the rule
		// text after a space.
		super(61404, directedCycleException.getMessage()
				+ " "
				+ "EFM Rule 6.14.4 states that there must be no directed cycles in effective relationships "
				+ "having arc role http://www.xbrl.org/2003/role/summation-item.");
	}
}
