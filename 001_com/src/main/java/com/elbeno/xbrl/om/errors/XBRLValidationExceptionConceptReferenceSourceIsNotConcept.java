/*
 * Reports a concept-reference relationship whose source is not a concept, raised with code 502.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionConceptReferenceSourceIsNotConcept extends XBRLValidationException {

	public XBRLValidationExceptionConceptReferenceSourceIsNotConcept 					(XBRLRelationship arc)
	{
		// Both names are friendly names: first the relationship's, then that of its source.
		super (502, String.format (Messages.getString("XBRLValidationExceptionConceptReferenceSourceIsNotConcept"), arc.getFriendlyName (), arc.getFrom ().getFriendlyName ())); //$NON-NLS-1$
	}
	
	private static final long serialVersionUID = -9105351699669470245L;

}
