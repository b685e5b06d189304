/*
 * Shows one documentation element as a node with exactly three children in a fixed order: its
 * parent link or linkbase, its text, and its attributes. All three are built in the constructor,
 * each with its own copy of the parents path ending with this node. The attributes are first
 * wrapped and gathered in a hash set, so their order follows the set's iteration, and wrappers
 * that compare equal appear only once.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLAllowsDocumentation;
import com.elbeno.xbrl.om.exLinks.XBRLDocumentation;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class DTSContainerDocumentation extends DefaultMutableTreeNode implements DTSTreeNode {
	private static final long serialVersionUID = -7398223753569968551L;
	private String label;
	private DTSContainerXMLDocument pa;
	private DTSContainerText tx;
	private DTSContainerAttributes at;
	
	@SuppressWarnings("unchecked")
	public DTSContainerDocumentation(XBRLDocumentation documentation, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		XBRLAllowsDocumentation parentXBRL=(XBRLAllowsDocumentation)documentation.getParentXBRL();
		parents.add(this);
		
		// When the parent is neither an extended link nor a linkbase, pa stays null and child 0 is
		// null.
		if (parentXBRL instanceof XBRLExtendedLink) {
			pa=new DTSContainerXBRLExtendedLink(
					"[Parent 2.2.13.1]: ",
					new Event.EventNodeXMLFragment((XMLFragment)parentXBRL),
					(Vector<DTSTreeNode>)parents.clone(),
					model);
		} else if (parentXBRL instanceof XBRLLinkbase) {
			pa=new DTSContainerXBRLLinkbase(
					"[Parent 2.2.13.1]: ",
					(XBRLLinkbase)parentXBRL,
					(Vector<DTSTreeNode>)parents.clone(),
					model);
		}
		
		tx=new DTSContainerText(
				"[Text 2.2.13.2]: ",
				documentation.getText());
		
		Iterator<XBRLAttribute> iterOriginal=documentation.getAttributes();
		HashSet<Event.EventNode> attributes=new HashSet<Event.EventNode>();
		while (iterOriginal.hasNext()) {
			XBRLAttribute next=iterOriginal.next();
			attributes.add(new Event.EventNodeXBRLAttribute(next));
		}
		Iterator<Event.EventNode> iter=attributes.iterator();
		
		at=new DTSContainerAttributes(
				"[Attributes 2.2.13.3]: ",
				iter,
				(Vector<DTSTreeNode>)parents.clone(),
				model);
		
		label="[Documentation 2.2.13]: ";
	}
	@Override
	public DTSTreeNode getChild(int index) {
		// Each decrement moves to the next slot: index 1 gives tx, index 2 gives at, and any other
		// index gives null.
		if (index==0) return pa;
		if (--index==0) return tx;
		if (--index==0) return at;
		--index;
		return null;
	}
	@Override
	public int getChildCount() {
		return 3;
	}
	@Override
	public int getIndexOfChild(Object child) {
		// Matches by identity, in the same order that getChild uses.
		if (child==pa) return 0;
		if (child==tx) return 1;
		if (child==at) return 2;
		return -1;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public Icon selectIcon(boolean selected, boolean expanded) {
		return null;
	}
}
