/*
 * Represents one member of an enumeration domain tree: each node wraps a concept and keeps its
 * child nodes in insertion order. Children are added by addChild, searched recursively by
 * contains, and released by clear, which detaches the whole subtree.
 */
package com.elbeno.xbrl.om.xenum2;

import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.EmptyIterator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

public class DomainNode implements HasDomainNodes {
	private XMLElementDefinition concept;
	/**
	 * Stays null until the first addChild, so leaf nodes never allocate a list; getChildren,
	 * contains and clear all check for null.
	 */
	private List<DomainNode> children = null;

	public DomainNode(XMLElementDefinition concept) {
		this.concept = concept;
	}

	public void addChild(DomainNode child) {
		if (children == null) {
			children = new LinkedList<DomainNode>();
		}
		children.add(child);
	}

	public XMLElementDefinition getConcept() {
		return concept;
	}

	@Override
	public Iterator<DomainNode> getChildren() {
		if (children == null) {
			return EmptyIterator.newInstance();
		}
		return children.iterator();
	}

	@Override
	public String toString() {
		return concept.toString();
	}

	/**
	 * Depth-first search of the descendants only; this node's own concept is never compared, so
	 * callers must check the root themselves.
	 */
	public boolean contains(QName qname) {
		if (children == null) {
			return false;
		}
		for (DomainNode child : children) {
			if (child.getConcept().getQName().equals(qname)) {
				return true;
			}
			if (child.contains(qname)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Children are cleared before the list is dropped, so references are released throughout the
	 * whole subtree.
	 */
	public void clear() {
		concept = null;
		if (children != null) {
			for (DomainNode child : children) {
				child.clear();
			}
			children.clear();
			children = null;
		}
	}
}
