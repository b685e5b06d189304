/*
 * Hidden element of the 2008 inline XBRL namespace, built on BaseIXHidden. The public constructor
 * gives the base the owner document and qnIX, and clone creates a fresh instance bound to another
 * container.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX10Hidden extends BaseIXHidden {
	private static final long serialVersionUID = -5146092586343564887L;

	public final static QName qnIX = new QName("http://www.xbrl.org/2008/inlineXBRL", "hidden", "ix");

	/**
	 * Saxon form of qnIX. Note the prefix, URI, local-name argument order, which differs from
	 * QName.
	 */
	public final static StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2008/inlineXBRL", "hidden");

	private IX10Hidden(DTSContainer dtsContainer) {
		super(dtsContainer);
	}
	
	public IX10Hidden(HTMLDocumentImpl owner) {
		super(owner, qnIX);
	}

	/**
	 * Only the container reaches the new object, through the private constructor.
	 */
	@Override
	public IX10Hidden clone(DTSContainer dtsContainer) {
		return new IX10Hidden(dtsContainer);
	}

}
