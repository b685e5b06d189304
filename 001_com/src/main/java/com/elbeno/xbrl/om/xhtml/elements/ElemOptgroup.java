/*
 * Represents an XHTML optgroup element for an HTML document, with a clone method that rebuilds a
 * bare instance in another container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemOptgroup extends BaseElem {

	private static final long serialVersionUID = -6618781776167215191L;
	public static final String LOCAL = "optgroup";
	/**
	 * The empty third argument is the prefix, so the name is just the XHTML namespace plus
	 * "optgroup".
	 */
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	
	private ElemOptgroup(DTSContainer dts) { super(dts); }
	public ElemOptgroup(HTMLDocumentImpl dts) {
		super(dts, qn);
	}
	
	
	@Override
	public ElemOptgroup clone(DTSContainer dts) {
		return new ElemOptgroup(dts);
	}
}
