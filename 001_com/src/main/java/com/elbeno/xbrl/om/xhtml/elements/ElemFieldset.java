/*
 * Represents the XHTML fieldset element. The public constructor binds it to a document with qn,
 * and clone produces a new node attached to a supplied container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemFieldset extends BaseElem
{
	private static final long serialVersionUID = 5609590171782827137L;
	public static final String LOCAL = "fieldset";
	/**
	 * Both names join the XHTML namespace to LOCAL without a prefix; sqn lists its arguments as
	 * prefix, URI, local.
	 */
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);


	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemFieldset(DTSContainer dtss)
	{
		// Private so that only clone builds container-only nodes.
		super(dtss);
	}
	
	public ElemFieldset(HTMLDocumentImpl document)
	{
		super(document, qn);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	@Override
	public ElemFieldset clone(DTSContainer dtss)
	{
		// The new node sees dtss and nothing else from this element.
		return (new ElemFieldset(dtss));
	}
}
