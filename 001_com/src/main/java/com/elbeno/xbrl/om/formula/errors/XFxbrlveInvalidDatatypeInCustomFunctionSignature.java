/*
 * Reports xbrlve:invalidDatatypeInCustomFunctionSignature for an expression that failed XPath
 * processing.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.trans.XPathException;

/**
 * Validation exception for the xbrlve:invalidDatatypeInCustomFunctionSignature error
 *
 */
public class XFxbrlveInvalidDatatypeInCustomFunctionSignature extends XFValidationException {
	private static final long serialVersionUID = -5802681976545146487L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveInvalidDatatypeInCustomFunctionSignature (String expression, XPathException ex) {
		// The message is built inline around the expression text. The XPathException is handed to
		// the three-argument superclass constructor, so its details stay reachable from this
		// exception.
		super(new QName("http://xbrl.org/2008/variable/error", "invalidDatatypeInCustomFunctionSignature", "xbrlve"), "Invalid data type in expression " + expression + " additional information in the encapsulated XPath exception" , ex);
	}
}
