/*
 * Pointer node for a tuple already placed in the tree, labelled with the prefix and the tuple's
 * name. The event node must be an EventNodeXMLFragment wrapping an XBRLTuple for the cast to
 * succeed.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;
import com.elbeno.xbrl.comparator.Event.EventNodeXMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;

import java.util.Vector;

/**
 *
 * 
 * Represents a pointer to a tuple in
 * a DTS.
 * 
 */
public class DTSContainerXBRLTuplePointer extends DTSContainerPointer
{
  private static final long serialVersionUID = 6406886636557130339L;
  
  public DTSContainerXBRLTuplePointer(final String label, final EventNode tu, final Vector<DTSTreeNode> parents, final DTSTreeModelI model)
  {
    super((label == null) ? "[Tuple 2.2.10]: " : label, tu, parents, model);
    final XBRLTuple tuple = (XBRLTuple) (((EventNodeXMLFragment)tu).getFragment());
    this.label += tuple.getName();
  }
}
