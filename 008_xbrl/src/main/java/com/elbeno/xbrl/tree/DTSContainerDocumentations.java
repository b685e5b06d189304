/*
 * Groups documentation nodes under one set node, turning each iterator item into a documentation
 * container with its own copy of the parents path. Unlike the attribute set, this constructor does
 * not call readIter, so children appear only once readIter runs.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.om.exLinks.XBRLDocumentation;

import java.util.Iterator;
import java.util.Vector;

public class DTSContainerDocumentations extends DTSContainerSet {
	private static final long serialVersionUID = -7930471614850676776L;
	private Vector<DTSTreeNode> parents;
	private DTSTreeModelI tm;

	public DTSContainerDocumentations(String title, Iterator<Event.EventNode> iter, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		super(title==null ? "Documentation set: " : title,iter);
		parents.add(this);
		label=title==null ? "Documentation set: " : title;
		this.parents=parents;
		tm=model;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void readIter() {
		while (iter.hasNext()) {
			objects.add(new DTSContainerDocumentation((XBRLDocumentation)iter.next(),(Vector<DTSTreeNode>)parents.clone(),tm));
		}
	}
}
