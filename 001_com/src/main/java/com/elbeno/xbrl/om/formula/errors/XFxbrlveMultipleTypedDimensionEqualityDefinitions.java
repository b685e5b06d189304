/*
 * Reports xbrlve:multipleTypedDimensionEqualityDefinitions. The no-argument constructor supplies a
 * fixed QName in the 2008 variable error namespace and the bundle text under key
 * XFxbrlveMultipleTypedDimensionEqualityDefinitions.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlve:multipleTypedDimensionEqualityDefinitions error
 *
 */
public class XFxbrlveMultipleTypedDimensionEqualityDefinitions extends XFValidationException {
	private static final long serialVersionUID = 5333067137476842632L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveMultipleTypedDimensionEqualityDefinitions () {
		super(new QName("http://xbrl.org/2008/variable/error", "multipleTypedDimensionEqualityDefinitions", "xbrlve"), Messages.getString("XFxbrlveMultipleTypedDimensionEqualityDefinitions"));
	}
}
