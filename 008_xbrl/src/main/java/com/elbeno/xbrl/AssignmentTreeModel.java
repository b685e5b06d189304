/*
 * Tree model for assignments: a plain root node whose children are one AssignmentTreeNode per
 * given assignment, each holding that assignment's action nodes. The overrides dispatch on node
 * type, treating any DefaultMutableTreeNode as the root and letting AssignmentTreeNode answer for
 * its own children.
 */
package com.elbeno.xbrl;

import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.versioning.Assignment;

import java.util.Collection;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class AssignmentTreeModel extends DefaultTreeModel {

	private static final long serialVersionUID = 7565845516225203017L;

	public AssignmentTreeModel(Collection<Assignment> assignments) {
		super(new DefaultMutableTreeNode("root"), false);
		DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) this.getRoot();
		Iterator i;
		// A null collection yields an empty root instead of a failure.
		if (assignments == null) {
			i = new EmptyIterator();
		} else {
			i = assignments.iterator();
		}
		while (i.hasNext()) {
			AssignmentTreeNode atn = new AssignmentTreeNode((Assignment) i
					.next());
			dmtn.add(atn);
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.DefaultTreeModel#getChild(java.lang.Object, int)
	 */
	public Object getChild(Object parent, int index) {
		// Every DefaultMutableTreeNode parent is answered from the root, which is correct only
		// while the root is the sole node of that type in the tree.
		if (parent instanceof DefaultMutableTreeNode) {
			// We are on the root
			return ((DefaultMutableTreeNode) this.getRoot()).getChildAt(index);
		} else if (parent instanceof AssignmentTreeNode) {
			return ((AssignmentTreeNode)parent).getChildAt(index);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.DefaultTreeModel#getChildCount(java.lang.Object)
	 */
	public int getChildCount(Object parent) {
		if (parent instanceof DefaultMutableTreeNode) {
			// We are on the root
			return ((DefaultMutableTreeNode) this.getRoot()).getChildCount();
		} else if (parent instanceof AssignmentTreeNode) {
			return ((AssignmentTreeNode)parent).getChildCount();
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.DefaultTreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
	 */
	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof DefaultMutableTreeNode) {
			return ((DefaultMutableTreeNode) this.getRoot()).getIndex(
					(TreeNode) child);
		} else if (parent instanceof AssignmentTreeNode) {
			return ((AssignmentTreeNode)parent).getIndex((TreeNode)child);
		}
		// -1 for an unrecognised parent type, the TreeModel value for no match.
		return -1;
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.DefaultTreeModel#isLeaf(java.lang.Object)
	 */
	public boolean isLeaf(Object node) {
		// The root is never a leaf, so it stays expandable even with no assignments; nodes of any
		// other type are reported as leaves.
		if (node instanceof DefaultMutableTreeNode) {
			return false;
		} else if (node instanceof AssignmentTreeNode) {
			return ((AssignmentTreeNode)node).isLeaf();
		}
		return true;
	}
}
