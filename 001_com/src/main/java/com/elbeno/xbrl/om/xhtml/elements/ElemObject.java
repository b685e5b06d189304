/*
 * Represents an XHTML object element for an HTML document, plus a clone that creates a fresh
 * instance in a given container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemObject extends BaseElem {

	/**
	 * Same serialVersionUID value as ElemMeta and ElemNoscript.
	 */
	private static final long serialVersionUID = 8648351511033331613L;
	public static final String LOCAL = "object";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	
	private ElemObject(DTSContainer dts) { super(dts); }
	public ElemObject(HTMLDocumentImpl dts) {
		super(dts, qn);
	}
	
	
	@Override
	public ElemObject clone(DTSContainer dts) {
		return new ElemObject(dts);
	}
}
