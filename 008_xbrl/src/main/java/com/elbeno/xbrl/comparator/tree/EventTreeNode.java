/*
 * Wraps a comparator event as a Swing tree node whose children are built lazily from the event's
 * child events on the first query. Null children are skipped, as are children with no from, no to
 * and no child list, and children whose type menu item is unchecked. insert and the two remove
 * methods change both the node list and the event, and they assume the children were already read.
 * removeChildNode changes only the node list.
 */
package com.elbeno.xbrl.comparator.tree;

import com.elbeno.xbrl.comparator.Event;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class EventTreeNode implements EventTreeNodeI, MutableTreeNode {

	private Event event;
	private TreeNode parent;
	private Vector<EventTreeNode> children=null;
	private JCheckBoxMenuItem[] showHide;

	public EventTreeNode(TreeNode parent, Event event,JCheckBoxMenuItem[] showHide) {
		this.parent=parent;
		this.event=event;
		this.showHide=showHide;
	}
	@SuppressWarnings("unchecked")
	private void readChildren() {
		// The list is created before the null check, so an event without children gives an empty,
		// non-null list and later calls do not read again.
		children=new Vector<EventTreeNode>();
		Vector<Event> evChildren=event.getChildren();
		if (evChildren==null) return;
		
		for (Event evChild : evChildren) {
			if (evChild==null) continue;
			if (evChild.getFrom()==null && evChild.getTo()==null && evChild.getChildren()==null) continue;
			// A null showHide, as passed by EventTreeNodeRoot, turns off type filtering.
			if (showHide!=null && !showHide[evChild.getType()].isSelected()) continue;
			children.add(new EventTreeNode(this,evChild,showHide));
		}		
	}
	public EventTreeNode getChildAt(int childIndex) {
		if (children==null) readChildren();
		return children.elementAt(childIndex);
	}
	public Enumeration<EventTreeNode> children() {
		if (children==null) readChildren();
		return children.elements();
	}
	public int getChildCount() {
		if (children==null) readChildren();
		return children.size();
	}		
	public boolean getAllowsChildren() {
		return true;
	}
	/**
	 * Vector.indexOf uses equals, which this class does not override, so the match is by identity.
	 */
	public int getIndex(TreeNode node) {
		if (children==null) readChildren();
		return children.indexOf(node);
	}
	public TreeNode getParent() {
		return parent;
	}
	public boolean isLeaf() {
		if (children==null) readChildren();
		return children.size()==0;
	}
	/**
	 * Always returns null, so the renderer shows no icon for event nodes.
	 */
	public Icon selectIcon(boolean selected,boolean expanded) {
		return null;
	}
	public void insert(MutableTreeNode node, int index) {
		if (node instanceof EventTreeNode) {
			children.insertElementAt((EventTreeNode)node, index);
			event.insertElementAt(((EventTreeNode)node).getEvent(), index);
		}
	}
	public void remove(int index) {
		children.remove(index);
		event.remove(index);
	}
	public void remove(MutableTreeNode node) {
		if (node instanceof EventTreeNode) {
			children.remove((EventTreeNode)node);
			event.remove(((EventTreeNode)node).getEvent());
		}
		
	}
	/**
	 * Drops a child node from this tree node only; the event keeps its child event.
	 */
	void removeChildNode(int index) {
		if (children==null) readChildren();
		children.remove(index);
	}
	public void removeFromParent() {
		throw new RuntimeException("unimplemented remove from parent");
	}
	public void setParent(MutableTreeNode newParent) {
		this.parent=newParent;
	}
	public void setUserObject(Object object) {
		throw new RuntimeException("unimplemented set user object");
	}
	public String toString() {
		return event.toString();
	}

	public Event getEvent() {
		return event;
	}
}
