/*
 * Represents an XHTML ol element; instances built for a document take the XHTML name, while cloned
 * ones are built from the target container alone.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemOl extends BaseElem {

	private static final long serialVersionUID = -6618781776167215191L;
	public static final String LOCAL = "ol";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	
	private ElemOl(DTSContainer dts) { super(dts); }
	/**
	 * Takes an HTMLDocumentImpl rather than a DTSContainer, so outside code can create a named ol
	 * only for an HTML document.
	 */
	public ElemOl(HTMLDocumentImpl dts) {
		super(dts, qn);
	}
	
	
	@Override
	public ElemOl clone(DTSContainer dts) {
		return new ElemOl(dts);
	}
}
