/*
 * Serves as a parentless Swing tree root over a list of XBRLTreeRoot nodes, answering each
 * TreeNode query directly from the list reference it was given, so later changes to that list show
 * up in later calls.
 */
package com.elbeno.xbrl.dts;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreeNode;

public class XBRLRootNode implements TreeNode {

    private List<XBRLTreeRoot> colRoots;

    public XBRLRootNode(List<XBRLTreeRoot> colArcRoles) {
        super();
        this.colRoots = colArcRoles;
    }

	public Enumeration<XBRLTreeRoot> children() {
		return new Enumeration<XBRLTreeRoot>() {
			Iterator<XBRLTreeRoot> internalIter = colRoots.iterator();
			public boolean hasMoreElements() {
				return internalIter.hasNext();
			}
			public XBRLTreeRoot nextElement() {
				return internalIter.next();
			}
		};
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public TreeNode getChildAt(int childIndex) {
		return colRoots.get(childIndex);
	}

	public int getChildCount() {
		return colRoots.size();
	}

	public int getIndex(TreeNode node) {
		// indexOf uses equals and gives -1 for a node not in the list, as TreeNode expects.
		return colRoots.indexOf(node);
	}

	public TreeNode getParent() {
		return null;
	}

	public boolean isLeaf() {
		return colRoots.size() == 0;
	}

}
