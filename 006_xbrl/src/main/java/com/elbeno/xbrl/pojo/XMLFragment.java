package com.elbeno.xbrl.pojo;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/**
 * An XML element: a node with attributes, ordered child elements and the namespaces declared on
 * it (table fragments). The collections are created on first use and are never null.
 */
public class XMLFragment extends XMLNode {

	private static final long serialVersionUID = -4630313410440512226L;

	private Set<XMLAttribute> attributes;

	private Collection<XMLFragment> children;

	private Collection<Namespace> namespaces;

	public Set<XMLAttribute> getAttributes() {
		if (attributes == null) {
			attributes = new LinkedHashSet<XMLAttribute>();
		}
		return attributes;
	}

	@SuppressWarnings("unused")
	private void setAttributes(Set<XMLAttribute> attributes) {
		this.attributes = attributes;
	}

	public boolean addAttribute(XMLAttribute attribute) {
		return getAttributes().add(attribute);
	}

	public Collection<XMLFragment> getChildren() {
		if (children == null) {
			children = new Vector<XMLFragment>();
		}
		return children;
	}

	@SuppressWarnings("unused")
	private void setChildren(Collection<XMLFragment> children) {
		this.children = children;
	}

	public boolean addChildren(XMLFragment child) {
		return getChildren().add(child);
	}

	public Collection<Namespace> getNamespaces() {
		if (namespaces == null) {
			namespaces = new Vector<Namespace>();
		}
		return namespaces;
	}

	public void setNamespaces(Collection<Namespace> namespaces) {
		this.namespaces = namespaces;
	}

}
