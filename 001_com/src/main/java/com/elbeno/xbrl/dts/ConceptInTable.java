package com.elbeno.xbrl.dts;

/**
 * Row and column of a cell holding a given concept node.
 */
public class ConceptInTable { 
	private int row;
	private short column;
	private XBRLTreeNode el;

	/**
	 * The column is a short, matching the column numbers kept by ConceptHeader.
	 */
	public ConceptInTable(int row2, short col, XBRLTreeNode n) { row=row2; column=col; el=n; }
	public short getColumn() { return column; }
	public XBRLTreeNode getNode() { return el; }
	public int getRow() { return row; }
}
