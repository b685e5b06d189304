/*
 * Abstract base for a references element; like the other BaseIXElement subclasses here, it
 * supplies only a container constructor and a document-and-name constructor.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

/**
 * The abstract base class representing a generic references element
 * 
 * */
public abstract class BaseIXReferences extends BaseIXElement
{
	private static final long	serialVersionUID	= -3974473539531118130L;

	public BaseIXReferences(DTSContainer dtsContainer)
	{
		super(dtsContainer);
	}

	protected BaseIXReferences(HTMLDocumentImpl doc, QName name)
	{
		super(doc, name);
	}

}
