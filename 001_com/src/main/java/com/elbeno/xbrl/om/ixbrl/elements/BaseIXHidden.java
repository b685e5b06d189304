package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;
import com.elbeno.xbrl.om.xhtml.elements.BaseElem;

import javax.xml.namespace.QName;

/**
 * Class representing the base hidden constructs from which we derive IX-1.0 and IX-1.1
 * 
 * */
public abstract class BaseIXHidden extends BaseIXElement
{
	private static final long	serialVersionUID	= -8027172523709872075L;

	public BaseIXHidden(DTSContainer dtsContainer)
	{
		super(dtsContainer);
	}

	public BaseIXHidden(HTMLDocumentImpl doc, QName name)
	{
		super(doc, name);
	}
	
	/**
	 * This overload only accepts IXHiddenContent types. The cast throws ClassCastException if the
	 * object is not also a BaseElem.
	 */
	public void addElem(IXHiddenContent e)
	{
		addElem((BaseElem)e);
	}
}
