/*
 * Turns a mixed stream of event nodes into tree nodes, picking the container class from each
 * node's wrapped object. It adds itself to parents so every child path passes through it.
 * Registered nodes are never expanded twice: links and resources reuse the existing container
 * instance, while relationships, items and tuples get a pointer node.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;

import java.util.Iterator;
import java.util.Vector;

/**
 *
 * 
 * Represents a set of XML entities. 
 * 
 */
public class DTSContainerXMLDocumentSet extends DTSContainerSet
{
  private static final long serialVersionUID = -3446207588281747062L;
  private Vector<DTSTreeNode>        parents;
  private DTSTreeModelI            model;
  public DTSContainerXMLDocumentSet(final String label, final Iterator<EventNode> iter, final Vector<DTSTreeNode> parents,  final DTSTreeModelI model, final boolean runIterator)
  {
    super(label, iter);
    this.label = label;
    parents.add(this);
    this.parents = parents;
    this.model = model;
    // When runIterator is false, the iterator is left unread for a later readIter call.
    if(runIterator) this.readIter();
  }
  
  protected void readIter()
  {
    while(this.iter.hasNext())
    {
      final EventNode n = iter.next();
      // The instanceof tests run in a fixed order and the first matching type wins. Anything else
      // becomes a generic document node.
      if(n.object() instanceof XBRLExtendedLink)
      {
        // The container ending the first registered path is added again, so one node object can
        // appear under several sets.
        if(model.isRegistered(n)) this.objects.add((DTSContainerXBRLExtendedLink) model.getPathsTo(n)[0].getLastPathComponent());
        else this.objects.add(new DTSContainerXBRLExtendedLink("[Link 2.2.12]: ", n, (Vector<DTSTreeNode>) this.parents.clone(), this.model));
      } else if(n.object() instanceof XBRLResource)
      {
        if(this.model.isRegistered(n)) this.objects.add((DTSContainerXBRLResource) this.model.getPathsTo(n)[0].getLastPathComponent());
        else this.objects.add(new DTSContainerXBRLResource("[Resource 2.2.15]: ", n, (Vector<DTSTreeNode>) this.parents.clone(), this.model));
      } else if(n.object() instanceof XBRLRelationship)
      {
        if(!this.model.isRegistered(n)) this.objects.add(new DTSContainerXBRLRelationship("[Relationship 2.2.14]: ", n, (Vector<DTSTreeNode>) this.parents.clone(), this.model));
        else this.objects.add(new DTSContainerXBRLRelationshipPointer("[Relationship 2.2.14]: ", n, (Vector<DTSTreeNode>) this.parents.clone(), this.model));
      } else if(n.object() instanceof XBRLItem)
      {
        if(!this.model.isRegistered(n)) this.objects.add(new DTSContainerXBRLItem("[Item 2.2.9]: ", n, (Vector<DTSTreeNode>) this.parents.clone(), this.model));
        else this.objects.add(new DTSContainerXBRLItemPointer("[Item 2.2.9]: ", n, (Vector<DTSTreeNode>) this.parents.clone(), this.model));
      } else if(n.object() instanceof XBRLTuple)
      {
        if(!this.model.isRegistered(n)) this.objects.add(new DTSContainerXBRLTuple("[Tuple 2.2.10]: ", n, (Vector<DTSTreeNode>) this.parents.clone(), this.model));
        else this.objects.add(new DTSContainerXBRLTuplePointer("[Tuple 2.2.10]: ", n, (Vector<DTSTreeNode>) this.parents.clone(), this.model));
      } else this.objects.add(new DTSContainerXMLDocument("[Other: ]", n, true, (Vector<DTSTreeNode>) this.parents.clone(), this.model));  
    }    
  }
}
