/*
 * Builds the error for a date that is both one context's start date and another context's end
 * date, which EFM rule 6.5.9 forbids for reports covering a quarter or longer.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLContext;

import java.util.Date;

public class EFMEqualStartDateAndEndDate extends EFMValidationException
{
	private static final long	serialVersionUID	= -4588355853602351410L;

	public EFMEqualStartDateAndEndDate(Date startDate, XBRLContext context)
	{
		// The id belongs to the context being processed, not to the matching context. The clashing
		// date is formatted through reportDate.
		super(60509, "While processing " + "context " + context.getId()
				+ " the processor found another context "
				+ "with same date " + reportDate(startDate)
				+ " in the opposite date element. "
				+ "EFM rule 6.5.9 states that If the original HTML/ASCII document "
				+ "represents a reporting period of one quarter or longer, then "
				+ "the same date must not appear as the content of both an "
				+ "xbrli:startDate and an xbrli:endDate in an instance.");
	}
}
