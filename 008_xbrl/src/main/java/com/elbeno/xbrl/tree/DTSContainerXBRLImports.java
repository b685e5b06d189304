/*
 * Lists the import nodes of a taxonomy. Imports the model already knows are reused as existing
 * nodes; the others are built fresh, each with its own clone of the ancestor vector.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event;

import java.util.Iterator;
import java.util.Vector;

public class DTSContainerXBRLImports extends DTSContainerSet {

	private static final long serialVersionUID = 2905124965778488799L;
	private Vector<DTSTreeNode> parents;
	private DTSTreeModelI model;

	public DTSContainerXBRLImports(String label, Iterator<Event.EventNode> iter, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		super(label, iter);
		// Adds this node to the caller's vector, so every import built below sees it as its last
		// ancestor.
		parents.add(this);
		this.parents = parents;
		this.model = model;
	}
	
	@Override
	protected void readIter() {
		while (this.iter.hasNext()) {
			Event.EventNode node = this.iter.next();			
			// For a registered node, the existing import node at the end of the first path the
			// model reports is reused instead of building a second copy.
			if (this.model.isRegistered(node)) {
				this.objects.add((DTSContainerXBRLImport)this.model.getPathsTo(node)[0].getLastPathComponent());
			}
			else {
				this.objects.add(new DTSContainerXBRLImport("[Import 2.2.4]: ", node, (Vector<DTSTreeNode>)parents.clone(), model));
			}			
		}
	}

}
