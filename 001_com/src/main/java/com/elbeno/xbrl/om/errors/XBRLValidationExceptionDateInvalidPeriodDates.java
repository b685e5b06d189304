/*
 * Reports start and end dates that do not form a usable period, raised with code 585.
 */
package com.elbeno.xbrl.om.errors;

import net.sf.saxon.value.CalendarValue;

public class XBRLValidationExceptionDateInvalidPeriodDates extends XBRLValidationException {

	public XBRLValidationExceptionDateInvalidPeriodDates 					(CalendarValue dateStart, CalendarValue dateEnd)
	{
		// A missing date is rendered as the text "null" rather than failing, so either argument
		// may be null.
		super (585, String.format (Messages.getString("XBRLValidationExceptionDateInvalidPeriodDates"), dateStart == null ? "null" : dateStart.toString (), dateEnd == null ? "null" : dateEnd.toString ())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static final long serialVersionUID = 4209541694099985377L;

}
