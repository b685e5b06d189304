/*
 * Reports code 558 for a footnote arc whose target is outside the instance scope. It is the
 * target-side counterpart of the source-scope error with code 502, and the message names only the
 * relationship.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionFactFootnotearcTargetOutOfInstanceScope extends XBRLValidationException {
	private static final long serialVersionUID = -66884961448008819L;

	public XBRLValidationExceptionFactFootnotearcTargetOutOfInstanceScope(XBRLRelationship footnotearcRelationship) {
		super(558, //
				String.format(Messages.getString( //
						"XBRLValidationExceptionFactFootnotearcTargetOutOfInstanceScope"), //$NON-NLS-1$
						footnotearcRelationship.getFriendlyName()));
	}
}
