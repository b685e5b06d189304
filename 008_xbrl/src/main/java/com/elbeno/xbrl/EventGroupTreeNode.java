package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.Path;
import com.elbeno.xbrl.comparator.tree.EventTreeNode;
import com.elbeno.xbrl.comparator.tree.EventTreeNodeI;
import com.elbeno.xbrl.versioning.EventGroup;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree node for one EventGroup under an ActionTreeNode. Its children mirror the paths of the group
 * one for one, in the same order: child i shows the first event of path i.
 */
public class EventGroupTreeNode implements EventTreeNodeI, MutableTreeNode {
	private EventGroup eventGroup;
	private TreeNode parent = null;
	private Vector<EventTreeNode> events = new Vector<EventTreeNode>();

	public EventGroupTreeNode(EventGroup eventGroup) {
		this.eventGroup = eventGroup;
		// Child index i matches path index i of the group. insert and remove rely on this.
		for (Path p : eventGroup) {
			events.add(new EventTreeNode(this, p.get(0), null));
		}
	}

	public Enumeration<EventTreeNode> children() {
		return events.elements();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public EventTreeNodeI getChildAt(int index) {
		return events.elementAt(index);
	}

	public int getChildCount() {
		return events.size();
	}

	public int getIndex(TreeNode node) {
		return events.indexOf(node);
	}

	public TreeNode getParent() {
		return parent;
	}

	public boolean isLeaf() {
		return events.size() == 0;
	}

	public EventGroup getEventGroup() {
		return eventGroup;
	}

	public String toString() {
		return "Events group";
	}

	public Icon selectIcon(boolean isSelected, boolean isOpen) {
		return null;
	}

	/**
	 * Inserts into both the node list and the group at the same index: the group gets the path of
	 * the node's event. Nodes of other types are ignored.
	 */
	public void insert(MutableTreeNode node, int index) {
		if (node instanceof EventTreeNode) {
			events.insertElementAt((EventTreeNode) node, index);
			node.setParent(this);
			eventGroup.insertElementAt(((EventTreeNode) node).getEvent().getPath(), index);
		}
	}

	public void remove(int index) {
		// Removes from both lists at the same index so they stay aligned.
		events.remove(index);
		eventGroup.remove(index);
	}

	public void remove(MutableTreeNode node) {
		if (node instanceof EventTreeNode) {
			int index = events.indexOf(node);
			if (index >= 0) {
				remove(index);
			}
		}
	}

	public void removeFromParent() {
		// Always throws. Detach this node through its parent's remove instead.
		throw new RuntimeException("unimplemented remove from parent");
	}

	public void setParent(MutableTreeNode newParent) {
		this.parent = newParent;
	}

	public void setUserObject(Object object) {
		throw new RuntimeException("unimplemented set user object");
	}
}
