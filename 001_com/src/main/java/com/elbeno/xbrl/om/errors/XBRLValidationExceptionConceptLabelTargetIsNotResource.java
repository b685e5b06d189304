/*
 * Reports a concept-label relationship whose target is not a resource, raised with code 558.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionConceptLabelTargetIsNotResource extends XBRLValidationException {

	public XBRLValidationExceptionConceptLabelTargetIsNotResource (XBRLRelationship relationship)
	{
		// The template receives the relationship's friendly name, then the friendly name of
		// whatever it points to.
		super (558, String.format (Messages.getString("XBRLValidationExceptionConceptLabelTargetIsNotResource"), //$NON-NLS-1$
																	  relationship.getFriendlyName (), 
																	  relationship.getTo ().getFriendlyName ()));
	}


	private static final long serialVersionUID = -7942339776221122074L;

}
