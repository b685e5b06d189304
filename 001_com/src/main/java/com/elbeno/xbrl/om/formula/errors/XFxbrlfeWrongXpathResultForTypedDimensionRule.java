/*
 * Reports xbrlfe:wrongXpathResultForTypedDimensionRule. The constructor takes no arguments, so
 * every instance carries the same formula-error QName and the same bundle text, looked up under
 * the class's own name.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlfe:wrongXpathResultForTypedDimensionRule error
 *
 */
public class XFxbrlfeWrongXpathResultForTypedDimensionRule extends XFValidationException {
	private static final long serialVersionUID = 3019730448774674203L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlfeWrongXpathResultForTypedDimensionRule () {
		super(new QName("http://xbrl.org/2008/formula/error", "wrongXpathResultForTypedDimensionRule", "xbrlfe"), Messages.getString("XFxbrlfeWrongXpathResultForTypedDimensionRule"));
	}
}
