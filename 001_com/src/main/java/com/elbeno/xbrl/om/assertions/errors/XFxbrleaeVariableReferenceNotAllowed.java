/*
 * Validation error for an existence assertion that references a variable; the constructor fixes
 * the xbrleae error QName and reads the message text from the Messages bundle under the class's
 * key.
 */
package com.elbeno.xbrl.om.assertions.errors;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import javax.xml.namespace.QName;

public class XFxbrleaeVariableReferenceNotAllowed extends XFValidationException {

	public XFxbrleaeVariableReferenceNotAllowed() {

		super(new QName("http://xbrl.org/2008/assertion/existence/error",
				"variableReferenceNotAllowed", "xbrleae"), Messages
				.getString("XFxbrleaeVariableReferenceNotAllowed"));
	}

	private static final long serialVersionUID = -1705031672901874584L;
}
