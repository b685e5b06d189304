/*
 * Reports a fact item that has no concept assigned, raised with code 569.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLFactItem;

public class XBRLValidationExceptionConceptNotAssignedToFact extends XBRLValidationException {

	public XBRLValidationExceptionConceptNotAssignedToFact 			(XBRLFactItem factItem)
	{
		// The message names the fact through its friendly name.
		super (569, String.format (Messages.getString("XBRLValidationExceptionConceptNotAssignedToFact"), factItem.getFriendlyName ())); //$NON-NLS-1$
	}
	
	
	
	private static final long serialVersionUID = 3745189847173316356L;

}
