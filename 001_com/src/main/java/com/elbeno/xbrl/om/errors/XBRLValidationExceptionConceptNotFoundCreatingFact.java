/*
 * Reports that no concept was found while building a fact from XML, raised with code 569.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XMLFragment;

public class XBRLValidationExceptionConceptNotFoundCreatingFact extends XBRLValidationException {

	public XBRLValidationExceptionConceptNotFoundCreatingFact 		(XMLFragment xml)
	{
		// The fragment's friendly name identifies the offending element.
		super (569, String.format (Messages.getString("XBRLValidationExceptionConceptNotFoundCreatingFact"), //$NON-NLS-1$
										xml.getFriendlyName ()));
	}
	
	private static final long serialVersionUID = -3702968617516595713L;

}
