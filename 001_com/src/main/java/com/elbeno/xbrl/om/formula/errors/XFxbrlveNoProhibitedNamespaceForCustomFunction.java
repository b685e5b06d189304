/*
 * Reports xbrlve:noProhibitedNamespaceForCustomFunction for a custom function declared in a
 * reserved namespace.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlve:noProhibitedNamespaceForCustomFunction error
 *
 */
public class XFxbrlveNoProhibitedNamespaceForCustomFunction extends XFValidationException {
	private static final long serialVersionUID = 5679460136397121852L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveNoProhibitedNamespaceForCustomFunction (XBRLResource fnc) {
		// The reported namespace is read from the function resource's unprefixed "name" attribute,
		// parsed as a QName. That value is dereferenced during construction, and the resource
		// identifier from XBRLResource.getResourceIdentifier precedes it in the message.
		super(new QName("http://xbrl.org/2008/variable/error", "noProhibitedNamespaceForCustomFunction", "xbrlve"), "Custom function " + XBRLResource.getResourceIdentifier(fnc) + " is using namespace " + fnc.getAttributeQNameValue(new QName("name")).getNamespaceURI() + " which is reserved.");
	}
}
