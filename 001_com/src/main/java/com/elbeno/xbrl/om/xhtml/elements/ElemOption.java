/*
 * Represents an XHTML option element bound to an HTML document under its XHTML-namespace name, and
 * cloneable into another container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemOption extends BaseElem {

	private static final long serialVersionUID = -6618781776167215191L;
	public static final String LOCAL = "option";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	
	private ElemOption(DTSContainer dts) { super(dts); }
	public ElemOption(HTMLDocumentImpl dts) {
		super(dts, qn);
	}
	
	
	@Override
	public ElemOption clone(DTSContainer dts) {
		return new ElemOption(dts);
	}
}
