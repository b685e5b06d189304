/*
 * Raises incompleteEntityIdentifierRule in the XBRLFE namespace. The message is the fixed bundle
 * text looked up under this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

public class XFxbrlfeIncompleteEntityIdentifierRule extends XFValidationException {

	private static final long serialVersionUID = 3284627624029967074L;

	/**
	 * The output attribute node plays no part in building the error text.
	 */
	public XFxbrlfeIncompleteEntityIdentifierRule(XdmNode outputAttribute) {
		super(new QName(XBRLFE, "incompleteEntityIdentifierRule", XBRLFEPFX), Messages.getString("XFxbrlfeIncompleteEntityIdentifierRule"));
	}

}
