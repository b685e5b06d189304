/*
 * Numerator element of the 2008 inline XBRL namespace, built on BaseIXNumerator. The public
 * constructor hands the owner document and numeric fact to the base with qnIX, and clone builds a
 * fresh instance from a container alone.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX10Numerator extends BaseIXNumerator {
	private static final long serialVersionUID = -338416404286812719L;

	public final static QName qnIX = new QName("http://www.xbrl.org/2008/inlineXBRL", "numerator", "ix");

	/**
	 * Saxon form of qnIX. The prefix is the first argument here but the last in QName.
	 */
	public final static StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2008/inlineXBRL", "numerator");

	private IX10Numerator(DTSContainer dtsContainer) {
		super(dtsContainer);
	}
	
	public IX10Numerator(HTMLDocumentImpl owner, XBRLFactNumeric xbrlFact) {
		super(owner, qnIX, xbrlFact);
	}

	/**
	 * The fact is not carried over; the new object gets only the container.
	 */
	@Override
	public IX10Numerator clone(DTSContainer dtsContainer) {
		return new IX10Numerator(dtsContainer);
	}

}
