/*
 * Validation error whose localized message names the expected instance namespace, the unit, and
 * the namespace found on the unit's first numerator measure.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLUnit;

public class XBRLValidationExceptionSharesUnitHasWrongNamespace extends XBRLValidationException {

	private static final long serialVersionUID = 9095150188070060525L;

	public XBRLValidationExceptionSharesUnitHasWrongNamespace(XBRLUnit source) {
		// Assumes a non-empty numerator: next() runs without a hasNext() check.
		super(
				573,
			String.format(
						Messages.getString("XBRLValidationExceptionSharesUnitHasWrongNamespace"),
						"http://www.xbrl.org/2003/instance",
						source.getFriendlyName(),
						source.getNumerator().iterator().next().getNamespaceURI()
			)
		);
	}

}
