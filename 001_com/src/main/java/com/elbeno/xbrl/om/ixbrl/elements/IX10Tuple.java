/*
 * Tuple element of the 2008 inline XBRL namespace, built on BaseIXTuple. The public constructor
 * passes the owner document, a tuple fact and an image number to the base with qnIX, and clone
 * builds a fresh instance from a container alone.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX10Tuple extends BaseIXTuple {
	private static final long serialVersionUID = -6266701200481820396L;

	public final static QName qnIX = new QName("http://www.xbrl.org/2008/inlineXBRL", "tuple", "ix");

	/**
	 * Saxon form of qnIX. The prefix comes first here but last in QName.
	 */
	public final static StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2008/inlineXBRL", "tuple");

	private IX10Tuple(DTSContainer dtsContainer) {
		super(dtsContainer);
	}
	
	public IX10Tuple(HTMLDocumentImpl owner, XBRLFactTuple xbrlFact, int imgNo) {
		super(owner, qnIX, xbrlFact, imgNo);
	}

	/**
	 * The tuple fact and image number are not copied into the result.
	 */
	@Override
	public IX10Tuple clone(DTSContainer dtsContainer) {
		return new IX10Tuple(dtsContainer);
	}

}
