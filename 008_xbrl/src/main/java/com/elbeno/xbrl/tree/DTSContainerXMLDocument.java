/*
 * Wraps one event node as a tree node. When the node is not null, it appends itself to the
 * caller's path vector and registers the resulting path in the model. The header flag appends the
 * element's string form to the label.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;

import java.util.Vector;

import javax.swing.tree.TreePath;

/**
 * Contains the information about an XMLFragment.
 *
 */
public class DTSContainerXMLDocument extends DTSContainerSimple
{
  private static final long serialVersionUID = 5211982435207893798L;

  private EventNode    document;
  
  public DTSContainerXMLDocument(final String label, final EventNode element, final boolean headerFooter, final Vector<DTSTreeNode> han, final DTSTreeModelI model)
  {
    super("XMLFragment: ", label);
    this.document = element;
    if(this.document != null)
    {
      // The vector is mutated, so callers pass a clone whenever siblings must not share it.
      han.add(this);
      model.registerPath(element, new TreePath(han.toArray()));
    }
    if(headerFooter) this.label += (element == null) ? "" : element.toString();
  }

  /**
   * 
   * @return The referenced element
   */
  public EventNode getDocument()
  {
    return this.document;
  }
}
