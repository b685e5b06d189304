/*
 * Raises nonexistentSourceVariable in the XBRLFE namespace. The message is the fixed bundle text
 * looked up under this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

public class XFxbrlfeNonexistentSourceVariable extends XFValidationException {

	private static final long serialVersionUID = -7746162453812582644L;

	/**
	 * Neither the select node nor the source variable QName is placed into the message.
	 */
	public XFxbrlfeNonexistentSourceVariable(XdmNode selectXNode, QName sourceVariable) {
		super(new QName(XBRLFE, "nonexistentSourceVariable", XBRLFEPFX), Messages.getString("XFxbrlfeNonexistentSourceVariable"));
	}

}
