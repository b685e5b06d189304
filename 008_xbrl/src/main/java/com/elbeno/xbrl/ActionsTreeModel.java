/*
 * Tree model for the actions tree. Its root is a DefaultMutableTreeNode holding one ActionTreeNode
 * per given action, in collection order. Its overrides answer structure queries for the root from
 * the root itself and for every other node from that node's own TreeNode methods.
 */
package com.elbeno.xbrl;

import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.versioning.Action;

import java.util.Collection;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class ActionsTreeModel extends DefaultTreeModel {
	private static final long serialVersionUID = 5824883971967641577L;

	public ActionsTreeModel(Collection<Action> actions) {
		// The false flag makes leaf status come from isLeaf rather than from whether a node allows
		// children.
		super(new DefaultMutableTreeNode("root"), false);
		DefaultMutableTreeNode dmtRoot = (DefaultMutableTreeNode) this.getRoot();
		// A null collection gives an empty root instead of failing.
		Iterator i = actions==null?new EmptyIterator():actions.iterator();
		while (i.hasNext()) {
			dmtRoot.add(new ActionTreeNode((Action) i.next()));
		}
	}

	/**
	 * A DefaultMutableTreeNode parent is answered from the root, whatever node was passed; any
	 * other TreeNode answers for itself.
	 */
	public Object getChild(Object parent, int index) {
		if (parent instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode) this.getRoot();
			return tn.getChildAt(index);
		}
		if (parent instanceof TreeNode) {
			TreeNode tn = (TreeNode) parent;
			return tn.getChildAt(index);
		}
		return null;
	}

	public int getChildCount(Object parent) {
		if (parent instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) this.getRoot();
			return dmtn.getChildCount();
		}
		if (parent instanceof TreeNode) {
			TreeNode tn = (TreeNode) parent;
			return tn.getChildCount();
		}
		// -1 marks a parent that is not a TreeNode.
		return -1;
	}

	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) this.getRoot();
			return dmtn.getIndex((TreeNode) child);
		}
		if (parent instanceof TreeNode) {
			TreeNode tn = (TreeNode) parent;
			return tn.getIndex((TreeNode) child);
		}
		return -1;
	}

	/**
	 * The DefaultMutableTreeNode root is never a leaf, so it can still be expanded when it holds
	 * no actions; objects that are not TreeNodes count as leaves.
	 */
	public boolean isLeaf(Object o) {
		if (o instanceof DefaultMutableTreeNode) {
			return false;
		}
		if (o instanceof TreeNode) {
			TreeNode tn = (TreeNode) o;
			return tn.isLeaf();
		}
		return true;
	}
}
