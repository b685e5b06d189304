/*
 * Represents an XHTML map element; instances built for a document carry the XHTML name, and clones
 * are bound to whatever container is given.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemMap extends BaseElem {

	private static final long serialVersionUID = 9184886244166382808L;
	public static final String LOCAL = "map";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	
	/**
	 * Called only by clone within this class; unlike the public constructor it hands BaseElem no
	 * QName.
	 */
	private ElemMap(DTSContainer dts) { super(dts); }
	public ElemMap(HTMLDocumentImpl dts) {
		super(dts, qn);
	}
	
	
	@Override
	public ElemMap clone(DTSContainer dts) {
		return new ElemMap(dts);
	}
}
