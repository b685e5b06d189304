/*
 * Raises missingSAVForUnitRule in the XBRLFE namespace. The message is the fixed bundle text
 * looked up under this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

public class XFxbrlfeMissingSAVForUnitRule extends XFValidationException {

	private static final long serialVersionUID = 4017939684205345088L;

	/**
	 * The output attribute node does not enter the message.
	 */
	public XFxbrlfeMissingSAVForUnitRule(XdmNode outputAttribute) {
		super(new QName(XBRLFE, "missingSAVForUnitRule", XBRLFEPFX), Messages.getString("XFxbrlfeMissingSAVForUnitRule"));
	}

}
