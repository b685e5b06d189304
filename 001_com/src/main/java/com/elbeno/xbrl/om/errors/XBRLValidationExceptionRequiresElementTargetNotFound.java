package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

/**
 * Raised when the target required by a requires-element relationship is not found.
 *
 * @see XBRLValidationExceptionRequiresElementTargetNotConcept
 */
public class XBRLValidationExceptionRequiresElementTargetNotFound extends XBRLValidationException {

	private static final long serialVersionUID = 7740394910345841609L;

	public XBRLValidationExceptionRequiresElementTargetNotFound(XBRLRelationship r) {
		// The message names the relationship, its source and its expected target. It shares code
		// 558.
		super(558,
				String.format(Messages.getString("XBRLValidationExceptionRequiresElementTargetNotFound"), 		
						r.getFriendlyName(), r.getFrom().getFriendlyName(), r.getTo().getFriendlyName()));
	}

}
