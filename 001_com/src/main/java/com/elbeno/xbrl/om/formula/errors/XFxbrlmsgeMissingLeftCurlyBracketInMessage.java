/*
 * Reports xbrlmsge:missingLeftCurlyBracketInMessage in the 2010 message error namespace.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlmsge:missingLeftCurlyBracketInMessage error
 *
 */
public class XFxbrlmsgeMissingLeftCurlyBracketInMessage extends XFValidationException {
	private static final long serialVersionUID = -5477621122839968066L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlmsgeMissingLeftCurlyBracketInMessage (String message) {
		// The bundle text serves as a String.format pattern, and the offending message string is
		// its only argument, so the pattern's placeholder decides where that text appears.
		super(new QName("http://xbrl.org/2010/message/error", "missingLeftCurlyBracketInMessage", "xbrlmsge"), String.format(Messages.getString("XFxbrlmsgeMissingLeftCurlyBracketInMessage"), message));
	}
}
