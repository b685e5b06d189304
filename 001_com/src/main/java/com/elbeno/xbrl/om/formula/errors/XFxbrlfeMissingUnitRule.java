/*
 * Raises missingUnitRule in the XBRLFE namespace for a formula. The message is the bundle text
 * looked up under this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.formula.XBRLFormula;

import javax.xml.namespace.QName;

public class XFxbrlfeMissingUnitRule extends XFValidationException {

	private static final long serialVersionUID = 4779532424964090717L;

	/**
	 * The formula argument is not placed in the text.
	 */
	public XFxbrlfeMissingUnitRule(XBRLFormula formula) {
		super(new QName(XBRLFE, "missingUnitRule", XBRLFEPFX), Messages.getString("XFxbrlfeMissingUnitRule"));
	}

}
