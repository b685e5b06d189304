/*
 * Represents the XHTML dl element. A document-bound node comes from the public constructor, and a
 * container-bound blank node comes from clone.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemDl extends BaseElem
{
	private static final long serialVersionUID = 5609590171782827137L;
	public static final String LOCAL = "dl";
	/**
	 * Both names carry the XHTML namespace and LOCAL. StructuredQName takes prefix, URI and local
	 * name in that order.
	 */
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);


	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemDl(DTSContainer dtss)
	{
		// Serves clone only.
		super(dtss);
	}
	
	public ElemDl(HTMLDocumentImpl document)
	{
		super(document, qn);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	@Override
	public ElemDl clone(DTSContainer dtss)
	{
		// Nothing from this instance is handed to the new node except dtss.
		return (new ElemDl(dtss));
	}
}
