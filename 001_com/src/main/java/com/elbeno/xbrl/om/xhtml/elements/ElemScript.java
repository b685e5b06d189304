/*
 * Represents an XHTML script element created for an HTML document, with cloning into another
 * container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemScript extends BaseElem {

	private static final long serialVersionUID = -6601900803261283728L;
	public static final String LOCAL = "script";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	
	private ElemScript(DTSContainer dts) { super(dts); }
	/**
	 * Sets only the name; no type, src or text is added, so callers must add any they need after
	 * construction.
	 */
	public ElemScript(HTMLDocumentImpl dts) {
		super(dts, qn);
	}
	
	
	@Override
	public ElemScript clone(DTSContainer dts) {
		return new ElemScript(dts);
	}
}
