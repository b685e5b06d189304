/*
 * Raises badUsageOfTypedDimensionRule in the XBRLFE namespace. The message is the fixed bundle
 * text for this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

public class XFxbrlfeBadUsageOfTypedDimensionRule  extends XFValidationException {

	private static final long serialVersionUID = 5719484940995389263L;

	/**
	 * The node argument does not enter the QName or the message text.
	 */
	public XFxbrlfeBadUsageOfTypedDimensionRule(XdmNode xNode) {
		super(new QName(XBRLFE, "badUsageOfTypedDimensionRule", XBRLFEPFX), Messages.getString("XFxbrlfeBadUsageOfTypedDimensionRule"));
	}

}
