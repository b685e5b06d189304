/*
 * Raises missingPeriodRule in the XBRLFE namespace for a formula. The message is the bundle text
 * looked up under this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.formula.XBRLFormula;

import javax.xml.namespace.QName;

public class XFxbrlfeMissingPeriodRule extends XFValidationException {

	private static final long serialVersionUID = 7272700480503264009L;

	/**
	 * The formula argument is not used in the message.
	 */
	public XFxbrlfeMissingPeriodRule(XBRLFormula formula) {
		super(new QName(XBRLFE, "missingPeriodRule", XBRLFEPFX), Messages.getString("XFxbrlfeMissingPeriodRule"));
	}

}
