/*
 * Footnote element of the 2013 inline XBRL namespace, built on BaseIXFootnote. The public
 * constructor passes the role and id to the base, then also sets the id as the element's id
 * attribute. clone builds a fresh instance from a container alone.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class IX11Footnote extends BaseIXFootnote {
	private static final long serialVersionUID = 7555825706794984071L;
	
	public final static QName qnIX = new QName("http://www.xbrl.org/2013/inlineXBRL", "footnote", "ix");

	public final static StructuredQName sqnIX = new StructuredQName("ix", "http://www.xbrl.org/2013/inlineXBRL", "footnote");
	
	private IX11Footnote(DTSContainer dtsContainer) {
		super(dtsContainer);
	}
	
	/**
	 * setAttributeId runs only after the base constructor has finished, so the attribute and the
	 * footnote id passed to the base use the same string.
	 */
	public IX11Footnote(HTMLDocumentImpl owner, String footnoteRole, String footnoteId) {
		super(owner, qnIX, footnoteRole, footnoteId);
		this.setAttributeId(footnoteId);
	}

	/**
	 * The role and id are not copied into the result.
	 */
	@Override
	public IX11Footnote clone(DTSContainer dtsContainer) {
		return new IX11Footnote(dtsContainer);
	}

}
