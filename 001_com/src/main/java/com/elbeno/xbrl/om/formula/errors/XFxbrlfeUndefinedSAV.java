/*
 * Reports the xbrlfe:undefinedSAV error. The constructor gives the superclass a fixed
 * formula-error QName and the Messages bundle text stored under key XFxbrlfeUndefinedSAV.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.aspects.Aspect;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlfe:undefinedSAV error
 *
 */
public class XFxbrlfeUndefinedSAV extends XFValidationException {
	private static final long serialVersionUID = 8716132272067179221L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlfeUndefinedSAV (QName evName, Aspect aspect) {
		super(new QName("http://xbrl.org/2008/formula/error", "undefinedSAV", "xbrlfe"), Messages.getString("XFxbrlfeUndefinedSAV"));
	}
}
