/*
 * Lazily built list of usedOn nodes for a role or arcrole type. The constructor appends itself to
 * the path vector it receives, so callers pass a clone.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;

import java.util.Iterator;
import java.util.Vector;

public class DTSContainerUsedOns extends DTSContainerSet {

	private static final long serialVersionUID = -8142740362112676211L;
	private Vector<DTSTreeNode> parents;
	private DTSTreeModelI model;
	public DTSContainerUsedOns(String prefix, Iterator<EventNode> it, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		super((prefix == null?"Used On:" : prefix),it);
		parents.add(this);
		this.parents = parents;
		this.model = model;
	}

	@Override
	protected void readIter() {
		while(iter.hasNext()){
			EventNode e = iter.next();
				
			// A fresh clone for each child keeps additions made while building one usedOn out of
			// its siblings' paths and out of this node's own vector.
			this.objects.add(new DTSContainerUsedOn("[UsedOn 2.2.7]: ", e, (Vector<DTSTreeNode>) this.parents.clone(), model));
			
		}		
	}

}
