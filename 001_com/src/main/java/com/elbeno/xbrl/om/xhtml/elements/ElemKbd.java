/*
 * Represents the XHTML kbd element. The public constructor places it in a document under qn, and
 * clone builds a fresh node for a container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemKbd extends BaseElem
{
	private static final long serialVersionUID = -9007511779860208986L;
	public static final String LOCAL = "kbd";
	/**
	 * Both names join the XHTML namespace and LOCAL; the empty string is the prefix in both.
	 */
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);


	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemKbd(DTSContainer dtss)
	{
		// Only clone constructs nodes this way.
		super(dtss);
	}
	
	public ElemKbd(HTMLDocumentImpl document)
	{
		super(document, qn);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	@Override
	public ElemKbd clone(DTSContainer dtss)
	{
		// Only dtss goes into the new node, so none of this instance's state carries over.
		return (new ElemKbd(dtss));
	}
}
