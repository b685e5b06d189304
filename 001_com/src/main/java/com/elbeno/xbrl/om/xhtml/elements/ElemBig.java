/*
 * Models the XHTML big element as a BaseElem subtype that only defines its name and how it is
 * created.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemBig extends BaseElem {

	private static final long serialVersionUID = -7591027512594870889L;

	public static final String LOCAL = "big";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml",
			LOCAL, "");
	/**
	 * Saxon form of the same name; prefix is empty and comes first, before the namespace URI.
	 */
	public static final StructuredQName sqn = new StructuredQName("",
			"http://www.w3.org/1999/xhtml", LOCAL);

	/***********************
	 * Consutructors/Clone *
	 ***********************/

	private ElemBig(DTSContainer container) {
		super(container);
	}

	public ElemBig(HTMLDocumentImpl htmlDoc) {
		super(htmlDoc, qn);
	}

	@Override
	public ElemBig clone(DTSContainer container) {
		// A new ElemBig is made with only the target container; nothing from this instance is
		// handed over here.
		return new ElemBig(container);
	}

}
