/*
 * Binds the denominator element to the IX 1.0 namespace, giving its name both as a javax QName and
 * as a Saxon StructuredQName.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * The IX-1.0 ix:denominator element of a fraction.
 * 
 * */
public class IX10Denominator extends BaseIXDenominator
{
	private static final long	serialVersionUID	= 2290378836589878224L;

    public static final QName qnIX  = new QName("http://www.xbrl.org/2008/inlineXBRL","denominator","ix");
    public static final StructuredQName sqnIX = new StructuredQName("ix","http://www.xbrl.org/2008/inlineXBRL","denominator");

    /**
     * Private, so only clone uses it, to make an empty instance for another container with no
     * fact.
     */
    private IX10Denominator(DTSContainer dtsContainer)
	{
		super(dtsContainer);
	}

    /**
     * BaseIXFraction uses this when its own element is in the 2008 inline namespace, passing the
     * fact to the base class with this element's name.
     */
    public IX10Denominator(HTMLDocumentImpl doc, XBRLFactNumeric fact)
    {
    	super(doc,qnIX,fact);
    }
    
    @Override
    public IX10Denominator clone(DTSContainer dtsContainer)
    {
    	return new IX10Denominator(dtsContainer);
    }
}
