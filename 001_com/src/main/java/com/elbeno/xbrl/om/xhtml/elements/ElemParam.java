/*
 * Represents an XHTML param element for an HTML document, with a clone that creates a new instance
 * for a given container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemParam extends BaseElem {

	private static final long serialVersionUID = -6601900803261283728L;
	public static final String LOCAL = "param";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	
	private ElemParam(DTSContainer dts) { super(dts); }
	/**
	 * The only constructor reachable from outside; it hands BaseElem the document and the XHTML
	 * name together.
	 */
	public ElemParam(HTMLDocumentImpl dts) {
		super(dts, qn);
	}
	
	
	@Override
	public ElemParam clone(DTSContainer dts) {
		return new ElemParam(dts);
	}
}
