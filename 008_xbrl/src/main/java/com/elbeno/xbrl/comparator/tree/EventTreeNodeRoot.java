/*
 * Holds a fixed list of top-level event nodes read once from an iterator at construction, skipping
 * events with no from, no to and no children. It serves them to a tree as an unfiltered root whose
 * label reports how many were kept.
 */
package com.elbeno.xbrl.comparator.tree;

import com.elbeno.xbrl.comparator.Event;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

public class EventTreeNodeRoot implements EventTreeNodeI {
	private Vector<EventTreeNode> vDiff=new Vector<EventTreeNode>();

	public EventTreeNodeRoot(Iterator<Event> diff) {
		Event Lnode;
		while (diff.hasNext()) {
			Lnode=diff.next();
			if ((Lnode.getFrom()==null) && (Lnode.getTo()==null) && (Lnode.getChildren()==null)) continue;	
			// Children get a null showHide, so their own children are never filtered by type.
			vDiff.add(new EventTreeNode(this,Lnode,null));
		}		
	}
	@Override
	public EventTreeNodeI getChildAt(int childIndex) {
		return (EventTreeNodeI)vDiff.elementAt(childIndex);
	}
	@Override
	public int getChildCount() {
		return vDiff.size();
	}
	@Override
	public boolean isLeaf() {
		return false;
	}
	@Override
	public int getIndex(TreeNode node) {
		return vDiff.indexOf(node);
	}
	@Override
	public Icon selectIcon(boolean selected, boolean expanded) {
		return null;	
	}
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Only kept nodes are counted: for example, three events of which one is empty give "There
		// are 2 differences".
		return "There are "+vDiff.size()+" differences";
	}
	/**
	 * @see javax.swing.tree.TreeNode#children()
	 */
	public Enumeration<EventTreeNode> children() {
		return vDiff.elements(); 
	}
	/**
	 * @see javax.swing.tree.TreeNode#getAllowsChildren()
	 */
	public boolean getAllowsChildren() {
		return true;
	}
	/**
	 * @see javax.swing.tree.TreeNode#getParent()
	 */
	public TreeNode getParent() {
		return null;
	}
}
