/*
 * Reports a concept-label relationship whose source is not a concept, raised with code 502.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionConceptLabelSourceIsNotConcept extends XBRLValidationException {

	public XBRLValidationExceptionConceptLabelSourceIsNotConcept 					(XBRLRelationship arc)
	{
		// The relationship is rendered through toString, followed by the friendly name of its
		// source.
		super (502, String.format (Messages.getString("XBRLValidationExceptionConceptLabelSourceIsNotConcept"), arc.toString (), //$NON-NLS-1$
				arc.getFrom ().getFriendlyName ()));
	}
	
	private static final long serialVersionUID = 7023724057374062024L;

}
