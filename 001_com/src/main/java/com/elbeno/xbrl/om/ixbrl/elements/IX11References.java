/*
 * References element of the 2013 inline XBRL namespace, built on BaseIXReferences. The public
 * constructor gives the base the owner document and qnIX, and clone creates a fresh instance bound
 * to another container.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX11References extends BaseIXReferences {
	private static final long serialVersionUID = 2862216417607313830L;
	
	public final static QName qnIX = new QName("http://www.xbrl.org/2013/inlineXBRL", "references", "ix");

	/**
	 * Saxon form of qnIX. StructuredQName orders its arguments prefix, URI, local name, unlike
	 * QName.
	 */
	public final static StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2013/inlineXBRL", "references");

	private IX11References(DTSContainer dtsContainer) {
		super(dtsContainer);
	}
	
	public IX11References(HTMLDocumentImpl owner) {
		super(owner, qnIX);
	}

	/**
	 * Only the container reaches the new object, through the private constructor.
	 */
	@Override
	public IX11References clone(DTSContainer dtsContainer) {
		return new IX11References(dtsContainer);
	}

}
