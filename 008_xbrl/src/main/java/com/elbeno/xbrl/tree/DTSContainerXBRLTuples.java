/*
 * Holds a set of tuples and turns each event node from its iterator into a tree node.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;

import java.util.Iterator;
import java.util.Vector;

/**
 *
 * 
 * Represents a set of tuple to be found
 * in a DTS
 * 
 */
public class DTSContainerXBRLTuples extends DTSContainerSet
{
  private static final long serialVersionUID = 57013250328761373L;
  private Vector<DTSTreeNode>        parents;
  private DTSTreeModelI            model;  
  
  public DTSContainerXBRLTuples(final String label, final Iterator<EventNode> iter, final Vector<DTSTreeNode> parents, final DTSTreeModelI model)
  {
    super((label == null) ? "Tuples: " : label, iter);
    // Adding itself to the caller's vector puts this set on every child path, and each child
    // receives a separate clone.
    parents.add(this);
    this.parents = parents;
    this.model = model;
  }
  
  protected void readIter()
  {
    while(this.iter.hasNext())
    {
      final EventNode n = this.iter.next();
      // A tuple's first occurrence gets a full node, which registers it. Later occurrences find it
      // registered and get a pointer, so shared or cyclic references are not expanded again.
      if(!this.model.isRegistered(n)) this.objects.add(new DTSContainerXBRLTuple("[Tuple 2.2.10]: ", n, (Vector<DTSTreeNode>) this.parents.clone(), this.model));
      else this.objects.add(new DTSContainerXBRLTuplePointer("[Tuple 2.2.10]: ", n, (Vector<DTSTreeNode>) this.parents.clone(), this.model));
    }
  }
}
