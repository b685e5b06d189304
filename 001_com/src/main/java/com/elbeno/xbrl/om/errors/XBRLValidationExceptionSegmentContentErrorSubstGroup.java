package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLContext;

/**
 * Raised when the segment of a context contains elements of a substitution group not allowed there.
 *
 * @see XBRLValidationExceptionScenarioContentErrorSubstGroup
 * @see XBRLValidationExceptionSegmentContentErrorNamespace
 */
public class XBRLValidationExceptionSegmentContentErrorSubstGroup extends XBRLValidationException {

	private static final long serialVersionUID = 7004600393141460022L;

	public XBRLValidationExceptionSegmentContentErrorSubstGroup(XBRLContext c) {
		// This shares code 567 with the segment namespace error.
		super(567, 
				String.format(Messages.getString("XBRLValidationExceptionSegmentContentErrorSubstGroup"),c.getFriendlyName()));
	}

}
