/*
 * Raises nonSingletonOutputValue in the XBRLFE namespace for a formula. The message is the bundle
 * text looked up under this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.formula.XBRLFormula;

import javax.xml.namespace.QName;

public class XFxbrlfeNonSingletonOutputValue extends XFValidationException {

	private static final long serialVersionUID = 6553428979848703582L;

	/**
	 * The formula argument plays no part in the QName or the message.
	 */
	public XFxbrlfeNonSingletonOutputValue(XBRLFormula formula) {
		super(new QName(XBRLFE, "nonSingletonOutputValue", XBRLFEPFX), Messages.getString("XFxbrlfeNonSingletonOutputValue"));
	}

}
