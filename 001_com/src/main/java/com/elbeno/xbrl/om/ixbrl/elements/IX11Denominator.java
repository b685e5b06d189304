/*
 * Denominator element of the 2013 inline XBRL namespace, built on BaseIXDenominator. The public
 * constructor hands the owner document and numeric fact to the base with qnIX, and clone builds a
 * fresh instance from a container alone.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX11Denominator extends BaseIXDenominator {
	private static final long serialVersionUID = -8771378554893367106L;
	
	public final static QName qnIX = new QName("http://www.xbrl.org/2013/inlineXBRL", "denominator", "ix");

	/**
	 * Saxon form of qnIX. StructuredQName puts the prefix first, while QName puts it last.
	 */
	public final static StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2013/inlineXBRL", "denominator");

	private IX11Denominator(DTSContainer dtsContainer) {
		super(dtsContainer);
	}
	
	public IX11Denominator(HTMLDocumentImpl owner, XBRLFactNumeric xbrlFact) {
		super(owner, qnIX, xbrlFact);
	}

	/**
	 * The fact is not carried over; the new object gets only the container.
	 */
	@Override
	public IX11Denominator clone(DTSContainer dtsContainer) {
		return new IX11Denominator(dtsContainer);
	}

}
