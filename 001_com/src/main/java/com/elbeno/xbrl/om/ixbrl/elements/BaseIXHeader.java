/*
 * Abstract base for a header element; it adds nothing to BaseIXElement beyond a container
 * constructor and a constructor taking a document and element name.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

/**
 * The abstract base class representing a generic header element
 * 
 * */
public abstract class BaseIXHeader extends BaseIXElement
{
	private static final long	serialVersionUID	= 1498106095190790520L;

	public BaseIXHeader(DTSContainer dtsContainer)
	{
		super(dtsContainer);
	}

	protected BaseIXHeader(HTMLDocumentImpl doc, QName name)
	{
		super(doc, name);
	}
}
