/*
 * Reports the custom-function inputMismatch error. Unlike its neighbours it extends XFException,
 * so it refers to the namespace and prefix through XFValidationException by qualified name.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.functions.custom.XBRLCustomFunctionImplementation;
import com.elbeno.xbrl.om.formula.functions.errors.XFException;

import javax.xml.namespace.QName;

public class XFxbrlcfieInputMismatch extends XFException {

	public XFxbrlcfieInputMismatch(XBRLCustomFunctionImplementation cfi) {
		// The message embeds the implementation's resource identifier and is built inline here
		// rather than from the localized resource strings.
		super(new QName(XFValidationException.XBRLCFIE, "inputMismatch", XFValidationException.XBRLCFIEPFX), "Custom function "+XBRLResource.getResourceIdentifier(cfi)+" does not contain exactly one CFI input for each input parameter of the custom function" );
	}

	private static final long serialVersionUID = 1114745808621842115L;

}
