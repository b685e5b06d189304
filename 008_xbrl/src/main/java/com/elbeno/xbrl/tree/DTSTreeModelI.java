package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * 
 * Interface for the tree model
 *
 */
public interface DTSTreeModelI
{
  public void addTreeModelListener(TreeModelListener p0);

  public Object getChild(Object p0, int p1);

  public int getChildCount(Object p0);

  public int getIndexOfChild(Object p0, Object p1);

  /**
   * Get the root container.
   * 
   * @return Root
   */
  public Object getRoot();
      
  /**
   * Is the node a leaf?
   * 
   * @param o Tested node
   * 
   * @return True if leaf
   */
  public boolean isLeaf(final Object o);
  
  public void removeTreeModelListener(TreeModelListener p0);

  public void valueForPathChanged(TreePath p0, Object p1);
  
  /**
   * Containers use isRegistered to choose between a full node and a pointer or reused node.
   * getPathsTo returns the recorded paths, or null if there are none.
   */
  public boolean isRegistered(EventNode n);
  public void registerPath(final EventNode n, final TreePath p);
  public TreePath[] getPathsTo(final EventNode n);
}
