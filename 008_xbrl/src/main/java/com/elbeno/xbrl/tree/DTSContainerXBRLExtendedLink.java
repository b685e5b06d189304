/*
 * Builds a tree node for one XBRL extended link and shows it as six fixed children: its parent
 * document, its type, its role, its documentation, its relationships and its raw attributes. All
 * six are built once in the constructor. Each child gets its own clone of the ancestor vector, so
 * siblings never share or extend one another's path. getChild, getIndexOfChild and getChildCount
 * must use the same slot order. Where the parent taxonomy or linkbase is already registered in the
 * model, a pointer node is used instead of a full subtree.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.comparator.OrderedFragmentsList;
import com.elbeno.xbrl.comparator.XMLFragmentIterator;
import com.elbeno.xbrl.om.exLinks.XBRLDocumentation;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class DTSContainerXBRLExtendedLink extends DTSContainerXMLDocument {

	private static final long serialVersionUID = 6236951028385581056L;

	private DTSContainerXMLDocument parent;
	private DTSContainerQName type;
	private DTSContainerXBRLRoleType role;
	private DTSContainerDocumentations documentations;
	private DTSContainerXBRLRelationships relationships;
	private DTSContainerAttributes attributes;

	public DTSContainerXBRLExtendedLink(String label, Event.EventNode node, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		super(label, node, false, parents, model);
		
		// The event node must be an EventNodeXMLFragment that wraps an XBRLExtendedLink; any other
		// node makes this cast throw.
		XBRLExtendedLink xbrlLink = (XBRLExtendedLink)((Event.EventNodeXMLFragment)node).getFragment();
				
		// A null label falls back to the default prefix, and the link's role-and-arcrole URI is
		// always appended to it.
		this.label = (label==null?"[Extended link 2.2.12]: ":label)+xbrlLink.getRoleType().getRoleAndArcroleURI();

		// Going through Object lets this instanceof test and cast compile even though the compiler
		// rejects a direct check between the two declared types.
		if ((Object)xbrlLink.getParentDocument() instanceof XBRLInstance)
			this.parent = new DTSContainerXBRLInstance("[Parent 2.2.12.1]: ", (XBRLInstance)(Object)xbrlLink.getParentDocument(), (Vector<DTSTreeNode>)parents.clone(), model);
		else if (xbrlLink.getParentDocument() instanceof XBRLTaxonomy) {
			// If the model has already registered the parent XBRL fragment, only a pointer node is
			// made, so the full subtree is not built again; linkbases below follow the same rule,
			// and any other document type gets a plain document node.
			if (model.isRegistered(new Event.EventNodeXMLFragment(xbrlLink.getParentXBRL())))
				this.parent = new DTSContainerXBRLTaxonomyPointer("[Parent 2.2.12.1]: ", (XBRLTaxonomy)xbrlLink.getParentDocument(), (Vector<DTSTreeNode>)parents.clone(), model);
			else
				this.parent = new DTSContainerXBRLTaxonomy("[Parent 2.2.12.1]: ", (XBRLTaxonomy)xbrlLink.getParentDocument(), (Vector<DTSTreeNode>)parents.clone(), model);
		}
		else if (xbrlLink.getParentDocument() instanceof XBRLLinkbase) {
			if (model.isRegistered(new Event.EventNodeXMLFragment(xbrlLink.getParentXBRL())))
				this.parent = new DTSContainerXBRLLinkbasePointer("[Parent 2.2.12.1]: ", (XBRLLinkbase)xbrlLink.getParentDocument(), (Vector<DTSTreeNode>)parents.clone(), model);				
			else
				this.parent = new DTSContainerXBRLLinkbase("[Parent 2.2.12.1]: ", (XBRLLinkbase)xbrlLink.getParentDocument(), (Vector<DTSTreeNode>)parents.clone(), model);
		}
		else
			this.parent = new DTSContainerXBRLDocument("[Parent 2.2.12.1]: ", xbrlLink.getParentDocument(), (Vector<DTSTreeNode>)parents.clone(), model);
		this.type = new DTSContainerQName("[Type 2.2.12.2]: ", xbrlLink.getLinkbaseType());
		this.role = new DTSContainerXBRLRoleType("[Role 2.2.12.3]: ", new Event.EventNodeXMLFragment(xbrlLink.getRoleType()), (Vector<DTSTreeNode>)parents.clone(), model);
		// Documentation fragments pass through a HashSet, so entries that are equal as event nodes
		// appear once and their order is not kept.
		Iterator iter = xbrlLink.getDocumentation();
		HashSet dSet = new HashSet();
		while (iter.hasNext()) {
			XBRLDocumentation doc = (XBRLDocumentation)iter.next();
			dSet.add(new Event.EventNodeXMLFragment(doc));
		}
		Iterator sdSet = dSet.iterator();
		this.documentations = new DTSContainerDocumentations("[Documentation 2.2.12.4]: ", sdSet, (Vector<DTSTreeNode>)parents.clone(), model);
		// Relationships are not collected into a set: they are wrapped in an OrderedFragmentsList
		// (second argument null) and read through an XMLFragmentIterator.
		XMLFragmentIterator rIter = new XMLFragmentIterator(new OrderedFragmentsList(xbrlLink.getRelationships(), null));
		this.relationships = new DTSContainerXBRLRelationships("[Relationships 2.2.12.5]: ", rIter, (Vector<DTSTreeNode>)parents.clone(), model);
		this.attributes = new DTSContainerAttributes("[Attributes 2.2.12.6]: ", node.getAttributes(), (Vector<DTSTreeNode>)parents.clone(), model);
	}

	public String toString() {
		return label;
	}

	/**
	 * Each test compares the current value and then decrements it, so index 0 gives parent and
	 * index 5 gives attributes; for 2 the tests see 2, 1, 0 and return role, and anything from 6
	 * up returns null.
	 */
	public DTSTreeNode getChild(int index) {
		if (index--==0)
			return parent;
		if (index--==0)
			return type;
		if (index--==0)
			return role;
		if (index--==0)
			return documentations;
		if (index--==0)
			return relationships;
		if (index--==0)
			return attributes;
		return null;
	}

	/**
	 * Must match the number of slots in getChild.
	 */
	public int getChildCount() {
		return 6;
	}

	@Override
	public int getIndexOfChild(Object child) {
		// Identity comparison, so only these exact child objects are found; anything else gives
		// -1.
		if (child == this.parent)
			return 0;
		if (child == this.type)
			return 1;
		if (child == this.role)
			return 2;
		if (child == this.documentations)
			return 3;
		if (child == this.relationships)
			return 4;
		if (child == this.attributes)
			return 5;
		return -1;
	}

	public boolean isLeaf() {
		return false;
	}
}
