/*
 * Represents an XHTML link element created for an HTML document, with a clone method that rebuilds
 * it inside a given container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemLink extends BaseElem {

	private static final long serialVersionUID = 9184886244166382808L;
	public static final String LOCAL = "link";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	
	private ElemLink(DTSContainer dts) { super(dts); }
	public ElemLink(HTMLDocumentImpl dts) {
		super(dts, qn);
	}
	
	
	@Override
	public ElemLink clone(DTSContainer dts) {
		return new ElemLink(dts);
	}
}
