/*
 * Raises missingEntityIdentifierRule in the XBRLFE namespace for a formula. The message is the
 * bundle text looked up under this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.formula.XBRLFormula;

import javax.xml.namespace.QName;

public class XFxbrlfeMissingEntityIdentifierRule extends XFValidationException {

	private static final long serialVersionUID = 1207087027143987208L;

	/**
	 * The formula argument plays no part in the QName or the description.
	 */
	public XFxbrlfeMissingEntityIdentifierRule(XBRLFormula formula) {
		super(new QName(XBRLFE, "missingEntityIdentifierRule", XBRLFEPFX), Messages.getString("XFxbrlfeMissingEntityIdentifierRule"));
	}

}
