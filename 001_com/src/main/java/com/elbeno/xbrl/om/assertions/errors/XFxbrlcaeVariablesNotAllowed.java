/*
 * Validation error for a consistency assertion that declares variables; the constructor fixes the
 * xbrlcae error QName and reads the message text from the Messages bundle under the class's key.
 */
package com.elbeno.xbrl.om.assertions.errors;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import javax.xml.namespace.QName;

public class XFxbrlcaeVariablesNotAllowed extends XFValidationException {

	private static final long serialVersionUID = 1355335367034011770L;
	
	public XFxbrlcaeVariablesNotAllowed() {
		
		super(new QName("http://xbrl.org/2008/assertion/consistency/error", "variablesNotAllowed", "xbrlcae")
				, Messages.getString("XFxbrlcaeVariablesNotAllowed"));		
	}

}
