/*
 * Exclude element of the 2013 inline XBRL namespace, built on BaseIXExclude. The public
 * constructor gives the base the owner document and qnIX, and clone creates a fresh instance bound
 * to another container.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX11Exclude extends BaseIXExclude {
	private static final long serialVersionUID = 4895445605304505433L;

	public final static QName qnIX = new QName("http://www.xbrl.org/2013/inlineXBRL", "exclude", "ix");

	/**
	 * Saxon form of qnIX. Keep it in step with the QName above, minding the different argument
	 * order.
	 */
	public final static StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2013/inlineXBRL", "exclude");

	private IX11Exclude(DTSContainer dtsContainer) {
		super(dtsContainer);
	}
	
	public IX11Exclude(HTMLDocumentImpl owner) {
		super(owner, qnIX);
	}

	/**
	 * Only the container reaches the new object, through the private constructor.
	 */
	@Override
	public IX11Exclude clone(DTSContainer dtsContainer) {
		return new IX11Exclude(dtsContainer);
	}

}
