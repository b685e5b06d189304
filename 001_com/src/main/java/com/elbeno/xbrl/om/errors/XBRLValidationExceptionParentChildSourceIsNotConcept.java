package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

/**
 * Raised when the source of a parent-child relationship is not a concept.
 *
 * @see XBRLValidationExceptionParentChildTargetIsNotConcept
 */
public class XBRLValidationExceptionParentChildSourceIsNotConcept extends XBRLValidationException {

	private static final long serialVersionUID = -3838882107978868335L;

	/**
	 * Code 502 is shared with the target case and with
	 * XBRLValidationExceptionRequiresElementSourceNotConcept.
	 */
	public XBRLValidationExceptionParentChildSourceIsNotConcept(XBRLRelationship r) {
		super(502,
				String.format(Messages.getString("XBRLValidationExceptionParentChildSourceIsNotConcept"), 		
						r.getFriendlyName(), r.getFrom().getFriendlyName()));
	}

}
