/*
 * Represents the XHTML form element. It is built either for a document, where it is named by qn,
 * or as a blank node for a container via clone.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemForm extends BaseElem
{
	private static final long serialVersionUID = -9164575778421149805L;
	public static final String LOCAL = "form";
	/**
	 * qn and sqn describe one element name for two APIs, each with the XHTML namespace and no
	 * prefix.
	 */
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);


	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemForm(DTSContainer dtss)
	{
		// Only clone uses this path.
		super(dtss);
	}
	
	public ElemForm(HTMLDocumentImpl document)
	{
		super(document, qn);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	@Override
	public ElemForm clone(DTSContainer dtss)
	{
		// The copy is built from dtss alone; this instance's state is not passed in.
		return (new ElemForm(dtss));
	}
}
