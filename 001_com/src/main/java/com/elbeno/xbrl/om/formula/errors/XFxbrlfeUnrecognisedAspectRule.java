/*
 * Reports xbrlfe:unrecognisedAspectRule. It passes the superclass a fixed QName in the 2008
 * formula error namespace, with prefix xbrlfe, and the bundle text stored under key
 * XFxbrlfeUnrecognisedAspectRule.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

/**
 * Validation exception for the xbrlfe:unrecognisedAspectRule error
 *
 */
public class XFxbrlfeUnrecognisedAspectRule extends XFValidationException {
	private static final long serialVersionUID = -270220678268915071L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlfeUnrecognisedAspectRule (XdmNode element) {
		super(new QName("http://xbrl.org/2008/formula/error", "unrecognisedAspectRule", "xbrlfe"), Messages.getString("XFxbrlfeUnrecognisedAspectRule"));
	}
}
