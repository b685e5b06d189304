package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlve:unknownAspectModel error
 *
 */
public class XFxbrlveUnknownAspectModel extends XFValidationException {
	private static final long serialVersionUID = -8155530883598331785L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveUnknownAspectModel (String model) {
		// Reports xbrlve:unknownAspectModel in the 2008 variable error namespace, with its message
		// keyed by the class name.
		super(new QName("http://xbrl.org/2008/variable/error", "unknownAspectModel", "xbrlve"), Messages.getString("XFxbrlveUnknownAspectModel"));
	}
}
