/*
 * Wraps any exception given under code 511, composing no message text of its own.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLValidationExceptionEncapsulateIOException extends XBRLValidationException {

	public XBRLValidationExceptionEncapsulateIOException (Exception exc)
	{
		super (511, exc);
	}
	
	private static final long serialVersionUID = -6248241105562394697L;

}
