/*
 * Models the XHTML br element, a BaseElem subtype defining only its name and its constructors.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemBr extends BaseElem {

	private static final long serialVersionUID = 5609590171782827137L;

	public static final String LOCAL = "br";
	/**
	 * URI first, then local name, then an empty prefix, giving an unprefixed br in the XHTML
	 * namespace.
	 */
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml",
			LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("",
			"http://www.w3.org/1999/xhtml", LOCAL);

	/***********************
	 * Consutructors/Clone *
	 ***********************/

	private ElemBr(DTSContainer container) {
		super(container);
	}

	public ElemBr(HTMLDocumentImpl htmlDoc) {
		super(htmlDoc, qn);
	}

	@Override
	public ElemBr clone(DTSContainer container) {
		// Produces a new ElemBr from the container alone through the private constructor.
		return new ElemBr(container);
	}

}
