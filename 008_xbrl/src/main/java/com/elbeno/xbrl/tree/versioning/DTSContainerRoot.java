/*
 * Builds the root node of a Swing tree over one DTS, with three children in fixed order: the DTS
 * root URI, a set node over its concepts and a set node over its resources. The constructor builds
 * all three at once, and getChild and getIndexOfChild map between them and positions 0 to 2. The
 * parents vector passed in is extended with this node. Each set child then receives its own clone
 * of that vector, so nodes built beneath one child leave the other's chain alone.
 */
package com.elbeno.xbrl.tree.versioning;

import com.elbeno.xbrl.comparator.OrderedFragmentsList;
import com.elbeno.xbrl.comparator.XMLFragmentIterator;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.tree.DTSContainerURI;
import com.elbeno.xbrl.tree.DTSTreeNode;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class DTSContainerRoot extends DefaultMutableTreeNode implements DTSTreeNode {

	private static final long serialVersionUID = 6593931569711977740L;

	private DTSContainerURI uri;
	private DTSContainerXBRLResources concepts;
	private DTSContainerXBRLResources resources;
	/**
	 * Stays 0 when the constructor receives a null DTS, so such a root reports no children even
	 * though isLeaf returns false.
	 */
	private int childCount = 0;
	
	public DTSContainerRoot(DTSContainer dts, Vector<DTSTreeNode> parents, DTSTreeModel model) {
		// Added before the null check, so the caller's vector gains this node even when no
		// children are built.
		parents.add(this);
		
		if ( dts == null ) {
			return;
		}
		
		// Each label gets an extra numeric suffix inside the brackets only when the model's
		// advanced GUI flag is set.
		uri = new DTSContainerURI("[URI"+(model.isAdvancedGUI()?" 2.2.1.1":"")+"]: ",dts.getRootURI()); 
		OrderedFragmentsList out = new OrderedFragmentsList(dts.getConcepts(), null);
		concepts = new DTSContainerXBRLResources("[Concepts"+(model.isAdvancedGUI()?" 2.2.1.2":"")+"]: ",
				new XMLFragmentIterator(out),(Vector<DTSTreeNode>)parents.clone(),model);
		
		out = new OrderedFragmentsList(dts.getResources(), null);
		
		resources =  new DTSContainerXBRLResources("[Resources"+(model.isAdvancedGUI()?" 2.2.1.3":"")+"]: ",
				new XMLFragmentIterator(out),(Vector<DTSTreeNode>)parents.clone(),model);
		
		childCount = 3;
	}
	
	@Override
	public int getChildCount() {
		return childCount;
	}

	@Override
	public String toString() {
		return "Root of a DTS";
	}
	
	@Override
	public DTSTreeNode getChild(int childIndex) {
		if ( childIndex == 0 ) {
			return uri;
		}
		childIndex--;
		if ( childIndex == 0 ) {
			return concepts ;
		}
		childIndex--;
		if ( childIndex == 0 ) {
			return resources;
		}
		childIndex--;
		return null;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public int getIndexOfChild(Object child) {
		if ( child == uri) {
			return 0;
		}
		if ( child == concepts ) {
			return 1;
		}
		if ( child == resources ) {
			return 2;
		}
		return -1;
	}
	
	@Override
	public Icon selectIcon(boolean selected, boolean leaf) {
		return null;
	}

}
