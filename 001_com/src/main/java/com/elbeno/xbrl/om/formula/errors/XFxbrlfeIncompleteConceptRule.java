/*
 * Raises incompleteConceptRule in the XBRLFE namespace. The message is the bundle text looked up
 * under this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

public class XFxbrlfeIncompleteConceptRule extends XFValidationException {

	private static final long serialVersionUID = 7634772448108012427L;

	/**
	 * The output attribute node does not enter the message.
	 */
	public XFxbrlfeIncompleteConceptRule(XdmNode outputAttribute) {
		super(new QName(XBRLFE, "incompleteConceptRule", XBRLFEPFX), Messages.getString("XFxbrlfeIncompleteConceptRule"));
	}

}
