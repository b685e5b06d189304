/*
 * Reports xbrlve:parameterCyclicDependencies. The no-argument constructor supplies a fixed QName
 * in the 2008 variable error namespace and the bundle text under key
 * XFxbrlveParameterCyclicDependencies.
 */
package com.elbeno.xbrl.om.formula.errors;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlve:parameterCyclicDependencies error
 *
 */
public class XFxbrlveParameterCyclicDependencies extends XFValidationException {
	private static final long serialVersionUID = 5556792648460778720L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveParameterCyclicDependencies () {
		super(new QName("http://xbrl.org/2008/variable/error", "parameterCyclicDependencies", "xbrlve"), Messages.getString("XFxbrlveParameterCyclicDependencies"));
	}
}
