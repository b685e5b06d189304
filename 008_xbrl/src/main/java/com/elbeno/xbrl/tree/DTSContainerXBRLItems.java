/*
 * Lists the items of a taxonomy and builds their nodes when the base set reads its iterator. Items
 * the model has not registered get a full item node. Registered ones get a lightweight pointer, so
 * each item's full subtree appears only once.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event;

import java.util.Iterator;
import java.util.Vector;

public class DTSContainerXBRLItems extends DTSContainerSet {
	private static final long serialVersionUID = -2216663755092090676L;
	private Vector<DTSTreeNode> parents;
	private DTSTreeModelI model;
	
	public DTSContainerXBRLItems(String label, Iterator<Event.EventNode> iter, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		super(label==null?"Items: ":label, iter);
		// Changes the caller's vector, so every item node cloned from it has this list as its last
		// ancestor.
		parents.add(this);
		this.parents = parents;
		this.model = model;
		this.label = label==null?"Items ":label;
	}
	
	@Override
	protected void readIter() {
		while (this.iter.hasNext()) {
			Event.EventNode node = this.iter.next();						
			// Checked for each node as it is read, so whether an item gets a full node or a
			// pointer depends on what the model holds at that moment.
			if (!this.model.isRegistered(node)) {
				this.objects.add(new DTSContainerXBRLItem("[Item 2.2.9]: ", node, (Vector<DTSTreeNode>)parents.clone(), model));
			}
			else {
				this.objects.add(new DTSContainerXBRLItemPointer("[Item 2.2.9]: ", node, (Vector<DTSTreeNode>)parents.clone(), model));
			}			
		}
	}

}
