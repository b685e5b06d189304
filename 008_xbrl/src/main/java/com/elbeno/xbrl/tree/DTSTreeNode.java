package com.elbeno.xbrl.tree;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * Extends TreeNode with index lookup, identity-based index search and icon choice. ShowDTSRender
 * passes selected and expanded as p0 and p1.
 */
public interface DTSTreeNode
  extends TreeNode
{
  /**
   * Return a child element or <i>null</i>
   * 
   * @param p0
   * @return Child or <i>null</i>
   */
  public DTSTreeNode getChild(final int p0);
  
  /**
   * Return the index of the child element
   * 
   * @param p0
   * @return  The index of the child element or <i>-1</i>
   */
  public int getIndexOfChild(final Object p0);
  
  /**
   * Return the icon of the given node
   * 
   * @param p0
   * @param p1
   * @return Icon
   */
  public Icon selectIcon(final boolean p0, final boolean p1);
}
