/*
 * Reports a label target error under code 603, inserting the found text into the template
 * unchanged.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLValidationExceptionElementLabelTargetError extends XBRLValidationException {

	public XBRLValidationExceptionElementLabelTargetError (String found)
	{
		super (603, String.format (Messages.getString("XBRLValidationExceptionElementLabelTargetError"), found)); //$NON-NLS-1$
	}

	private static final long serialVersionUID = 3939087773140598606L;

}
