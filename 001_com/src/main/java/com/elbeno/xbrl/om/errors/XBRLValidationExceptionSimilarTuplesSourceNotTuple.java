package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionSimilarTuplesSourceNotTuple extends
		XBRLValidationException {

	private static final long serialVersionUID = -524979821785149258L;

	/**
	 * Raised when the source of a similar-tuples relationship is not a tuple.
	 * 
	 * @param relationship 
	 */
	public XBRLValidationExceptionSimilarTuplesSourceNotTuple(
			XBRLRelationship relationship) {
		// Code 502 is shared with the summation-item source checks. The message names the
		// relationship and then its source element.
		super(
				502,
				String.format(
						Messages.getString("XBRLValidationExceptionSimilarTuplesSourceNotTuple"),
						relationship.getFriendlyName(),
						relationship.getFrom().getFriendlyName())
				);
	}

}
