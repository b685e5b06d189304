/*
 * Base leaf node for the tree: it holds a text label and reports no children, no index and no
 * icon. The specific containers extend it and append their value to label.
 */
package com.elbeno.xbrl.tree;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class DTSContainerSimple extends DefaultMutableTreeNode implements DTSTreeNode {

	private static final long serialVersionUID = -8801894961931148435L;

	protected String label;
	
	protected DTSContainerSimple(String error,String suffix){
		this.label = (suffix == null)? error: suffix;
	}

	@Override
	public DTSTreeNode getChild(int index) {
		return null;
	}
	@Override
	public int getChildCount(){
		return 0;
	}

	@Override
	public boolean isLeaf(){
		return true;
	}

	@Override
	public Icon selectIcon(boolean isExpanded, boolean isleaf){
		return null;
	}
	
	@Override
	public int getIndexOfChild(Object child){
		return -1;
	}

	public String toString() {
		return label;
	}
	
}
