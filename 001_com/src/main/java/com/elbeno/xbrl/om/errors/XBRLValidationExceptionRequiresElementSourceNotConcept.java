package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

/**
 * Raised when the source of a requires-element relationship is not a concept.
 *
 * @see XBRLValidationExceptionRequiresElementTargetNotConcept
 */
public class XBRLValidationExceptionRequiresElementSourceNotConcept extends XBRLValidationException {

	private static final long serialVersionUID = 5252645960435887218L;

	/**
	 * Code 502 is shared with the parent-child source and target exceptions.
	 */
	public XBRLValidationExceptionRequiresElementSourceNotConcept(XBRLRelationship r) {
		super(502,
				String.format(Messages.getString("XBRLValidationExceptionRequiresElementSourceNotConcept"), 		
						r.getFriendlyName(), r.getFrom().getFriendlyName()));
	}

}
