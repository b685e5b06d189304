/*
 * Models an ix:resources element in the 2013 inline XBRL namespace; the public constructor
 * attaches it to an HTML document under that name, while clone builds a bare element through the
 * owner-only constructor.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX11Resources extends BaseIXResources 
{
	private static final long serialVersionUID = 1752923536805452813L;
	public static final QName qnIX = new QName("http://www.xbrl.org/2013/inlineXBRL", "resources", "ix");
	public static final StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2013/inlineXBRL", "resources" );

	private IX11Resources( DTSContainer locOwner )
	{
		super( locOwner );
	}

	public IX11Resources( HTMLDocumentImpl locOwner )
	{
		super( locOwner, qnIX );
	}
	
	/**
	 * 
	 * Creates a new empty element of this type.
	 * 
	 * @param locOwner        Owner of the clone
	 * 
	 * @return Cloned element.
	 */
	@Override
	public IX11Resources clone( DTSContainer locOwner )
	{
		// The copy is made from the new owner alone; nothing is read from this element.
		return new IX11Resources( locOwner );
	}
}
