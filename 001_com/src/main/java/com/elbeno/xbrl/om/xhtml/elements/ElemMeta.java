/*
 * Represents an XHTML meta element that, when built for a document, is preset as a Content-Type
 * declaration of UTF-8 application/xhtml+xml.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemMeta extends BaseElem {

	private static final long serialVersionUID = 8648351511033331613L;
	public static final String LOCAL = "meta";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	
	private ElemMeta(DTSContainer dts) {
		super(dts);
	}
	/**
	 * Each meta built here gets both attributes after it is named, so every one is that
	 * Content-Type declaration; clone goes through the private constructor and sets neither
	 * attribute.
	 */
	public ElemMeta(HTMLDocumentImpl dts) {
		super(dts, qn);
		setAttribute("http-equiv", "Content-Type");
		setAttribute("content", "application/xhtml+xml; charset=UTF-8");
	}
	
	
	@Override
	public ElemMeta clone(DTSContainer dts) {
		return new ElemMeta(dts);
	}
}
