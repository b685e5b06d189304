/*
 * Represents the XHTML img element. It is created for a document under qn, or as a blank node
 * bound to a container through clone.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemImg extends BaseElem
{
	private static final long serialVersionUID = 5039957350792138751L;
	public static final String LOCAL = "img";
	/**
	 * Both names hold the XHTML namespace and LOCAL with an empty prefix; sqn lists prefix, URI,
	 * local.
	 */
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);


	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemImg(DTSContainer dtss)
	{
		// Used exclusively by clone.
		super(dtss);
	}
	
	public ElemImg(HTMLDocumentImpl document)
	{
		super(document, qn);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	@Override
	public ElemImg clone(DTSContainer dtss)
	{
		// The new instance is built from the container alone, with no attributes or children of
		// this one passed in.
		return (new ElemImg(dtss));
	}
}
