/*
 * Tree node that stands for a link to another event node: it is built as an XML document container
 * with no node of its own and gives out the target through getPointed.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;

import java.util.Vector;

public class DTSContainerPointer extends DTSContainerXMLDocument {

	private static final long serialVersionUID = 1552364067298737213L;

	private EventNode remote;
	public DTSContainerPointer(String prefix, EventNode remote, Vector<DTSTreeNode> nodes, DTSTreeModelI model) {
		// The superclass receives a null event node, so the pointed node is held only in remote.
		super(prefix, (EventNode)null, false, nodes, model);
		this.remote = remote;
	}
	public EventNode getPointed(){
		return remote;
	}
}
