/*
 * Reports a concept-reference relationship whose target is not a resource, raised with code 558.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionConceptReferenceTargetIsNotResource extends XBRLValidationException {

	public XBRLValidationExceptionConceptReferenceTargetIsNotResource 			(XBRLRelationship arc)
	{
		// Arguments are the relationship's friendly name, then the friendly name of its target.
		super (558, String.format 
				(Messages.getString("XBRLValidationExceptionConceptReferenceTargetIsNotResource"), //$NON-NLS-1$
				 arc.getFriendlyName (), 
				 arc.getTo ().getFriendlyName ()));
	}

	private static final long serialVersionUID = 4396526164459420884L;

}
