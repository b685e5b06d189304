/*
 * Raises illegalUseOfUncoveredQName in the XBRLFE namespace. The message is the fixed bundle text
 * looked up under this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

public class XFxbrlfeIllegalUseOfUncoveredQName extends XFValidationException {

	private static final long serialVersionUID = 4248703955638944608L;

	/**
	 * The output attribute node is not used to build the message.
	 */
	public XFxbrlfeIllegalUseOfUncoveredQName(XdmNode outputAttribute) {
		super(new QName(XBRLFE, "illegalUseOfUncoveredQName", XBRLFEPFX), Messages.getString("XFxbrlfeIllegalUseOfUncoveredQName"));
	}

}
