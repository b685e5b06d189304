/*
 * Collects a stream of relationship nodes into a set, adding a full relationship container for
 * each node the model has not registered and a pointer for each node it has. The constructor joins
 * the shared ancestor path and stores the model; readIter does the filling.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;

import java.util.Iterator;
import java.util.Vector;

public class DTSContainerXBRLRelationships extends DTSContainerSet{

	private static final long serialVersionUID = 8560116011710009759L;
	private Vector<DTSTreeNode> parents;
	private DTSTreeModelI model;
	public DTSContainerXBRLRelationships(String title,Iterator<EventNode> iter, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		super((title==null)?"Relationships: ":title,iter);		
		parents.add(this);
		this.parents=parents;
		this.model=model;
	}
	
	@Override
	protected void readIter() {
		while(this.iter.hasNext()){
			EventNode node = this.iter.next();
			if(!model.isRegistered(node))
				this.objects.add(new DTSContainerXBRLRelationship("[Relationship 2.2.13]: ",node, (Vector<DTSTreeNode>)parents.clone(),model));
			else
				this.objects.add(new DTSContainerXBRLRelationshipPointer("[Relationship 2.2.13]: ",node, (Vector<DTSTreeNode>)parents.clone(),model));
			
		}		
	}

}
