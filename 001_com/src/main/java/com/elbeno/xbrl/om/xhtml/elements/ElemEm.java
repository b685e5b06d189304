/*
 * Represents the XHTML em element. It is created for a document under qn, or as a blank node for a
 * container through clone.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemEm extends BaseElem
{
	private static final long serialVersionUID = 5609590171782827137L;
	public static final String LOCAL = "em";
	/**
	 * qn serves QName-based code and sqn serves Saxon; both hold the XHTML namespace, LOCAL and an
	 * empty prefix.
	 */
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);


	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemEm(DTSContainer dtss)
	{
		// Called by clone alone.
		super(dtss);
	}
	
	public ElemEm(HTMLDocumentImpl document)
	{
		super(document, qn);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	@Override
	public ElemEm clone(DTSContainer dtss)
	{
		// Only the container is passed, so no data from this instance carries over.
		return (new ElemEm(dtss));
	}
}
