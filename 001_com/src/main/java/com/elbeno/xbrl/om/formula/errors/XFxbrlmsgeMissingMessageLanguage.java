/*
 * Reports xbrlmsge:missingMessageLanguage for a message resource, using the 2010 message error
 * namespace.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlmsge:missingMessageLanguage error
 *
 */
public class XFxbrlmsgeMissingMessageLanguage extends XFValidationException {
	private static final long serialVersionUID = -8852565384566893693L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlmsgeMissingMessageLanguage (XBRLResource resource) {
		// The bundle text is a String.format pattern. It is filled with the identifier that
		// XBRLResource.getResourceIdentifier derives from the resource, so the error names the
		// resource concerned.
		super(new QName("http://xbrl.org/2010/message/error", "missingMessageLanguage", "xbrlmsge"), String.format(Messages.getString("XFxbrlmsgeMissingMessageLanguage"), XBRLResource.getResourceIdentifier(resource)));
	}
}
