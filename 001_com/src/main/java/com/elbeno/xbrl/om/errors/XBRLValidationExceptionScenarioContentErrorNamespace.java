package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLContext;

/**
 * Raised when the scenario of a context contains elements in the XBRL instance namespace.
 *
 * @see XBRLValidationExceptionSegmentContentErrorNamespace
 * @see XBRLValidationExceptionScenarioContentErrorSubstGroup
 */
public class XBRLValidationExceptionScenarioContentErrorNamespace extends XBRLValidationException {

	private static final long serialVersionUID = -4790199083663498745L;

	public XBRLValidationExceptionScenarioContentErrorNamespace(XBRLContext c) {
		// The template's second slot receives the XBRL 2003 instance namespace URI. Scenario
		// errors use code 568, segment errors 567.
		super(568,
				String.format(Messages.getString("XBRLValidationExceptionScenarioContentErrorNamespace"), 				c.getFriendlyName(), "http://www.xbrl.org/2003/instance"));
	}

}
