/*
 * Raises badSubsequentOCCValue in the XBRLFE namespace. It takes no arguments and its message is
 * the bundle text for the class key.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

public class XFxbrlfeBadSubsequentOCCValue  extends XFValidationException {

	private static final long serialVersionUID = -3636725353783023215L;

	public XFxbrlfeBadSubsequentOCCValue() {
		super(new QName(XBRLFE, "badSubsequentOCCValue", XBRLFEPFX), 
				Messages.getString("XFxbrlfeBadSubsequentOCCValue"));
	}

}
