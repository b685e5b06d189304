/*
 * Represents the XHTML dt element. The public constructor ties it to a document by qn, and clone
 * yields a fresh node for a given container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemDt extends BaseElem
{
	private static final long serialVersionUID = 5609590171782827137L;
	public static final String LOCAL = "dt";
	/**
	 * The same element name is expressed twice: as a javax QName and as a Saxon StructuredQName,
	 * both unprefixed.
	 */
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);


	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemDt(DTSContainer dtss)
	{
		// Only clone calls this constructor.
		super(dtss);
	}
	
	public ElemDt(HTMLDocumentImpl document)
	{
		super(document, qn);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	@Override
	public ElemDt clone(DTSContainer dtss)
	{
		// The result shares the type but receives nothing from this node beyond dtss.
		return (new ElemDt(dtss));
	}
}
