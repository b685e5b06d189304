/*
 * Reports code 502 for a footnote arc whose source lies outside the instance document's scope. The
 * message names only the relationship, with no concept or fact details.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionFactFootnotearcSourceOutOfInstanceScope extends XBRLValidationException {
	private static final long serialVersionUID = 2951538089509016796L;

	public XBRLValidationExceptionFactFootnotearcSourceOutOfInstanceScope(XBRLRelationship footnotearcRelationship) {
		super(502, //
				String.format(Messages.getString( //
						"XBRLValidationExceptionFactFootnotearcSourceOutOfInstanceScope"), //$NON-NLS-1$
						footnotearcRelationship.getFriendlyName()));
	}
}
