/*
 * Reports xbrlmsge:missingRightCurlyBracketInMessage in the 2010 message error namespace. The
 * bundle text works as a String.format pattern that receives the offending message string as its
 * single argument.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlmsge:missingRightCurlyBracketInMessage error
 *
 */
public class XFxbrlmsgeMissingRightCurlyBracketInMessage extends XFValidationException {
	private static final long serialVersionUID = 5049811723807821393L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlmsgeMissingRightCurlyBracketInMessage (String message) {
		super(new QName("http://xbrl.org/2010/message/error", "missingRightCurlyBracketInMessage", "xbrlmsge"), String.format(Messages.getString("XFxbrlmsgeMissingRightCurlyBracketInMessage"), message));
	}
}
