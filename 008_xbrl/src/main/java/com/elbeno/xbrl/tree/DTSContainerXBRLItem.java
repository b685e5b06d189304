/*
 * Builds the tree node for one taxonomy item with sixteen fixed children. They are its owning
 * taxonomy, one node for each schema property (name, type, substitution group, period type,
 * balance, nillable, abstract, block, default, fixed, final), its outgoing and incoming
 * relationships, its attributes and its child fragments. All are built in the constructor, each
 * with its own clone of the ancestor vector. The owning taxonomy is reused from the model when
 * already registered, so the taxonomy subtree is not built again. getChild, getIndexOfChild and
 * getChildCount share one slot order.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.comparator.OrderedFragmentsList;
import com.elbeno.xbrl.comparator.XMLFragmentIterator;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import java.util.Vector;

public class DTSContainerXBRLItem extends DTSContainerXMLDocument {

	private static final long serialVersionUID = -3083990883334057001L;

	private DTSContainerXBRLTaxonomy parent;
	private DTSContainerName name;
	private DTSContainerType type;
	private DTSContainerSubstitutionGroup substitutionGroup;
	private DTSContainerPeriodType periodType;
	private DTSContainerBalance balance;
	private DTSContainerNillable nillable;
	private DTSContainerAbstract abstractValue;
	private DTSContainerBlock block;
	private DTSContainerDefault defaultValue;
	private DTSContainerFixed fixed;
	private DTSContainerFinal finalValue;
	private DTSContainerXBRLRelationships from;
	private DTSContainerXBRLRelationships to;
	private DTSContainerAttributes attributes;
	private DTSContainerXMLDocumentSet children;

	public DTSContainerXBRLItem(String label, Event.EventNode item, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		// A null label falls back to the default prefix, and the item's name is appended below.
		super(label==null?"[Item 2.2.8]: ":label, item, false, parents, model);

		// The event node must wrap an XBRLItem fragment; the cast goes through Object, so it
		// compiles without a declared relation between the types.
		XBRLItem xbrlItem = (XBRLItem)(Object)((Event.EventNodeXMLFragment)item).getFragment();
		
		this.label += xbrlItem.getName();
		// An unregistered parent gets a new taxonomy node. Otherwise the node at the end of the
		// first path the model reports is reused and cast to a taxonomy node.
		if (!model.isRegistered(item.getParentXBRL()))
			this.parent = new DTSContainerXBRLTaxonomy("[Parent 2.2.8.1]: ", xbrlItem.getParentDocument(), (Vector<DTSTreeNode>)parents.clone(), model);
		else
			this.parent = (DTSContainerXBRLTaxonomy)model.getPathsTo(item.getParentXBRL())[0].getLastPathComponent();

		this.name = new DTSContainerName("[Name 2.2.8.2]: ", xbrlItem.getName());
		this.type = new DTSContainerType("[Type 2.2.8.3]: ", xbrlItem.getType());
		this.substitutionGroup = new DTSContainerSubstitutionGroup("[SubstitutionGroup 2.2.8.4]: ", xbrlItem.getSubstitutionGroup());
		this.periodType = new DTSContainerPeriodType("[PeriodType 2.2.9.2]: ", xbrlItem.getPeriodType());
		this.balance = new DTSContainerBalance("[Balance 2.2.9.3]:", xbrlItem.getBalance());
		this.nillable = new DTSContainerNillable("[Nillable 2.2.8.5]: ", xbrlItem.getNillable());
		this.abstractValue = new DTSContainerAbstract("[Abstract 2.2.8.6]: ", xbrlItem.isAbstract());
		this.block = new DTSContainerBlock("[Block 2.2.8.7]: ", xbrlItem.getBlock());
		this.defaultValue = new DTSContainerDefault("[Default 2.2.9.4]: ", xbrlItem.getDefault());
		this.fixed = new DTSContainerFixed("[Fixed 2.2.8.8]: ", xbrlItem.getFixed());
		this.finalValue = new DTSContainerFinal("[Final 2.2.8.9]: ", xbrlItem.getFinal());
		// Relationships from and to the item are each wrapped in an OrderedFragmentsList (second
		// argument null) and read through an XMLFragmentIterator, in the same way as the
		// extended-link container.
		this.from = new DTSContainerXBRLRelationships("[From 2.2.8.10]: ", new XMLFragmentIterator(new OrderedFragmentsList(xbrlItem.getFromRelationships(), null)), (Vector<DTSTreeNode>)parents.clone(), model);
		this.to = new DTSContainerXBRLRelationships("[To 2.2.8.11]: ", new XMLFragmentIterator(new OrderedFragmentsList(xbrlItem.getToRelationships(), null)), (Vector<DTSTreeNode>)parents.clone(), model);
		this.attributes = new DTSContainerAttributes("[Attributes 2.2.8.12]: ", item.getAttributes(), (Vector<DTSTreeNode>)parents.clone(), model);
		// Child fragments are passed on as a document set; the trailing true is passed to the
		// set's constructor unchanged.
		this.children = new DTSContainerXMLDocumentSet("[Children 2.2.8.13]: ", item.getChildren(), (Vector<DTSTreeNode>)parents.clone(), model, true);
	}

	/**
	 * Each test checks the current value before decrementing, so slot k is reached after k
	 * decrements: getChild(4) sees 4, 3, 2, 1, 0 and returns periodType. 15 returns children, and
	 * 16 or more returns null.
	 */
	public DTSTreeNode getChild(int index) {
		if (index--==0)
			return parent;
		if (index--==0)
			return name;
		if (index--==0)
			return type;
		if (index--==0)
			return substitutionGroup;
		if (index--==0)
			return periodType;
		if (index--==0)
			return balance;
		if (index--==0)
			return nillable;
		if (index--==0)
			return abstractValue;
		if (index--==0)
			return block;
		if (index--==0)
			return defaultValue;
		if (index--==0)
			return fixed;
		if (index--==0)
			return finalValue;
		if (index--==0)
			return from;
		if (index--==0)
			return to;
		if (index--==0)
			return attributes;
		if (index--==0)
			return children;
		return null;
	}

	/**
	 * Must equal the number of slots in getChild and getIndexOfChild; adding a child means
	 * changing all three together.
	 */
	public int getChildCount() {
		return 16;
	}
	
	/**
	 * index is raised after each failed identity test, so it always equals that field's slot in
	 * getChild; for example, a match on balance comes after five increments and returns 5.
	 */
	public int getIndexOfChild(Object child) {
		int index=0;
		if (child == this.parent)
			return index;
		index++;
		if (child == this.name)
			return index;
		index++;
		if (child == this.type)
			return index;
		index++;
		if (child == this.substitutionGroup)
			return index;
		index++;
		if (child == this.periodType)
			return index;
		index++;
		if (child == this.balance)
			return index;
		index++;
		if (child == this.nillable)
			return index;
		index++;
		if (child == this.abstractValue)
			return index;
		index++;
		if (child == this.block)
			return index;
		index++;
		if (child == this.defaultValue)
			return index;
		index++;
		if (child == this.fixed)
			return index;
		index++;
		if (child == this.finalValue)
			return index;
		index++;
		if (child == this.from)
			return index;
		index++;
		if (child == this.to)
			return index;
		index++;
		if (child == this.attributes)
			return index;
		index++;
		if (child == this.children)
			return index;
		
		return -1;
	}

	public boolean isLeaf() {
		return false;
	}
}
