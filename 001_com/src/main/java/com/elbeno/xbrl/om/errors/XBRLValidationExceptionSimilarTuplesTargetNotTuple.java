/*
 * Validation error for a similar-tuples relationship; its localized message is filled with the
 * relationship's friendly name and the friendly name of its source (from) end.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionSimilarTuplesTargetNotTuple extends
		XBRLValidationException {

	private static final long serialVersionUID = -6003308260820745662L;

	public XBRLValidationExceptionSimilarTuplesTargetNotTuple(
			XBRLRelationship relationship) {
		super(
				558,
			String.format(
						Messages.getString("XBRLValidationExceptionSimilarTuplesTargetNotTuple"),
						relationship.getFriendlyName(),
						relationship.getFrom().getFriendlyName()
					)
				);
	}

}
