/*
 * Represents the XHTML h1 element. The public constructor places it in a document under qn, and
 * clone creates a fresh node for a container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemH1 extends BaseElem
{
	private static final long serialVersionUID = -4711389473363639341L;
	public static final String LOCAL = "h1";
	/**
	 * Both names hold the XHTML namespace and LOCAL; the empty string is the prefix in each.
	 */
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);


	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemH1(DTSContainer dtss)
	{
		// Invoked only from clone.
		super(dtss);
	}
	
	public ElemH1(HTMLDocumentImpl document)
	{
		super(document, qn);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	@Override
	public ElemH1 clone(DTSContainer dtss)
	{
		// Only the container reaches the new element; nothing else is copied over.
		return (new ElemH1(dtss));
	}
}
