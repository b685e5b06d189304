/*
 * Base for inline XBRL elements. It keeps two lists of relationships: those where the element is
 * the source and those where it is the target. The add methods fill them, and clear empties both
 * before the parent's clear runs.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;
import com.elbeno.xbrl.om.xhtml.elements.BaseElem;

import java.util.LinkedList;

import javax.xml.namespace.QName;

public abstract class BaseIXElement extends BaseElem {
	private static final long serialVersionUID = 4431865775342481165L;

	/**
	 * BaseIXFact.addRelationships walks this list and relationshipsTo to build footnote arcs, or
	 * to pass relationships on to other inline elements.
	 */
	protected LinkedList<BaseIXRelationship> relationshipsFrom = new LinkedList<BaseIXRelationship>();
	protected LinkedList<BaseIXRelationship> relationshipsTo = new LinkedList<BaseIXRelationship>();

	protected BaseIXElement(DTSContainer container) {
		super(container);
	}

	protected BaseIXElement(HTMLDocumentImpl impl, QName nodeName) {
		super(impl, nodeName);
	}

	public void addFromIXRelationship(BaseIXRelationship relationship) {
		relationshipsFrom.add(relationship);

	}

	public void addToIXRelationship(BaseIXRelationship relationship) {
		relationshipsTo.add(relationship);
	}

	@Override
	public void clear() throws Throwable {
		relationshipsFrom.clear();
		relationshipsTo.clear();
		super.clear();
	}

}
