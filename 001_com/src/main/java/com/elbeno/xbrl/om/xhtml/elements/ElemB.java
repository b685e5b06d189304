/*
 * Models the XHTML b element, identified by the namespaced constants qn and sqn and otherwise
 * behaving as BaseElem.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemB extends BaseElem {

	private static final long serialVersionUID = 6859376732545632203L;

	public static final String LOCAL = "b";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml",
			LOCAL, "");
	/**
	 * Argument order is prefix, URI, local name, so "b" ends up as the local part.
	 */
	public static final StructuredQName sqn = new StructuredQName("",
			"http://www.w3.org/1999/xhtml", LOCAL);

	/***********************
	 * Consutructors/Clone *
	 ***********************/

	private ElemB(DTSContainer container) {
		super(container);
	}

	public ElemB(HTMLDocumentImpl htmlDoc) {
		super(htmlDoc, qn);
	}

	/***********
	 * Methods *
	 ***********/

	@Override
	public ElemB clone(DTSContainer container) {
		// Yields a new ElemB for the given container; the private constructor supplies no QName.
		return new ElemB(container);
	}

}
