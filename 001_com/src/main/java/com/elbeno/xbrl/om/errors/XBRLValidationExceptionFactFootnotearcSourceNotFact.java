/*
 * Reports code 502 for a footnote arc whose source is not a fact. Only the relationship's friendly
 * name goes into the localized message.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionFactFootnotearcSourceNotFact extends XBRLValidationException {
	private static final long serialVersionUID = 5593200158550739955L;

	public XBRLValidationExceptionFactFootnotearcSourceNotFact(XBRLRelationship footnotearcRelationship) {
		super(502, //
				String.format(Messages.getString("XBRLValidationExceptionFactFootnotearcSourceNotFact"), //$NON-NLS-1$
						footnotearcRelationship.getFriendlyName()));
	}
}
