/*
 * Wraps any exception given under code 511, the same code the IO wrapper uses.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLValidationExceptionEncapsulateMalformedURLException extends XBRLValidationException {

	public XBRLValidationExceptionEncapsulateMalformedURLException (Exception exc)
	{
		super (511, exc);
	}
	
	private static final long serialVersionUID = 1671164344377668658L;

}
