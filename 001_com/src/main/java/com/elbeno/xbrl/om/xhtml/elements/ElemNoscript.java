/*
 * Represents an XHTML noscript element tied to an HTML document by its XHTML-namespace name, with
 * cloning into another container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemNoscript extends BaseElem {

	private static final long serialVersionUID = 8648351511033331613L;
	public static final String LOCAL = "noscript";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	/**
	 * Holds the same namespace, empty prefix and local name as qn, but as the Saxon type for code
	 * working with Saxon names.
	 */
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	
	private ElemNoscript(DTSContainer dts) { super(dts); }
	public ElemNoscript(HTMLDocumentImpl dts) {
		super(dts, qn);
	}
	
	
	@Override
	public ElemNoscript clone(DTSContainer dts) {
		return new ElemNoscript(dts);
	}
}
