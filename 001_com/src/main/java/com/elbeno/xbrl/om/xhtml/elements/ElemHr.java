package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * XHTML hr element; qn and sqn are one unprefixed name in two APIs.
 */
public class ElemHr extends BaseElem
{
	private static final long serialVersionUID = -4711389473363639341L;
	public static final String LOCAL = "hr";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemHr(DTSContainer dtss)
	{
		super(dtss);
	}
	
	public ElemHr(HTMLDocumentImpl document)
	{
		super(document, qn);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	@Override
	public ElemHr clone(DTSContainer dtss)
	{
		// Empty hr for dtss; attributes and children of this element are not carried over.
		return (new ElemHr(dtss));
	}
}
