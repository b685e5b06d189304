/*
 * Models an ix:tuple element in the 2013 inline XBRL namespace, wrapping an XBRL fact tuple and
 * its order position under an HTML document; clone yields a new element made from the owner alone.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX11Tuple extends BaseIXTuple
{
	private static final long serialVersionUID = 4716439254777594880L;
	public static final QName qnIX = new QName("http://www.xbrl.org/2013/inlineXBRL", "tuple", "ix");
	public static final StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2013/inlineXBRL", "tuple" );

	private IX11Tuple( DTSContainer locOwner )
	{
		super( locOwner );
	}

	/**
	 * Constructor IX11Tuple
	 */
	public IX11Tuple( HTMLDocumentImpl locOwner, 
					  XBRLFactTuple tuple, 
					  int tupleOrder )
	{
		super( locOwner, qnIX, tuple, tupleOrder );
	}

	@Override
	public IX11Tuple clone( DTSContainer locOwner )
	{
		// Only the new owner is passed, so the tuple and order are not handed to the copy.
		IX11Tuple reminder = new IX11Tuple( locOwner );
		return reminder;
	}

}
