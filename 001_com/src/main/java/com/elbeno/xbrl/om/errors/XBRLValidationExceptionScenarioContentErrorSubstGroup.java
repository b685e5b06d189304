package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLContext;

/**
 * Raised when the scenario of a context contains elements of a substitution group not allowed there.
 *
 * @see XBRLValidationExceptionSegmentContentErrorSubstGroup
 * @see XBRLValidationExceptionScenarioContentErrorNamespace
 */
public class XBRLValidationExceptionScenarioContentErrorSubstGroup extends XBRLValidationException {

	private static final long serialVersionUID = -7948407060664147530L;

	public XBRLValidationExceptionScenarioContentErrorSubstGroup(XBRLContext c) {
		// This shares code 568 with the scenario namespace error.
		super(568, 
				String.format(Messages.getString("XBRLValidationExceptionScenarioContentErrorSubstGroup"),c.getFriendlyName()));
	}

}
