/*
 * Reports a prohibiting reference arc whose target is not an acceptable one, raised with code 558.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLArc;

public class XBRLValidationExceptionConceptReferenceProhibitedInvalidTarget extends XBRLValidationException {

	public XBRLValidationExceptionConceptReferenceProhibitedInvalidTarget 	(XBRLArc arc, XMLFragment found)
	{
		// Arguments are the arc's friendly name, then the friendly name of the fragment found at
		// its target.
		super (558, String.format 
					     (Messages.getString("XBRLValidationExceptionConceptReferenceProhibitedInvalidTarget"), //$NON-NLS-1$
					    			 arc.getFriendlyName (), found.getFriendlyName ()));
	}

	private static final long serialVersionUID = -466533324449807163L;

}
