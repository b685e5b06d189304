/*
 * Represents the XHTML i element. The public constructor attaches it to a document under qn, and
 * clone makes a fresh node for a container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemI extends BaseElem
{
	private static final long serialVersionUID = -1605514210129523738L;
	public static final String LOCAL = "i";
	/**
	 * qn and sqn give one unprefixed XHTML element name for the javax and Saxon APIs.
	 */
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);


	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemI(DTSContainer dtss)
	{
		// Only clone calls this constructor.
		super(dtss);
	}
	
	public ElemI(HTMLDocumentImpl document)
	{
		super(document, qn);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	@Override
	public ElemI clone(DTSContainer dtss)
	{
		// Nothing but dtss is handed to the new element.
		return (new ElemI(dtss));
	}
}
