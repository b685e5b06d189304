/*
 * Represents an XHTML p element, optionally created with its text content, and cloneable into
 * another container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemP extends BaseElem {

	private static final long serialVersionUID = -6601900803261283728L;
	public static final String LOCAL = "p";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	
	private ElemP(DTSContainer dts) { super(dts); }
	public ElemP(HTMLDocumentImpl dts) {
		super(dts, qn);
	}
	/**
	 * Names the element first and then sets its text to value; a clone made later passes on
	 * neither qn nor this text.
	 */
	public ElemP(HTMLDocumentImpl dts, String value) {
		super(dts, qn);
		setText(value);
	}
	
	
	@Override
	public ElemP clone(DTSContainer dts) {
		return new ElemP(dts);
	}
}
