/*
 * Top node of the DTS tree, with exactly three fixed children: the DTS root URI, its concepts and
 * its resources. The constructor first adds itself to the shared path vector. It then gives each
 * object list its own clone of that vector, so nodes added while building one branch never appear
 * in the other's path. Concept and resource fragments go through OrderedFragmentsList before they
 * are iterated. The node answers getChild, getIndexOfChild and getChildCount itself instead of
 * using DefaultMutableTreeNode's child list.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.OrderedFragmentsList;
import com.elbeno.xbrl.comparator.XMLFragmentIterator;
import com.elbeno.xbrl.om.DTSContainer;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class DTSContainerRoot extends DefaultMutableTreeNode implements
		DTSTreeNode {
	private static final long serialVersionUID = 3182528269391796226L;

	private DTSContainerURI uri;
	private DTSContainerXBRLObjects concepts;
	private DTSContainerXBRLObjects resources;

	public DTSContainerRoot(DTSContainer DTS, Vector<DTSTreeNode> nodes,DTSTreeModel model) {
		nodes.add(this);
		this.uri = new DTSContainerURI("[URI 2.2.1.1]: ", DTS.getRootURI());
		this.concepts = new DTSContainerXBRLObjects("[Concepts 2.2.1.2]",new XMLFragmentIterator(new OrderedFragmentsList(DTS.getConcepts(), null)), (Vector<DTSTreeNode>) nodes.clone(), model);
		this.resources = new DTSContainerXBRLObjects("[Resources 2.2.1.3]",new XMLFragmentIterator((new OrderedFragmentsList(DTS.getResources(), null))), (Vector<DTSTreeNode>) nodes.clone(),model);
	}

	@Override
	public int getChildCount() {
		return 3;
	}
	
	public String toString() {
		return "Root of a DTS";
	}

	@Override
	public DTSTreeNode getChild(int pos) {
		// Each test decrements pos, so 1 reaches concepts and 2 resources; every other position,
		// negative ones included, yields null.
		if (pos == 0)
			return uri;
		if (--pos == 0)
			return concepts;
		if (--pos == 0)
			return resources;
		if (--pos == 0)
			return null;
		return null;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public Icon selectIcon(boolean isExpanded, boolean isleaf) {
		return null;
	}

	@Override
	public int getIndexOfChild(Object child) {
		if (child == uri)
			return 0;
		else if (child == concepts)
			return 1;
		else if (child == resources)
			return 2;
		else
			return -1;
	}
}
