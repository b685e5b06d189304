/*
 * Raises badUsageOfExplicitDimensionRule in the XBRLFE namespace. The message is the fixed bundle
 * text for this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

public class XFxbrlfeBadUsageOfExplicitDimensionRule extends XFValidationException {

	private static final long serialVersionUID = 835909176287875197L;

	/**
	 * The node parameter takes no part in building the QName or the message.
	 */
	public XFxbrlfeBadUsageOfExplicitDimensionRule(XdmNode xNode) {
		super(new QName(XBRLFE, "badUsageOfExplicitDimensionRule", XBRLFEPFX), Messages.getString("XFxbrlfeBadUsageOfExplicitDimensionRule"));
	}

}
