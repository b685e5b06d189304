package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlve:cyclicDependencies error
 *
 */
public class XFxbrlveCyclicDependencies extends XFValidationException {
	private static final long serialVersionUID = -4267539611703919810L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveCyclicDependencies () {
		// Cyclic variable dependencies use the 2008 variable error namespace and carry only the
		// looked-up message.
		super(new QName("http://xbrl.org/2008/variable/error", "cyclicDependencies", "xbrlve"), Messages.getString("XFxbrlveCyclicDependencies"));
	}
}
