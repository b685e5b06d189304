/*
 * Fills a set node with one tree child for each resource, item or tuple event drawn from the
 * supplied iterator. The constructor adds itself to the caller's parents vector and then reads the
 * iterator once; events whose object is none of the three types add nothing. Events the model
 * already reports as registered become pointer nodes rather than full subtrees.
 */
package com.elbeno.xbrl.tree.versioning;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.tree.DTSContainerSet;
import com.elbeno.xbrl.tree.DTSContainerXBRLItemPointer;
import com.elbeno.xbrl.tree.DTSContainerXBRLResourcePointer;
import com.elbeno.xbrl.tree.DTSContainerXBRLTuplePointer;
import com.elbeno.xbrl.tree.DTSContainerXMLDocument;
import com.elbeno.xbrl.tree.DTSTreeNode;

import java.util.Iterator;
import java.util.Vector;

public class DTSContainerXBRLResources extends DTSContainerSet {
  private static final long serialVersionUID = -4313049185236898992L;
  private DTSTreeModel model;
  private Vector<DTSTreeNode> parents;
  Vector<DTSContainerXMLDocument> documents = new Vector<DTSContainerXMLDocument>();
  
  public DTSContainerXBRLResources (String label, 
      Iterator<Event.EventNode> it, Vector<DTSTreeNode> parents, 
      DTSTreeModel model){
    super (label, it);
    this.model = model;
    // Keeps the caller's vector itself rather than a copy, so adding this node on the next line
    // changes the list the caller holds.
    this.parents = parents;
    this.parents.add(this);
    // Runs last because readIter reads model and parents, which must already be set.
    readIter();
  }
  
  @Override
  protected void readIter(){
    Event.EventNode eventnode;
    while (iter.hasNext()){
      eventnode = iter.next();
      if (!model.isRegistered(eventnode)) {
        if (eventnode.object() instanceof XBRLResource)
            objects.add(new DTSContainerXBRLResource("[Resource" + (model.isAdvancedGUI() 
                ? " 2.2.15" : "") + "]: ", eventnode, 
                (Vector<DTSTreeNode>)parents.clone(), model));
          else if (eventnode.object() instanceof XBRLItem)
              objects.add(new DTSContainerXBRLItem("[Item" + (model.isAdvancedGUI() 
                  ? " 2.2.9" : "") + "]: ", eventnode, 
                  (Vector<DTSTreeNode>)parents.clone(), model));
              else if (eventnode.object() instanceof XBRLTuple)
                  objects.add(new DTSContainerXBRLTuple("[Tuple" + (model.isAdvancedGUI() 
                      ? " 2.2.10" : "") + "]: ", eventnode, 
                      (Vector<DTSTreeNode>)parents.clone(),
                      model));
      } else 
        // already registered nodes are shown as pointers
        if (eventnode.object() instanceof XBRLResource)
          objects.add(new DTSContainerXBRLResourcePointer("[Resource" + (model.isAdvancedGUI() 
              ? "  2.2.15" : "") + "]: ", eventnode, 
              (Vector<DTSTreeNode>)parents.clone(), model));
        else if (eventnode.object() instanceof XBRLItem)
            objects.add(new DTSContainerXBRLItemPointer("[Item" + (model.isAdvancedGUI() 
                ? "  2.2.9" : "") + "]: ", eventnode, 
                (Vector<DTSTreeNode>)parents.clone(), model));
            else if (eventnode.object() instanceof XBRLTuple)
                objects.add(new DTSContainerXBRLTuplePointer("[Tuple" + (model.isAdvancedGUI() 
                    ? "  2.2.10" : "") + "]: ", eventnode, 
                    (Vector<DTSTreeNode>)parents.clone(), model));
    }
  }
}
