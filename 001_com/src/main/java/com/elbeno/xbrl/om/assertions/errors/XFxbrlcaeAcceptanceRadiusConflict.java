/*
 * Validation error for a consistency assertion whose acceptance radius conflicts; the constructor
 * fixes the xbrlcae error QName and reads the message text from the Messages bundle under the
 * class's key.
 */
package com.elbeno.xbrl.om.assertions.errors;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import javax.xml.namespace.QName;

public class XFxbrlcaeAcceptanceRadiusConflict extends XFValidationException {

	private static final long serialVersionUID = 8099143285129227216L;

	public XFxbrlcaeAcceptanceRadiusConflict() {

		super(new QName("http://xbrl.org/2008/assertion/consistency/error", "acceptanceRadiusConflict", "xbrlcae")
				, Messages.getString("XFxbrlcaeAcceptanceRadiusConflict"));	
	}

}
