/*
 * Represents an XHTML style element whose type attribute can be set at construction or later, and
 * which is cloneable into another container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemStyle extends BaseElem {

	private static final long serialVersionUID = 6768048315831607404L;
	public static final String LOCAL = "style";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);
	
	
	private ElemStyle(DTSContainer dts) { super(dts); }
	public ElemStyle(HTMLDocumentImpl dts) {
		super(dts, qn);
	}
	/**
	 * Chains to the public constructor for the name, gives the element a single space as text
	 * rather than none, then stores type in the type attribute.
	 */
	public ElemStyle(HTMLDocumentImpl dts, String type) {
		this(dts);
		setText(" ");
		setAttributeType(type);
	}
	
	
	/**
	 * Writes the value under the unprefixed attribute name type; the two-argument constructor goes
	 * through here too.
	 */
	public void setAttributeType(String type) {
		setAttribute("type", type);
	}
	
	@Override
	public ElemStyle clone(DTSContainer dts) {
		return new ElemStyle(dts);
	}
}
