/*
 * Narrows TreeNode so that children are typed as EventTreeNodeI, and adds an icon choice based on
 * the selected and expanded state.
 */
package com.elbeno.xbrl.comparator.tree;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

public interface EventTreeNodeI extends TreeNode {
	public EventTreeNodeI getChildAt(int childIndex);
	public int getChildCount();
	public boolean isLeaf();
	public int getIndex(TreeNode node);
	public Icon selectIcon(boolean selected,boolean expanded);
}
