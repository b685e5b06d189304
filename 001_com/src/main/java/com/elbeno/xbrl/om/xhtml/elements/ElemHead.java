/*
 * Represents the XHTML head element and builds its default children for a document: a meta, a
 * title and a text/css style, appended in that order. The title and style are also kept in fields
 * so callers reach them through the getters.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemHead extends BaseElem
{
	private static final long serialVersionUID = 8357758862034940150L;
	public static final String LOCAL = "head";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	private ElemStyle	elemStyle;
	private ElemTitle	elemTitle;
	

	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemHead(DTSContainer dtss)
	{
		super(dtss);
	}
	
	public ElemHead(HTMLDocumentImpl document)
	{
		super(document, qn);

		// Title and style are stored before being added, while the meta element is only appended
		// and has no getter.
		elemTitle = new ElemTitle(document);
		elemStyle = new ElemStyle(document, "text/css");

		addElem(new ElemMeta(document));
		addElem(elemTitle);
		addElem(elemStyle);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	public ElemStyle getElemStyle()
	{
		return (elemStyle);
	}

	public ElemTitle getElemTitle()
	{
		return (elemTitle);
	}

	/**
	 * The private constructor sets neither field, so on a clone both getElemStyle and getElemTitle
	 * return null.
	 */
	@Override
	public ElemHead clone(DTSContainer dtss)
	{
		return (new ElemHead(dtss));
	}
}
