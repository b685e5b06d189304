/*
 * Reports a period whose end date precedes its start date, raised with code 585.
 */
package com.elbeno.xbrl.om.errors;

import net.sf.saxon.value.CalendarValue;

public class XBRLValidationExceptionDateDateEndIsEarlierThanDateStart extends XBRLValidationException {

	public XBRLValidationExceptionDateDateEndIsEarlierThanDateStart 			(CalendarValue dateStart, CalendarValue dateEnd)
	{
		// Both dates enter the template through toString, so neither may be null.
		super (585, String.format (Messages.getString("XBRLValidationExceptionDateDateEndIsEarlierThanDateStart"), dateStart.toString (), dateEnd.toString ())); //$NON-NLS-1$
	}

	private static final long serialVersionUID = -3945730357553962538L;

}
