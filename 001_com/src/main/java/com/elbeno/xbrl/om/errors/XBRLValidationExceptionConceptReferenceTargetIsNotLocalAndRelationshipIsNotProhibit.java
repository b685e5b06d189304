/*
 * Reports a concept-reference relationship pointing at a non-local target without being a
 * prohibition, raised with code 558.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionConceptReferenceTargetIsNotLocalAndRelationshipIsNotProhibit extends XBRLValidationException {

	public XBRLValidationExceptionConceptReferenceTargetIsNotLocalAndRelationshipIsNotProhibit 	(XBRLRelationship arc)
	{
		// The relationship's friendly name comes first, then its target's; a null target would
		// fail here.
		super (558, String.format (Messages.getString("XBRLValidationExceptionConceptReferenceTargetIsNotLocalAndRelationshipIsNotProhibit"), //$NON-NLS-1$
				arc.getFriendlyName (), 
				arc.getTo ().getFriendlyName ()));
	}

	private static final long serialVersionUID = 3033379694727587605L;

}
