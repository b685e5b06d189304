/*
 * Fraction element of the 2013 inline XBRL namespace, built on BaseIXFraction. The public
 * constructor passes the owner document, numeric fact, image number and asInt flag to the base
 * with qnIX, and clone builds a fresh instance from a container alone.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX11Fraction extends BaseIXFraction {
	private static final long serialVersionUID = -6463757396826203933L;

	public final static QName qnIX = new QName("http://www.xbrl.org/2013/inlineXBRL", "fraction", "ix");

	/**
	 * Saxon form of qnIX. StructuredQName takes prefix, URI, local name, while QName takes URI,
	 * local name, prefix.
	 */
	public final static StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2013/inlineXBRL", "fraction");

	private IX11Fraction(DTSContainer dtsContainer) {
		super(dtsContainer);
	}
	
	public IX11Fraction(HTMLDocumentImpl owner, XBRLFactNumeric xbrlFact, int imgNo, boolean asInt) {
		super(owner, qnIX, xbrlFact, imgNo, asInt);
	}

	/**
	 * The fact and flags stay behind; the new object gets only the container.
	 */
	@Override
	public IX11Fraction clone(DTSContainer dtsContainer) {
		return new IX11Fraction(dtsContainer);
	}

}
