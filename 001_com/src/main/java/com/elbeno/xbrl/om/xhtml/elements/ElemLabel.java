/*
 * Represents the XHTML label element. The public constructor binds it to a document with qn, and
 * clone makes a blank node for a given container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemLabel extends BaseElem
{
	private static final long serialVersionUID = -5466435025693739008L;
	public static final String LOCAL = "label";
	/**
	 * qn and sqn name one XHTML element in two APIs; StructuredQName takes prefix, URI and local
	 * in that order.
	 */
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);


	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemLabel(DTSContainer dtss)
	{
		// Called only by clone.
		super(dtss);
	}
	
	public ElemLabel(HTMLDocumentImpl document)
	{
		super(document, qn);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	@Override
	public ElemLabel clone(DTSContainer dtss)
	{
		// The copy is built from dtss alone, with no value taken from this element.
		return (new ElemLabel(dtss));
	}
}
