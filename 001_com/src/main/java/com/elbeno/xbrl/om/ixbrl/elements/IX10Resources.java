/*
 * Resources element of the 2008 inline XBRL namespace, built on BaseIXResources. The public
 * constructor gives the base the owner document and qnIX, and clone creates a fresh instance bound
 * to another container.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX10Resources extends BaseIXResources {
	private static final long serialVersionUID = 3987903366050121233L;
	
	public final static QName qnIX = new QName("http://www.xbrl.org/2008/inlineXBRL", "resources", "ix");

	/**
	 * Saxon form of qnIX. StructuredQName orders its arguments prefix, URI, local name, unlike
	 * QName.
	 */
	public final static StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2008/inlineXBRL", "resources");

	private IX10Resources(DTSContainer dtsContainer) {
		super(dtsContainer);
	}
	
	public IX10Resources(HTMLDocumentImpl owner) {
		super(owner, qnIX);
	}

	/**
	 * Only the container reaches the new object, through the private constructor.
	 */
	@Override
	public IX10Resources clone(DTSContainer dtsContainer) {
		return new IX10Resources(dtsContainer);
	}

}
