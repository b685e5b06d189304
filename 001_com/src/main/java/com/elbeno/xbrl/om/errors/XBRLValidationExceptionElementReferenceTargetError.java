/*
 * Reports a reference target error under code 604, inserting the found text into the template
 * unchanged.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLValidationExceptionElementReferenceTargetError extends XBRLValidationException {

	public XBRLValidationExceptionElementReferenceTargetError (String found)
	{
		super (604, String.format (Messages.getString("XBRLValidationExceptionElementReferenceTargetError"), found)); //$NON-NLS-1$
	}

	private static final long serialVersionUID = -5773991436066869116L;

}
