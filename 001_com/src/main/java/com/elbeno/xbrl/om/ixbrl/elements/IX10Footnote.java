/*
 * IX 1.0 footnote element fixed to the 2008 inline namespace; the public constructor builds one
 * for a document, and a private one serves clone.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * The IX-1.0 ix:footnote element; it carries its id in the footnoteID attribute.
 * */
public class IX10Footnote extends BaseIXFootnote
{
	private static final long	serialVersionUID	= 1724871357211148701L;

    public static final QName qnIX  = new QName("http://www.xbrl.org/2008/inlineXBRL","footnote","ix");
    public static final StructuredQName sqnIX = new StructuredQName("ix","http://www.xbrl.org/2008/inlineXBRL","footnote");

    private IX10Footnote(DTSContainer dtsContainer)
    {
    	super(dtsContainer);
    }

    public IX10Footnote(HTMLDocumentImpl doc, String lang, String footnoteID)
    {
    	super(doc,qnIX,lang,footnoteID);
    	// The id goes to the base constructor and is also written as the footnoteID attribute, so
    	// it appears on the element itself.
    	addAttribute(IX10Attributes.qnIXFootnoteID, footnoteID);
    }
    
    @Override
    public IX10Footnote clone(DTSContainer dtsContainer)
    {
    	// The clone is built from the container alone; lang and footnoteID are not passed on.
    	return new IX10Footnote(dtsContainer);
    }
}
