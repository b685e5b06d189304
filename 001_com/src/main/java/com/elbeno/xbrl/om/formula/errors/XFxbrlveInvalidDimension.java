/*
 * Reports xbrlve:invalidDimension.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlve:invalidDimension error
 *
 */
public class XFxbrlveInvalidDimension extends XFValidationException {
	private static final long serialVersionUID = 8560287596452223144L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveInvalidDimension (QName concept) {
		// The concept QName fills the bundle's String.format pattern, so it appears in QName's
		// toString form: {namespace}localPart when the namespace is non-empty.
		super(new QName("http://xbrl.org/2008/variable/error", "invalidDimension", "xbrlve"), String.format(Messages.getString("XFxbrlveInvalidDimension"), concept));
	}
}
