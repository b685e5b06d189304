/*
 * Represents a fraction element in the 2008 inline XBRL namespace on top of BaseIXFraction, adding
 * only its names and a clone hook. The public constructor passes the owner document, numeric fact,
 * image number and asInt flag to the base class, with qnIX as the element name.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX10Fraction extends BaseIXFraction {
	private static final long serialVersionUID = 850727681514894520L;

	public final static QName qnIX = new QName("http://www.xbrl.org/2008/inlineXBRL", "fraction", "ix");

	/**
	 * Same name as qnIX in Saxon form. StructuredQName takes prefix, URI, local name, while QName
	 * takes URI, local name, prefix, so any edit must keep both in step.
	 */
	public final static StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2008/inlineXBRL", "fraction");

	private IX10Fraction(DTSContainer dtsContainer) {
		super(dtsContainer);
	}
	
	public IX10Fraction(HTMLDocumentImpl owner, XBRLFactNumeric xbrlFact, int imgNo, boolean asInt) {
		super(owner, qnIX, xbrlFact, imgNo, asInt);
	}

	/**
	 * Builds a new instance bound to the given container through the private constructor. None of
	 * this element's state is passed along.
	 */
	@Override
	public IX10Fraction clone(DTSContainer dtsContainer) {
		return new IX10Fraction(dtsContainer);
	}

}
