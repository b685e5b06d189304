/*
 * Reports code 602 for a generic linkbase whose arcrole URI is invalid. The URI string is inserted
 * into the localized message as given.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLValidationExceptionGenericLinkbaseInvalidArcroleURI extends XBRLValidationException {
	private static final long serialVersionUID = 4821846344494590931L;

	public XBRLValidationExceptionGenericLinkbaseInvalidArcroleURI(String uri) {
		super(602, String.format( //
				Messages.getString("XBRLValidationExceptionGenericLinkbaseInvalidArcroleURI"), //$NON-NLS-1$
				uri));
	}
}
