/*
 * Extended-link resource that carries a custom error code string in its unprefixed code attribute,
 * for elements in the rsec errorcode namespace.
 */
package com.elbeno.xbrl.om.customcodes;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLResource;

import javax.xml.namespace.QName;

public class CustomCode extends XBRLResource {
	private static final long serialVersionUID = 3654659218471758981L;
	public static final QName customCodeNode = new QName("http://reportingstandard.com/2016/RSCustomRuleCodes", "errorcode", "rsec");
	public static final QName code = new QName("code");

	public CustomCode(XBRLExtendedLink parent, XMLFragment idattr) {
		super(parent, idattr);
	}
	
	/**
	 * Private, so the only way to wrap an existing resource is through make.
	 */
	private CustomCode(XBRLResource other) {
		super(other);
	}
	
	public static CustomCode make(XBRLResource other) {
		CustomCode makeFrom = new CustomCode(other);		
		return makeFrom;
	}

	public CustomCode(XBRLExtendedLink parent, boolean created) {
		super(parent, customCodeNode, created);
	}	

	/**
	 * The attribute is written with the unqualified code QName, which is the same key
	 * getCustomCode reads back.
	 */
	public void setCustomCode(String codeStr) {
		addAttribute(code, codeStr);
	}
	
	public String getCustomCode() {
		return this.getAttributeValue(code);
	}
	
}
