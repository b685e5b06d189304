/*
 * Non-numeric element of the 2008 inline XBRL namespace, built on BaseIXNonNumeric. The public
 * constructor passes the owner document, a non-numeric fact and an image number to the base with
 * qnIX. clone builds a fresh instance from a container alone.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX10NonNumeric extends BaseIXNonNumeric {
	private static final long serialVersionUID = -3442161530114795078L;

	public final static QName qnIX = new QName("http://www.xbrl.org/2008/inlineXBRL", "nonNumeric", "ix");

	/**
	 * Saxon form of qnIX. The prefix comes first here and last in QName, so keep the two in step.
	 */
	public final static StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2008/inlineXBRL", "nonNumeric");

	private IX10NonNumeric(DTSContainer dtsContainer) {
		super(dtsContainer);
	}
	
	public IX10NonNumeric(HTMLDocumentImpl owner, XBRLFactNonNumeric xbrlFact, int imgNo) {
		super(owner, qnIX, xbrlFact, imgNo);
	}

	/**
	 * The fact and image number are not copied; only the container is passed on.
	 */
	@Override
	public IX10NonNumeric clone(DTSContainer dtsContainer) {
		return new IX10NonNumeric(dtsContainer);
	}

}
