/*
 * Represents an XHTML pre element named in the XHTML namespace, with cloning into another
 * container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemPre extends BaseElem {

	private static final long serialVersionUID = -6601900803261283728L;
	public static final String LOCAL = "pre";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	
	private ElemPre(DTSContainer dts) { super(dts); }
	public ElemPre(HTMLDocumentImpl dts) {
		super(dts, qn);
	}
	
	
	@Override
	public ElemPre clone(DTSContainer dts) {
		return new ElemPre(dts);
	}
}
