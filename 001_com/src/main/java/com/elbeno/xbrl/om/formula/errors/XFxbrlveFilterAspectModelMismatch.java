/*
 * Reports xbrlve:filterAspectModelMismatch. Each instance carries the same variable-error QName
 * and the bundle text stored under key XFxbrlveFilterAspectModelMismatch.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlve:filterAspectModelMismatch error
 *
 */
public class XFxbrlveFilterAspectModelMismatch extends XFValidationException {
	private static final long serialVersionUID = -5634649583089580312L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveFilterAspectModelMismatch () {
		super(new QName("http://xbrl.org/2008/variable/error", "filterAspectModelMismatch", "xbrlve"), Messages.getString("XFxbrlveFilterAspectModelMismatch"));
	}
}
