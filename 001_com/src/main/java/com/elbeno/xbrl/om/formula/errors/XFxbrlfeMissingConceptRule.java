/*
 * Raises missingConceptRule in the XBRLFE namespace for a formula. The message is the bundle text
 * looked up under this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.formula.XBRLFormula;

import javax.xml.namespace.QName;

public class XFxbrlfeMissingConceptRule extends XFValidationException {

	private static final long serialVersionUID = 2298840866143186955L;

	/**
	 * The formula argument is not placed in the message.
	 */
	public XFxbrlfeMissingConceptRule(XBRLFormula formula) {
		super(new QName(XBRLFE, "missingConceptRule", XBRLFEPFX), Messages.getString("XFxbrlfeMissingConceptRule"));
	}

}
