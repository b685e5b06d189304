/*
 * Represents an XHTML li element: the public constructor binds it to an HTML document under its
 * XHTML-namespace name, and clone builds a bare instance for another container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemLi extends BaseElem {

	private static final long serialVersionUID = 9184886244166382808L;
	public static final String LOCAL = "li";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	/**
	 * StructuredQName takes prefix, URI, local name in that order, whereas the QName above takes
	 * URI, local name, prefix; both end up with an empty prefix.
	 */
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	
	private ElemLi(DTSContainer dts) { super(dts); }
	public ElemLi(HTMLDocumentImpl dts) {
		super(dts, qn);
	}
	
	
	@Override
	public ElemLi clone(DTSContainer dts) {
		return new ElemLi(dts);
	}
}
