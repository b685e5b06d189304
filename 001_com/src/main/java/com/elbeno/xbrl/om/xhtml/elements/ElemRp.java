/*
 * Represents an XHTML rp element created for an HTML document, cloneable into a different
 * container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemRp extends BaseElem {

	private static final long serialVersionUID = -6601900803261283728L;
	public static final String LOCAL = "rp";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	
	private ElemRp(DTSContainer dts) { super(dts); }
	/**
	 * Passes the document and qn together, so every rp made from outside is named in the XHTML
	 * namespace.
	 */
	public ElemRp(HTMLDocumentImpl dts) {
		super(dts, qn);
	}
	
	
	@Override
	public ElemRp clone(DTSContainer dts) {
		return new ElemRp(dts);
	}
}
