/*
 * Raises bindEmptySourceVariable in the XBRLFE namespace. The message is the fixed bundle text
 * looked up under this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

public class XFxbrlfeBindEmptySourceVariable extends XFValidationException {

	private static final long serialVersionUID = -8844527125646121747L;

	/**
	 * Neither the select node nor the variable QName enters the message.
	 */
	public XFxbrlfeBindEmptySourceVariable(XdmNode selectXNode, QName sourceVariable) {
		super(new QName(XBRLFE, "bindEmptySourceVariable", XBRLFEPFX), Messages.getString("XFxbrlfeBindEmptySourceVariable"));
	}

}
