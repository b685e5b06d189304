/*
 * Reports a date string that fails the ISO 8601 check, raised with code 585 and quoting the string
 * as given.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLValidationExceptionDateIsNotValidISO8601 extends XBRLValidationException {

	public XBRLValidationExceptionDateIsNotValidISO8601 				(String date)
	{
		super (585, String.format (Messages.getString("XBRLValidationExceptionDateIsNotValidISO8601"), date)); //$NON-NLS-1$
	}

	private static final long serialVersionUID = -7402736717676654918L;
}
