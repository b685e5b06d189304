/*
 * Raises conflictingAspectRules in the XBRLFE namespace. The message is the bundle text looked up
 * under this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

public class XFxbrlfeConflictingAspectRules extends XFValidationException {

	private static final long serialVersionUID = -797755087843898128L;

	/**
	 * The output attribute node plays no part in the error text.
	 */
	public XFxbrlfeConflictingAspectRules(XdmNode outputAttribute) {
		super(new QName(XBRLFE, "conflictingAspectRules", XBRLFEPFX), Messages.getString("XFxbrlfeConflictingAspectRules"));
	}

}
