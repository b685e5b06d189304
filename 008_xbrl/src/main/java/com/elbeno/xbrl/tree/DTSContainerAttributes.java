/*
 * Groups attribute nodes under one set node, building one child per attribute taken from the
 * iterator. Each child gets its own copy of the parents path, and that path already ends with this
 * set.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event;

import java.util.Iterator;
import java.util.Vector;

public class DTSContainerAttributes extends DTSContainerSet {
	private static final long serialVersionUID = -6268740103341829893L;
	private DTSTreeModelI tm;
	private Vector<DTSTreeNode> parents;

	public DTSContainerAttributes(String title, Iterator<Event.EventNode> iter, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		super(title==null ? "Attributes: " : title,iter);
		tm=model;
		parents.add(this);
		this.parents=parents;
		// Runs last, after tm and parents are set, because readIter reads both.
		readIter();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void readIter() {
		while (iter.hasNext()) {
			Event.EventNodeXBRLAttribute attribute=(Event.EventNodeXBRLAttribute)iter.next();
			objects.add(new DTSContainerAttribute(attribute,(Vector<DTSTreeNode>)parents.clone(),tm));
		}
	}
}
