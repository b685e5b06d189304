/*
 * Non-numeric element of the 2013 inline XBRL namespace, built on BaseIXNonNumeric. The public
 * constructor passes the owner document, a non-numeric fact and an image number to the base with
 * qnIX, and clone builds a fresh instance from a container alone.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX11NonNumeric extends BaseIXNonNumeric {
	private static final long serialVersionUID = 3822880539642572704L;
	
	public final static QName qnIX = new QName("http://www.xbrl.org/2013/inlineXBRL", "nonNumeric", "ix");

	/**
	 * Saxon form of qnIX. The prefix comes first here and last in QName, so keep the two in step.
	 */
	public final static StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2013/inlineXBRL", "nonNumeric");

	private IX11NonNumeric(DTSContainer dtsContainer) {
		super(dtsContainer);
	}
	
	public IX11NonNumeric(HTMLDocumentImpl owner, XBRLFactNonNumeric xbrlFact, int imgNo) {
		super(owner, qnIX, xbrlFact, imgNo);
	}

	/**
	 * The fact and image number are not copied; only the container is passed on.
	 */
	@Override
	public IX11NonNumeric clone(DTSContainer dtsContainer) {
		return new IX11NonNumeric(dtsContainer);
	}

}
