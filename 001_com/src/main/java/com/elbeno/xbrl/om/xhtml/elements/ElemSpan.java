/*
 * Represents an XHTML span element, optionally created with its text, and cloneable into another
 * container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemSpan extends BaseElem {

	private static final long serialVersionUID = 1530266247199818203L;
	public static final String LOCAL = "span";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	
	private ElemSpan(DTSContainer dts) { super(dts); }
	public ElemSpan(HTMLDocumentImpl dts) {
		super(dts, qn);
	}
	/**
	 * this(dts) resolves to the public constructor because dts is an HTMLDocumentImpl, so the span
	 * gets qn before its text is set.
	 */
	public ElemSpan(HTMLDocumentImpl dts, String text) {
		this(dts);
		setText(text);
	}
	
	
	@Override
	public ElemSpan clone(DTSContainer dts) {
		return new ElemSpan(dts);
	}
}
