/*
 * Continuation element in the 2013 inline XBRL namespace. Unlike the other classes here, it
 * extends BaseIXElement directly. The public constructor gives the base the owner document and
 * qnIX, and clone builds a fresh instance from a container alone.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX11Continuation extends BaseIXElement {
	private static final long serialVersionUID = 7604969411722177521L;
	
	public final static QName qnIX = new QName("http://www.xbrl.org/2013/inlineXBRL", "continuation", "ix");

	/**
	 * Saxon form of qnIX. Note the prefix, URI, local-name argument order, which differs from
	 * QName.
	 */
	public final static StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2013/inlineXBRL", "continuation");

	private IX11Continuation(DTSContainer dtsContainer) {
		super(dtsContainer);
	}
	
	public IX11Continuation(HTMLDocumentImpl owner) {
		super(owner, qnIX);
	}

	/**
	 * Only the container is passed to the new object.
	 */
	@Override
	public IX11Continuation clone(DTSContainer dtsContainer) {
		return new IX11Continuation(dtsContainer);
	}

}
