/*
 * Raises incompletePeriodRule in the XBRLFE namespace. The message is the bundle text looked up
 * under this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

public class XFxbrlfeIncompletePeriodRule extends XFValidationException {

	private static final long serialVersionUID = 5381741572781238938L;

	/**
	 * The output attribute node does not enter the message.
	 */
	public XFxbrlfeIncompletePeriodRule(XdmNode outputAttribute) {
		super(new QName(XBRLFE, "incompletePeriodRule", XBRLFEPFX), Messages.getString("XFxbrlfeIncompletePeriodRule"));
	}

}
