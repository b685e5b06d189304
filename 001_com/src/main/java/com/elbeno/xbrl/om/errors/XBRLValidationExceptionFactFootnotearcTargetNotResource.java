/*
 * Reports code 558 for a footnote arc whose target is not a resource. This matches the code of the
 * other target-side relationship errors, and the relationship's friendly name is the only format
 * argument.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionFactFootnotearcTargetNotResource extends XBRLValidationException {
	private static final long serialVersionUID = -2416094707001243663L;

	public XBRLValidationExceptionFactFootnotearcTargetNotResource(XBRLRelationship footnotearcRelationship) {
		super(558, //
				String.format(Messages.getString("XBRLValidationExceptionFactFootnotearcTargetNotResource"), //$NON-NLS-1$
						footnotearcRelationship.getFriendlyName()));
	}
}
