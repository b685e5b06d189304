/*
 * Tree node that wraps an Action and exposes its event groups as EventGroupTreeNode children. The
 * eventPaths vector and the action's groups are kept index-aligned: the constructor builds one
 * child per group in iteration order, and insert and remove change both sides together.
 * Reparenting and user objects are not supported.
 */
package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.tree.EventTreeNodeI;
import com.elbeno.xbrl.versioning.Action;
import com.elbeno.xbrl.versioning.EventGroup;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class ActionTreeNode implements EventTreeNodeI, MutableTreeNode {
	private Action action;
	/**
	 * Starts null and is set by whatever node adopts this one, for example the root in
	 * ActionsTreeModel.
	 */
	private TreeNode parent = null;
	private Vector<EventGroupTreeNode> eventPaths = new Vector<EventGroupTreeNode>();

	public ActionTreeNode(Action action) {
		this.action = action;
		for (Iterator i = action.getEventGroups(); i.hasNext();) {
			EventGroup eg = (EventGroup) i.next();
			EventGroupTreeNode egtn = new EventGroupTreeNode(eg);
			egtn.setParent(this);
			eventPaths.add(egtn);
		}
	}

	public Enumeration<EventGroupTreeNode> children() {
		return eventPaths.elements();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public EventTreeNodeI getChildAt(int index) {
		return eventPaths.elementAt(index);
	}

	public int getChildCount() {
		return eventPaths.size();
	}

	public int getIndex(TreeNode node) {
		return eventPaths.indexOf(node);
	}

	public TreeNode getParent() {
		return parent;
	}

	public boolean isLeaf() {
		return eventPaths.size() == 0;
	}

	public Action getAction() {
		return action;
	}

	public String toString() {
		return action.toString();
	}

	/**
	 * Returns no icon, so ActionRenderer draws action nodes without one.
	 */
	public Icon selectIcon(boolean isSelected, boolean isOpen) {
		return null;
	}

	/**
	 * Nodes that are not EventGroupTreeNode are ignored. Otherwise the node is inserted at the
	 * same index in both the children and the action's groups, keeping them aligned.
	 */
	public void insert(MutableTreeNode node, int index) {
		if(node instanceof EventGroupTreeNode){
			eventPaths.insertElementAt((EventGroupTreeNode)node, index);
			node.setParent(this);
			action.insertElementAt(((EventGroupTreeNode)node).getEventGroup(), index);
		}
	}

	/**
	 * Removes by position from both lists; an out-of-range index throws from the Vector before the
	 * action is touched.
	 */
	public void remove(int index) {
		eventPaths.remove(index);
		action.remove(index);
	}

	public void remove(MutableTreeNode node) {
		if(node instanceof EventGroupTreeNode){
			eventPaths.remove((EventGroupTreeNode)node);
			action.remove(((EventGroupTreeNode)node).getEventGroup());
		}
	}

	public void removeFromParent() {
		throw new RuntimeException("unimplemented remove from parent");
	}

	public void setParent(MutableTreeNode newParent) {
		this.parent = newParent;
	}

	public void setUserObject(Object object) {
		throw new RuntimeException("unimplemented set user object");
	}
}
