/*
 * Reports code 601 for a generic linkbase whose role URI is invalid. It is the role counterpart of
 * the code 602 arcrole error.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLValidationExceptionGenericLinkbaseInvalidRoleURI extends XBRLValidationException {
	private static final long serialVersionUID = 4821846344494590931L;

	public XBRLValidationExceptionGenericLinkbaseInvalidRoleURI(String uri) {
		super(601, String.format( //
				Messages.getString("XBRLValidationExceptionGenericLinkbaseInvalidRoleURI"), //$NON-NLS-1$
				uri));
	}
}
