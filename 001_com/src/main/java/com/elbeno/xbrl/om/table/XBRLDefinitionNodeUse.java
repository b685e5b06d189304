/*
 * Records a definition node used under a parent node through a relationship, and keeps that
 * relationship's order so sibling uses can be sorted. Sorting compares the order first, then the
 * node labels, then the nodes' string forms. The remaining methods forward to the wrapped node.
 */
package com.elbeno.xbrl.om.table;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.table.definition.XBRLDefinitionNode;

public class XBRLDefinitionNodeUse  implements Comparable<XBRLDefinitionNodeUse> {
	private Double order = 1.0;
	private XBRLDefinitionNode definitionNode;
	/**
	 * createDefinitionNodeUse sets this from its argument, so it is null only when the caller
	 * passes null.
	 */
	private XBRLDefinitionNode parent = null;
	
	private XBRLDefinitionNodeUse() {
		
	}
	
	private XBRLDefinitionNodeUse(XBRLDefinitionNode parent) {
		this.parent = parent;
	}
	
	public static XBRLDefinitionNodeUse createDefinitionNodeUse(XBRLRelationship relationship, XBRLDefinitionNode definitionNode, XBRLDefinitionNode parent) {
		XBRLDefinitionNodeUse use = new XBRLDefinitionNodeUse(parent);
		
		use.order = relationship.getOrder();
		use.definitionNode = definitionNode;
		
		return use;
	}

	@Override
	public int compareTo(XBRLDefinitionNodeUse o) {
		int toCompare = order.compareTo(o.order);
		if (toCompare == 0) {
			toCompare = orderCompareDeep(definitionNode, o.definitionNode);		
		}
		return toCompare;
	}

	private int orderCompareDeep(XBRLDefinitionNode defNode1, XBRLDefinitionNode defNode2) {
		String defNode1Label = defNode1.getLabel();
		String defNode2Label = defNode2.getLabel();
		// Labels decide only when both exist and differ, so "A" sorts before "B". A missing label
		// on either side, or two equal labels, falls back to comparing the toString() output.
		if (defNode1Label != null && defNode2Label != null && !defNode1Label.equals(defNode2Label))
			return defNode1Label.compareTo(defNode2Label);
		else
			return defNode1.toString().compareTo(defNode2.toString());	
	}
	
	public XBRLDefinitionNode getDefinitionNode() {
		return definitionNode;
	}
	
	public XBRLDefinitionNode getParent() {
		return parent;
	}
	
	public boolean isOpen() {
		return getDefinitionNode().isOpen();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(" Order=");
		builder.append(order);
		builder.append(" DefNode=");
		builder.append(definitionNode);
		return builder.toString();
	}

	public void resetTable() {
		if (definitionNode != null)
			definitionNode.resetTable();
	}

	public String getTagSelector() {
		return getDefinitionNode().getTagSelector();
	}

	/**
	 * A use with no definition node counts as not closed.
	 */
	public boolean isAsClosed() {
		if (definitionNode == null)
			return false;
		else
			return definitionNode.isAsClosed();
	}
}
