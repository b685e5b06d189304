/*
 * Wraps a DTS discovery exception under code 510, passing it to the base class without composing
 * any message text here.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLValidationExceptionEncapsulateDTSDiscoveryException extends XBRLValidationException {

	public XBRLValidationExceptionEncapsulateDTSDiscoveryException (DTSDiscoveryException exc)
	{
		super (510, exc);
	}

	private static final long serialVersionUID = -1754081262740169810L;

}
