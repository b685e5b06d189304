/*
 * IX 1.0 exclude element: it fixes the element name in the 2008 namespace, and because its only
 * constructor is private it can be created only through clone.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX10Exclude extends BaseIXExclude
{
	private static final long	serialVersionUID	= -7351017849736559320L;

    public static final QName qnIX  = new QName("http://www.xbrl.org/2008/inlineXBRL","exclude","ix");
    public static final StructuredQName sqnIX = new StructuredQName("ix","http://www.xbrl.org/2008/inlineXBRL","exclude");

    private IX10Exclude(DTSContainer dtsContainer)
	{
		super(dtsContainer);
	}

    /**
     * Returns a new empty instance bound to the given container; nothing is copied from this one.
     */
    @Override
    public IX10Exclude clone(DTSContainer dtsContainer)
    {
    	return new IX10Exclude(dtsContainer);
    }
}
