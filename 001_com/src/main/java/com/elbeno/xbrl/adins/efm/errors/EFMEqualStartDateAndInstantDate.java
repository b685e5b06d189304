/*
 * Builds the error for a date that is both one context's start date and another context's instant,
 * which EFM rule 6.5.10 forbids for reports covering a quarter or longer.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLContext;

import java.util.Date;

public class EFMEqualStartDateAndInstantDate extends EFMValidationException
{
	private static final long	serialVersionUID	= 1467600444338271989L;

	public EFMEqualStartDateAndInstantDate(Date startDate, XBRLContext context)
	{
		// The id belongs to the context being processed. The matching instant context is not
		// named, and the date is formatted through reportDate.
		super(60510, "While processing " + "context " + context.getId()
				+ " the processor found another context with "
				+ "same date " + reportDate(startDate) + " as instant. "
				+ "EFM rule 6.5.10 states that "
				+ "If the original HTML/ASCII document "
				+ "represents a reporting period of one quarter or "
				+ "longer, then the same date must not appear in the "
				+ "content of an xbrli:startDate and an xbrli:instant "
				+ "in the same instance.");
	}
}
