/*
 * Builds a tree node for one schema import with three fixed children: the importing taxonomy, the
 * imported taxonomy and the import element's attributes. Both taxonomies are built as full new
 * taxonomy nodes. Each child gets its own clone of the ancestor vector.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.om.taxonomy.XBRLImport;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

import java.util.Vector;

public class DTSContainerXBRLImport extends DTSContainerXMLDocument {

	private static final long serialVersionUID = -5608669103717117002L;

	private DTSContainerXBRLTaxonomy parent;
	private DTSContainerXBRLTaxonomy content;
	private DTSContainerAttributes attributes;

	public DTSContainerXBRLImport(String label, Event.EventNode imp, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		// A null label falls back to the default prefix; the import's namespace attribute is
		// appended to it below.
		super(label==null?"[Import 2.2.4]: ":label, imp, false, parents, model);
		XBRLImport xbrlImport = (XBRLImport)((Event.EventNodeXMLFragment)imp).getFragment();		
		// Reads the namespace attribute of the import element through XPath, so the label ends
		// with the imported namespace.
		this.label += xbrlImport.getXPath().evaluateString("@namespace");
		// The declaring taxonomy is cast from the parent document, so an import is assumed to sit
		// inside a taxonomy.
		this.parent = new DTSContainerXBRLTaxonomy("[Parent 2.2.4.1]: ", (XBRLTaxonomy)xbrlImport.getParentDocument(), (Vector<DTSTreeNode>)parents.clone(), model);				

		// XXX not using pointers
		this.content = new DTSContainerXBRLTaxonomy("[Content 2.2.4.2]: ", xbrlImport.getContent(), (Vector<DTSTreeNode>)parents.clone(), model);
		this.attributes = new DTSContainerAttributes("[Attributes 2.2.4.3]: ", imp.getAttributes(), (Vector<DTSTreeNode>)parents.clone(), model);
	}

	/**
	 * Same post-decrement pattern as the other containers: 0 is parent, 1 is content, 2 is
	 * attributes, and anything else is null.
	 */
	public DTSTreeNode getChild(int index) {
		if (index--==0)
			return parent;
		if (index--==0)
			return content;
		if (index--==0)
			return attributes;
		return null;
	}

	public int getChildCount() {
		return 3;
	}
	
	@Override
	public int getIndexOfChild(Object child) {
		if (child == this.parent)
			return 0;
		if (child == this.content)
			return 1;
		if (child == this.attributes)
			return 2;
		return -1;
	}
	
	@Override
	public boolean isLeaf() {
		return false;
	}
}
