/*
 * Non-fraction numeric element of the 2008 inline XBRL namespace, built on BaseIXNonFraction. The
 * public constructor forwards the fact, image number, asInt flag, sign and prefixed name to the
 * base together with qnIX. clone goes through the private constructor, which takes only a
 * container.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX10NonFraction extends BaseIXNonFraction {
	private static final long serialVersionUID = -1119338498250601621L;

	public final static QName qnIX = new QName("http://www.xbrl.org/2008/inlineXBRL", "nonFraction", "ix");

	/**
	 * Saxon form of qnIX. Its arguments run prefix, URI, local name, whereas QName's run URI,
	 * local name, prefix.
	 */
	public final static StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2008/inlineXBRL", "nonFraction");

	private IX10NonFraction(DTSContainer dtsContainer) {
		super(dtsContainer);
	}
	
	public IX10NonFraction(HTMLDocumentImpl owner, XBRLFactNumeric xbrlFact, int imgNo, boolean asInt, int sign, QName prefixedName) {
		super(owner, qnIX, xbrlFact, imgNo, asInt, sign, prefixedName);
	}

	/**
	 * The result carries only the container, not this element's fact or flags.
	 */
	@Override
	public IX10NonFraction clone(DTSContainer dtsContainer) {
		return new IX10NonFraction(dtsContainer);
	}

}
