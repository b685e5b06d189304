package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

/**
 * Raised when the target of a requires-element relationship is not a concept.
 *
 * @see XBRLValidationExceptionRequiresElementTargetNotFound
 * @see XBRLValidationExceptionRequiresElementSourceNotConcept
 */
public class XBRLValidationExceptionRequiresElementTargetNotConcept extends XBRLValidationException {

	private static final long serialVersionUID = -2194134354784304446L;

	public XBRLValidationExceptionRequiresElementTargetNotConcept(XBRLRelationship r) {
		// Code 558 is shared with XBRLValidationExceptionRequiresElementTargetNotFound. The
		// message names the target, not the source.
		super(558,
				String.format(Messages.getString("XBRLValidationExceptionRequiresElementTargetNotConcept"), 		
						r.getFriendlyName(), r.getTo().getFriendlyName()));
	}

}
