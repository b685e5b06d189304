/*
 * Groups the extended links of a linkbase under one tree node and builds their child nodes only
 * when first asked. Every accessor drains whatever is left in the iterator into the el vector
 * before answering, so after the first call the list is complete and later calls just read it. The
 * supplied ancestor vector gets this node added, and each link receives its own clone of it.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class DTSContainerXBRLExtendedLinks extends DefaultMutableTreeNode implements DTSTreeNode {
	Vector<DTSContainerXBRLExtendedLink> el = new Vector<DTSContainerXBRLExtendedLink>();
	private String label;
	private DTSTreeModelI model;
	private Vector<DTSTreeNode> parents;
	private Iterator<Event.EventNode> extendedLinks;

	private static final long serialVersionUID = 4705729977829573279L;
	
	public DTSContainerXBRLExtendedLinks(String label, Iterator<Event.EventNode> extendedLinks, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		this.extendedLinks = extendedLinks;
		// Changes the caller's vector, so this node becomes the last ancestor seen by every child
		// cloned from it.
		parents.add(this);
		this.label = label==null?"Extended Links: ":label;
		this.parents = parents;
		this.model = model;
	}
	
	/**
	 * Consumes the iterator to its end; links cannot be re-read, so el is the only copy once this
	 * has run.
	 */
	private void readExtendedLinks() {
		while (extendedLinks.hasNext()) {
			Event.EventNode link = extendedLinks.next();
			DTSContainerXBRLExtendedLink dSet = new DTSContainerXBRLExtendedLink("[Extended Link 2.2.11]: ", link, (Vector<DTSTreeNode>)parents.clone(), model);
			el.add(dSet);
		}		
	}

	/**
	 * Index bounds are not checked here; elementAt throws for an index outside 0..size-1.
	 */
	public DTSTreeNode getChild(int i) {
		if (this.extendedLinks.hasNext())
			readExtendedLinks();
		
		return el.elementAt(i);
	}

	public int getChildCount() {
		if (this.extendedLinks.hasNext())
			readExtendedLinks();
		
		return el.size();
	}
	
	public int getIndexOfChild(Object child) {
		if (this.extendedLinks.hasNext())
			readExtendedLinks();
		
		return this.el.indexOf(child);
	}

	public boolean isLeaf() {
		if (this.extendedLinks.hasNext())
			readExtendedLinks();
		
		// With no links at all the node is a leaf.
		return (el.size() == 0);
	}
	
	public String toString() {
		if (this.extendedLinks.hasNext())
			readExtendedLinks();
		// The label shows the count, for example "Extended Links: (3)" for three links, which is
		// why the links are read here too.
		return label+"("+el.size()+")";
	}

	public Icon selectIcon(boolean selected, boolean expanded) {
		return null;
	}

}
