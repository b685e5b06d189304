/*
 * Models the XHTML a element, adding an href setter to the attribute and child handling it
 * inherits from BaseElem.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemA extends BaseElem {

	private static final long serialVersionUID = -1605514210129523738L;

	public static final String LOCAL = "a";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml",
			LOCAL, "");
	/**
	 * StructuredQName takes prefix, namespace URI and local name in that order, unlike the javax
	 * QName above, which takes URI, local name, prefix.
	 */
	public static final StructuredQName sqn = new StructuredQName("",
			"http://www.w3.org/1999/xhtml", LOCAL);

	/***********************
	 * Consutructors/Clone *
	 ***********************/

	private ElemA(DTSContainer container) {
		super(container);
	}

	public ElemA(HTMLDocumentImpl htmlDoc) {
		super(htmlDoc, qn);
	}

	/***********
	 * Methods *
	 ***********/

	/**
	 * Hypertext Reference (URL)
	 */
	public void setAttributeHref(String value) {
		// A null value removes href; any other string adds or replaces it as an attribute with no
		// namespace.
		super.setAttribute("href", value);
	}

	@Override
	public ElemA clone(DTSContainer container) {
		return new ElemA(container);
	}

}
