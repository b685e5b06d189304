/*
 * Tree contract for structural nodes: indexed and iterated children, a child count, a leaf test,
 * the parent link and clear.
 */
package com.elbeno.xbrl.om.table.structural;

import java.util.Iterator;

public interface StructuralNodeInterface {
  public Iterator<XBRLStructuralNode> getNodes();
  public XBRLStructuralNode getNodeAt(int ix);
  public boolean isLeaf();
  public int getNodeCount();
  public XBRLStructuralNode getParent();
  void clear();
}
