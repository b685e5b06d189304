/*
 * Represents the XHTML div element. The public constructor registers it with a document under qn,
 * while clone builds a new node bound only to a container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemDiv extends BaseElem
{
	private static final long serialVersionUID = 5815288141635672580L;
	public static final String LOCAL = "div";
	/**
	 * The QName and the Saxon StructuredQName both pair the XHTML namespace with LOCAL, and
	 * neither has a prefix.
	 */
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);


	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemDiv(DTSContainer dtss)
	{
		// Reached only through clone.
		super(dtss);
	}
	
	public ElemDiv(HTMLDocumentImpl document)
	{
		super(document, qn);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	@Override
	public ElemDiv clone(DTSContainer dtss)
	{
		// The copy gets the container alone, with no state taken from this element.
		return (new ElemDiv(dtss));
	}
}
