/*
 * Validation error putting the local part of the unit's first numerator measure into the localized
 * message looked up under the class name.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLUnit;

public class XBRLValidationExceptionSharesWrongLocalPart extends XBRLValidationException{

	private static final long serialVersionUID = -8819107664045425085L;

	public XBRLValidationExceptionSharesWrongLocalPart(XBRLUnit source) {
		// Needs at least one numerator measure, since next() is not guarded.
		super(
				573,
			String.format(
						Messages.getString("XBRLValidationExceptionSharesWrongLocalPart"),
						source.getNumerator().iterator().next().getLocalPart()
					)
				);
	}

}
