package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

/**
 * Raised when the target of a parent-child relationship is not a concept.
 *
 * @see XBRLValidationExceptionParentChildSourceIsNotConcept
 */
public class XBRLValidationExceptionParentChildTargetIsNotConcept extends XBRLValidationException {

	private static final long serialVersionUID = -6712079354266859601L;

	/**
	 * This reuses code 502. The message is built from the relationship and the node returned by
	 * getFrom().
	 */
	public XBRLValidationExceptionParentChildTargetIsNotConcept(XBRLRelationship r) {
		super(502,
				String.format(Messages.getString("XBRLValidationExceptionParentChildTargetIsNotConcept"), 		
						r.getFriendlyName(), r.getFrom().getFriendlyName()));
	}

}
