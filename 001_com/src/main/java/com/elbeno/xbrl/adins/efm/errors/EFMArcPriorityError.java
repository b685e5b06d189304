/*
 * Builds the error for an arc whose priority attribute is not below 10, which EFM rule 6.9.9
 * forbids.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLArc;

public class EFMArcPriorityError extends EFMValidationException
{
	private static final long	serialVersionUID	= 3007819226998779216L;

	public EFMArcPriorityError(XBRLArc arc)
	{
		// Code 60909 follows rule number 6.9.9.
		super(60909, "The value of the priority attribute on arc "
				+ arc.toString()
				+ " is not valid. EFM Rule 6.9.9 states that the value of the priority attribute must be strictly less than 10.");

	}
}
