/*
 * Lazily built list of arcrole-type nodes that adds itself to the given path vector and keeps that
 * vector to clone into new children.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;

import java.util.Iterator;
import java.util.Vector;

public class DTSContainerXBRLArcroleTypes extends DTSContainerSet {


	private static final long serialVersionUID = 4997502115781274933L;

	private Vector<DTSTreeNode> parents;
	private DTSTreeModelI model;
	
	public DTSContainerXBRLArcroleTypes(String prefix,Iterator<EventNode> it, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		super((prefix == null?"Arcrole Types: " : prefix),it);
		parents.add(this);
		this.parents = parents;
		this.model = model;
	}
	@Override
	protected void readIter() {
		while(this.iter.hasNext()){
			EventNode n = this.iter.next();
			// An arcrole type already registered in the model is reused through the last component
			// of its first path, so it is the same node wherever it appears; new ones get the
			// default "[Arcrole Type 2.2.6]: " caption.
			if(model.isRegistered(n)){
				objects.add((DTSContainerXBRLArcroleType) model.getPathsTo(n)[0].getLastPathComponent());
			}else{
				objects.add(new DTSContainerXBRLArcroleType(null, n, (Vector<DTSTreeNode>) parents.clone(), model));
			}
		}
	}
}
