package com.elbeno.xbrl.om.table;

import java.util.Iterator;

/**
 * Access to the definition-node tree of a table or breakdown. isOpen concerns one axis breakdown,
 * hasOpen any axis of the table.
 */
public interface HasBreakdownTree {
	
	/**
	 * Gets all the nodes in the table (root of the axis breakdown trees), and all the nodes recursively in the breakdown tree.
	 */
	Iterator<XBRLDefinitionNodeUse> getBreakdownTree();
	
	/**
	 * Returns true if the node is a leaf.<br>
	 * For a edition cell, this means that the cell is not a subtable: only values can appear in the cell.<br>
	 * For a subtable, this means that the subtable's dropdown list can only have a text field.
	 * Moreover, if a cell is duplicated, its children are copies of the original cell children.    
	 * 
	 * @return the value of this property. {@code false} is returned if the property is not defined.
	 */
	boolean isLeaf();
	
	/**
	 * If this axis breakdown is open (has more than one definition nodes).
	 */
	boolean isOpen();
	
	/**
	 * If some axis of this table breakdown is open (has more than one definition nodes).
	 */
	boolean hasOpen();

	/**
	 * Total number of nodes in this breakdown.
	 */
	int getNumberOfNodes();
	
}
