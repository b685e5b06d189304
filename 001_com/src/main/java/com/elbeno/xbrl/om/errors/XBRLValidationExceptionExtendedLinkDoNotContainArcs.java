/*
 * Signals code 561 for an extended link that holds no arcs. The element name passed in is inserted
 * unchanged into the localized message.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLValidationExceptionExtendedLinkDoNotContainArcs extends XBRLValidationException {
	private static final long serialVersionUID = 2057160475184443428L;

	public XBRLValidationExceptionExtendedLinkDoNotContainArcs(String extendedLinkEName) {
		super(561, //
				String.format(Messages.getString("XBRLValidationExceptionExtendedLinkDoNotContainArcs"), //$NON-NLS-1$
						extendedLinkEName));
	}
}
