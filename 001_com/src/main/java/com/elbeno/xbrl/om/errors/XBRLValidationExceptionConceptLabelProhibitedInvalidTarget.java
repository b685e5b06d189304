/*
 * Reports a prohibiting label arc whose target is not an acceptable one, raised with code 558.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLArc;

public class XBRLValidationExceptionConceptLabelProhibitedInvalidTarget extends XBRLValidationException {

	public XBRLValidationExceptionConceptLabelProhibitedInvalidTarget 	(XBRLArc relationship, XMLFragment found)
	{
		// The template takes the arc's friendly name first, then the friendly name of the fragment
		// found at its target.
		super (558, String.format
				(Messages.getString("XBRLValidationExceptionConceptLabelProhibitedInvalidTarget"), //$NON-NLS-1$
						relationship.getFriendlyName (), found.getFriendlyName ()));
	}
		
	private static final long serialVersionUID = -5011988639628935511L;

}
