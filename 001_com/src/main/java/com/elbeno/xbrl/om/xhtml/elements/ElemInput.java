/*
 * Represents the XHTML input element. The public constructor ties it to a document by qn, and
 * clone returns a new node attached to a supplied container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemInput extends BaseElem
{
	private static final long serialVersionUID = 755558565131192909L;
	public static final String LOCAL = "input";
	/**
	 * The QName and StructuredQName describe the same unprefixed element in the XHTML namespace.
	 */
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);


	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemInput(DTSContainer dtss)
	{
		// Reached only from clone.
		super(dtss);
	}
	
	public ElemInput(HTMLDocumentImpl document)
	{
		super(document, qn);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	@Override
	public ElemInput clone(DTSContainer dtss)
	{
		// Only dtss flows into the copy; nothing is taken from this instance.
		return (new ElemInput(dtss));
	}
}
