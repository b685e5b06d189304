/*
 * A node in a tree of domain members; each node wraps a concept and holds its child nodes. Trees
 * are built by adding children, then searched by QName or walked through the children iterator.
 */
package com.elbeno.xbrl.om.xenum;

import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.EmptyIterator;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;

public class DomainNode implements HasDomainNodes {
	/**
	 * Created on the first addChild. It stays null for leaves, which is why every reader checks
	 * for null.
	 */
	private Vector<DomainNode> children = null;
	private XMLElementDefinition concept;

	public DomainNode(XMLElementDefinition concept) {
		this.concept = concept;
	}

	public void addChild(DomainNode domainNode) {
		if (children == null)
			children = new Vector<DomainNode>();
		children.add(domainNode);
	}

	public XMLElementDefinition getConcept() {
		return concept;
	}

	@Override
	public Iterator<DomainNode> getChildren() {
		return children == null ? EmptyIterator.newInstance() : children.iterator();
	}

	@Override
	public String toString() {
		return concept.toString();
	}

	/**
	 * Searches descendants depth-first and stops at the first match. This node's own concept is
	 * never compared, so callers check it themselves.
	 */
	public boolean contains(QName qNameLocal) {
		if (children == null)
			return false;
		for (DomainNode c : children) {
			if (c.getConcept().getQName().equals(qNameLocal))
				return true;
			if (c.contains(qNameLocal))
				return true;
		}
		return false;
	}

	/**
	 * Recursively releases the subtree, leaving this node with no concept and no children.
	 */
	public void clear() {
		concept = null;
		if (children != null) {
			for (DomainNode dn : children)
				dn.clear();
			children.clear();
			children = null;
		}
	}
}
