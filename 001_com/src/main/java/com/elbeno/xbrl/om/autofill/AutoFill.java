/*
 * Extended-link resource that holds an autofill expression as its unprefixed expression attribute.
 * It can be built from a parsed element, freshly created under a link, or wrapped around an
 * existing XBRLResource through make.
 */
package com.elbeno.xbrl.om.autofill;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLResource;

import javax.xml.namespace.QName;

public class AutoFill extends XBRLResource {
	public static final QName autoFillNode = new QName("http://www.reportingstandard.com/2014/RSAutoFill", "autofill", "autofill");
	public static final QName expressionAttribute = new QName("expression");
	private static final long serialVersionUID = 1479262818350364691L;
	
	public AutoFill(XBRLExtendedLink parent, XMLFragment idAttr) {
		super(parent, idAttr);
		// After the parent constructor runs, replace is called with the same fragment the resource
		// was built from.
		replace(idAttr);
	}
	
	public AutoFill(XBRLResource other) {
		super(other);
	}
	
	public static AutoFill make(XBRLResource other) {
		AutoFill makeFrom = new AutoFill(other);		
		return makeFrom;
	}
	
	public AutoFill(XBRLExtendedLink parent) {
		this(parent, true);
	}
	
	public AutoFill(XBRLExtendedLink parent, boolean created) {
		super(parent, autoFillNode, created);		
	}
	
	public String getExpression() {		
		return getAttribute(expressionAttribute).getStringValue();
	}
	
	public void setExpression(String expr) {
		// Only the local part is passed, so the attribute is written with no namespace; this
		// matches the unqualified QName that getExpression reads.
		addAttribute(expressionAttribute.getLocalPart(), expr);	
	}
	
}
