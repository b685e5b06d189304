/*
 * Models the XHTML col element, adding a typed span setter to the attribute handling inherited
 * from BaseElem.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemCol extends BaseElem {

	private static final long serialVersionUID = 8106728780805525857L;

	public static final String LOCAL = "col";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml",
			LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("",
			"http://www.w3.org/1999/xhtml", LOCAL);

	/***********************
	 * Consutructors/Clone *
	 ***********************/

	private ElemCol(DTSContainer container) {
		super(container);
	}

	public ElemCol(HTMLDocumentImpl htmlDoc) {
		super(htmlDoc, qn);
	}

	/***********
	 * Methods *
	 ***********/

	/**
	 * Sets the number of columns the column element is to span.
	 */
	public void setAttributeSpan(int value) {
		// String.valueOf never yields null, so this always adds or replaces span and never removes
		// it; 3 becomes "3", and negatives such as -1 pass through as "-1".
		super.setAttribute("span", String.valueOf(value));
	}

	@Override
	public ElemCol clone(DTSContainer container) {
		// Returns a new ElemCol built from the container alone through the private constructor.
		return new ElemCol(container);
	}

}
