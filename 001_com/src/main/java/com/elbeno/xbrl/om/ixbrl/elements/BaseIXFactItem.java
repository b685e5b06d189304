/*
 * Adds context handling for item facts. The writing constructor puts the fact's context id in
 * ix:contextRef, and setContext copies it back into the fact's contextRef attribute when reading.
 * setIXFormat binds the format's prefix before writing the QName-valued ix:format attribute, so
 * subclasses can set the format after construction.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.value.QNameValue;

/**
 * Base class for (fractionItem|nonFraction|nonNumeric).
 * 
 */
public abstract class BaseIXFactItem extends BaseIXFact {
	private static final long serialVersionUID = -5760191141920042251L;

	public BaseIXFactItem(DTSContainer container) {
		super(container);
	}

	protected BaseIXFactItem(HTMLDocumentImpl ownerDocument, QName nodeName, XBRLFactItem fact, int id) {
		super(ownerDocument, nodeName, fact, id);
		setIXContext(fact);
	}

	protected void setContext(XBRLFactItem fact) {
		String context = getAttributeValue(IX10Attributes.qnIXContextRef);
		// Trimming strips surrounding whitespace from the reference, so " c1 " becomes "c1".
		fact.addAttribute(XBRLFactItem.contextRef, context.trim());
	}

	private void setIXContext(XBRLFactItem fact) {
		String id = fact.getContext().getId();
		setAttribute(IX10Attributes.qnIXContextRef, id);
	}

	protected void setIXFormat(QName format) {
		addNamespace(new NamespaceBinding(format.getPrefix(), format.getNamespaceURI()));
		setAttribute(IX10Attributes.qnIXFormat, new QNameValue(format.getPrefix(), format.getNamespaceURI(), format.getLocalPart()));
	}

}
