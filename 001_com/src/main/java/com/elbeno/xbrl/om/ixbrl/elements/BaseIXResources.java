package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

/**
 * The abstract base class representing a generic element that lives within the resources construct of a document.
 * 
 * */
public abstract class BaseIXResources extends BaseIXElement
{
	private static final long	serialVersionUID	= 8066301650867702738L;

	public BaseIXResources(DTSContainer dtsContainer)
	{
		super(dtsContainer);
	}

	/**
	 * Each subclass passes the element's qualified name. This class adds no attributes or content
	 * of its own.
	 */
	protected BaseIXResources(HTMLDocumentImpl doc, QName name)
	{
		super(doc, name);
	}

}
