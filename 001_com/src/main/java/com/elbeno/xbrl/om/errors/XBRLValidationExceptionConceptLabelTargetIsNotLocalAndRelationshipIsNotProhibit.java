/*
 * Reports a concept-label relationship that points at a non-local target without being a
 * prohibition, raised with code 558.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionConceptLabelTargetIsNotLocalAndRelationshipIsNotProhibit extends XBRLValidationException {

	public XBRLValidationExceptionConceptLabelTargetIsNotLocalAndRelationshipIsNotProhibit 	(XBRLRelationship relationship)
	{
		// Fills the template with the relationship's friendly name, then its target's; getTo must
		// return a non-null target or this call fails.
		super (558, String.format (Messages.getString("XBRLValidationExceptionConceptLabelTargetIsNotLocalAndRelationshipIsNotProhibit"), //$NON-NLS-1$
																			relationship.getFriendlyName (),
																			relationship.getTo ().getFriendlyName ()));
	}

	private static final long serialVersionUID = 2944797008739431050L;

}
