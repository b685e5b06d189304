/*
 * A set node that turns each relationship event node from an iterator into either a pointer node,
 * when the model has it registered, or a full relationship node. The constructor appends this set
 * to the parents vector it receives and keeps that vector; the callers shown pass a clone.
 */
package com.elbeno.xbrl.tree.versioning;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.tree.DTSContainerSet;
import com.elbeno.xbrl.tree.DTSContainerXBRLRelationshipPointer;
import com.elbeno.xbrl.tree.DTSTreeNode;

import java.util.Iterator;
import java.util.Vector;

public class DTSContainerXBRLRelationships extends DTSContainerSet {

	private static final long serialVersionUID = 1045036742842425098L;
	private Vector<DTSTreeNode> parents;
	private DTSTreeModel model;
	
	public DTSContainerXBRLRelationships(String s, Iterator<Event.EventNode> i, Vector<DTSTreeNode> parents, DTSTreeModel model) {
		super(s, i);
		this.parents = parents;
		this.parents.add(this);
		this.model = model;
	}

	@Override
	protected void readIter() {
		Event.EventNode n;
		while ( iter.hasNext() ) {
			n = iter.next();
			if ( model.isRegistered(n)) {
				objects.add(new DTSContainerXBRLRelationshipPointer("[Relationship 2.2.14]: ", n, (Vector<DTSTreeNode>)parents.clone(),model));
			} else {
				objects.add(new DTSContainerXBRLRelationship("[Relationship 2.2.14]: ", n, (Vector<DTSTreeNode>)parents.clone(),model));
			}
		}
	}
}
