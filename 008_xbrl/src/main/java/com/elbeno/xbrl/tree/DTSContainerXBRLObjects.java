/*
 * Sorts a stream of nodes into item, tuple and resource containers. Nodes the model has not yet
 * registered get a full container, and nodes it has registered get a pointer container. The
 * constructor fills the set at once by calling readIter, so the path and the model must be stored
 * before that call.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;

import java.util.Iterator;
import java.util.Vector;

/**
 * Represents a sorted set of 2.2.9 Item, 2.2.10 Tuple and 
 * 2.2.15 Resource elements from all the taxonomy schemas of a DTS
 * @see	DTSContainerXBRLItem
 * @see DTSContainerXBRLTuple
 * @see DTSContainerXBRLResource 
 *
 */
public class DTSContainerXBRLObjects  extends DTSContainerSet{

	
	private static final long serialVersionUID = -2834411220520076499L;
     
	private DTSTreeModelI model;
	private Vector<DTSTreeNode> parents;
    
	public DTSContainerXBRLObjects(String title,Iterator<EventNode> iter, Vector<DTSTreeNode> parents, DTSTreeModelI model){
    	super(title,iter);
    	this.model = model;
    	this.parents = parents;
    	// Appending this to the caller's vector makes the set the last ancestor on every child
    	// path cloned below.
    	this.parents.add(this);
    	this.readIter();
    }
    protected void readIter(){
    	while(this.iter.hasNext()){
    		EventNode node = this.iter.next();
    		
    		// Resources are tested before items and tuples in both branches; a node that matches
    		// none of the three types is dropped without adding a child.
    		if(!(model.isRegistered(node))){
	    		if(node.object() instanceof XBRLResource){
	    			// Each child receives its own shallow clone of the path, so siblings never
	    			// share one vector.
	    			this.objects.add(new DTSContainerXBRLResource("[Resource 2.2.15]: ",node,(Vector<DTSTreeNode>)parents.clone(),model));
	    		}else if(node.object() instanceof XBRLItem){
	    			this.objects.add(new DTSContainerXBRLItem("[Item 2.2.9]: ",node,(Vector<DTSTreeNode>)parents.clone(),model));
	    		}else if(node.object() instanceof XBRLTuple){
	    			this.objects.add(new DTSContainerXBRLTuple("[Tuple 2.2.10]: ",node,(Vector<DTSTreeNode>)parents.clone(),model));
	    		}
    		}else{
    			if(node.object() instanceof XBRLResource){
	    			this.objects.add(new DTSContainerXBRLResourcePointer("[Resource 2.2.15]: ",node,(Vector<DTSTreeNode>)parents.clone(),model));
	    		}else if(node.object() instanceof XBRLItem){
	    			this.objects.add(new DTSContainerXBRLItemPointer("[Item 2.2.9]: ",node,(Vector<DTSTreeNode>)parents.clone(),model));
	    		}else if(node.object() instanceof XBRLTuple){
	    			this.objects.add(new DTSContainerXBRLTuplePointer("[Tuple 2.2.10]: ",node,(Vector<DTSTreeNode>)parents.clone(),model));
	    		}
    		}
    	}
    }
}
