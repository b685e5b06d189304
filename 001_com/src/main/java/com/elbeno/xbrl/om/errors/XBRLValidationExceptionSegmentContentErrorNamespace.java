package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLContext;

/**
 * Raised when the segment of a context contains elements in the XBRL instance namespace.
 *
 * @see XBRLValidationExceptionScenarioContentErrorNamespace
 * @see XBRLValidationExceptionSegmentContentErrorSubstGroup
 */
public class XBRLValidationExceptionSegmentContentErrorNamespace extends XBRLValidationException {

	private static final long serialVersionUID = 7594331910200981972L;

	public XBRLValidationExceptionSegmentContentErrorNamespace(XBRLContext c) {
		// The instance namespace URI is passed as the second argument, as in the scenario variant.
		super(567, 
				String.format(Messages.getString("XBRLValidationExceptionSegmentContentErrorNamespace"),c.getFriendlyName(), 
				"http://www.xbrl.org/2003/instance"));
	}

}
