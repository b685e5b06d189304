/*
 * Tree node wrapping one Assignment, with one child ActionTreeNode per action of that assignment,
 * built in the constructor. insert and remove change the node list and the assignment's action
 * list together at the same position. The two therefore stay in the same order as long as changes
 * go through these methods.
 */
package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.tree.EventTreeNodeI;
import com.elbeno.xbrl.versioning.Action;
import com.elbeno.xbrl.versioning.Assignment;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class AssignmentTreeNode
	implements EventTreeNodeI, MutableTreeNode
{
	
	private Assignment assignment;
	private TreeNode parent = null;
	/**
	 * Parallel to the assignment's actions: index i here matches action i there.
	 */
	private Vector<ActionTreeNode> actionNodes = new Vector<ActionTreeNode>();

	public AssignmentTreeNode(Assignment a) {
		super();
		this.assignment = a;
		Iterator i = this.assignment.getActions();
		while (i.hasNext()) {
			Action a1 = (Action) i.next();
			ActionTreeNode atn = new ActionTreeNode(a1);
			// Setting the parent lets the tree build paths upward from each action node.
			atn.setParent(this);
			this.actionNodes.add(atn);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.tree.TreeNode#children()
	 */
	public Enumeration<ActionTreeNode> children() {
		return this.actionNodes.elements();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.tree.TreeNode#getAllowsChildren()
	 */
	public boolean getAllowsChildren() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.tree.TreeNode#getChildAt(int)
	 */
	public EventTreeNodeI getChildAt(int index) {
		return this.actionNodes.elementAt(index);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.tree.TreeNode#getChildCount()
	 */
	public int getChildCount() {
		return this.actionNodes.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
	 */
	public int getIndex(TreeNode node) {
		return this.actionNodes.indexOf(node);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.tree.TreeNode#getParent()
	 */
	public TreeNode getParent() {
		return this.parent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.tree.TreeNode#isLeaf()
	 */
	public boolean isLeaf() {
		// An assignment with no actions shows as a leaf.
		return this.actionNodes.size() == 0;
	}

	/**
	 * @return the assignment
	 */
	public Assignment getAssignment() {
		return assignment;
	}

	public String toString() {
		return this.assignment.toString();
	}

	/**
	 * Returning null makes AssignmentRenderer show no icon for assignment nodes.
	 */
	public Icon selectIcon(boolean selected, boolean expanded) {
		return null;
	}

	public void insert(MutableTreeNode child, int index) {
		// Only action nodes are accepted and others are ignored; the index must lie between 0 and
		// the child count, since both lists insert at it.
		if (child instanceof ActionTreeNode) {
			this.actionNodes.insertElementAt((ActionTreeNode)child, index);
			child.setParent(this);
			this.assignment.insertElementAt(((ActionTreeNode)child).getAction(), index);
		}
	}

	public void remove(int index) {
		this.actionNodes.remove(index);
		// Uses the same index in both lists, relying on them being in step.
		this.assignment.remove(index);
	}

	public void remove(MutableTreeNode node) {
		if (node instanceof ActionTreeNode) {
			this.actionNodes.remove((ActionTreeNode)node);
			// Ignores nodes that are not action nodes, like insert does.
			this.assignment.remove(((ActionTreeNode)node).getAction());
		}
	}

	public void removeFromParent() {
		throw new RuntimeException("unimplemented remove from parent");
	}

	public void setParent(MutableTreeNode newParent) {
		// Set by the root's insert when the model adds this node; null until then.
		this.parent = newParent;
	}

	public void setUserObject(Object object) {
		throw new RuntimeException("unimplemented set user object");
	}

}
