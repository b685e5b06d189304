/*
 * Represents the XHTML dfn element. The public constructor attaches it to an HTML document under
 * qn, and clone makes a fresh node for another container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemDfn extends BaseElem
{
	private static final long serialVersionUID = 5609590171782827137L;
	public static final String LOCAL = "dfn";
	/**
	 * qn and sqn name the same XHTML element for the QName and Saxon APIs, and both use an empty
	 * prefix.
	 */
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);


	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemDfn(DTSContainer dtss)
	{
		// Used only by clone, where no document is available.
		super(dtss);
	}
	
	public ElemDfn(HTMLDocumentImpl document)
	{
		super(document, qn);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	@Override
	public ElemDfn clone(DTSContainer dtss)
	{
		// Only dtss reaches the new node; nothing from this instance is passed on.
		return (new ElemDfn(dtss));
	}
}
