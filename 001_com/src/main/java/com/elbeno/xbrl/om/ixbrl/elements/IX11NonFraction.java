/*
 * Non-fraction numeric element of the 2013 inline XBRL namespace, built on BaseIXNonFraction. It
 * offers two public constructors: a full one with asInt, sign and prefixed name, and a short one
 * with just the fact and image number. Each forwards to the matching base constructor with qnIX.
 * clone builds a fresh instance from a container alone.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX11NonFraction extends BaseIXNonFraction {
	private static final long serialVersionUID = 7581276537653833628L;

	public final static QName qnIX = new QName("http://www.xbrl.org/2013/inlineXBRL", "nonFraction", "ix");

	public final static StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2013/inlineXBRL", "nonFraction");

	private IX11NonFraction(DTSContainer dtsContainer) {
		super(dtsContainer);
	}
	
	/**
	 * Full form. Every argument goes unchanged to the base constructor of the same shape.
	 */
	public IX11NonFraction(HTMLDocumentImpl owner, XBRLFactNumeric xbrlFact, int imgNo, boolean asInt, int sign, QName prefixedName) {
		super(owner, qnIX, xbrlFact, imgNo, asInt, sign, prefixedName);
	}

	/**
	 * Short form. It calls the base constructor that has no asInt, sign or prefixedName, so
	 * BaseIXNonFraction decides those values.
	 */
	public IX11NonFraction(HTMLDocumentImpl owner, XBRLFactNumeric xbrlFact, int imgNo) {
		super(owner, qnIX, xbrlFact, imgNo);
	}

	/**
	 * The result carries only the container, not the fact or flags.
	 */
	@Override
	public IX11NonFraction clone(DTSContainer dtsContainer) {
		return new IX11NonFraction(dtsContainer);
	}

}
