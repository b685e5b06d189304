/*
 * A tree of CellSets for one axis, built on Vector so that each set's child sets are its elements;
 * a set with no children is a leaf.
 */
package com.elbeno.xbrl.om.table.layout;

import com.elbeno.xbrl.om.table.Axis;

import java.util.Collection;
import java.util.Vector;

public class CellSet extends Vector<CellSet> {
	private Vector<Cell> cells = null;
	private Axis axis;

	private static final long serialVersionUID = 5989873623204028724L;

	public CellSet(Axis axis, XBRLTableLayout effectiveTable) {
		super();
		this.axis = axis;
	}
	
	public boolean isLeaf() {
		return this.isEmpty();
	}
	
	public Collection<Cell> getCells() {
		return this.cells;
	}

	public Axis getAxis() {
		return axis;
	}

	/**
	 * Empties the cells and this set's own child list, but does not recurse into the child sets.
	 */
	public void clear() {
		axis = null;
		
		if (cells != null) {
			for (Cell cell : cells) {
				cell.clear();
			}
			cells.clear();
			cells = null;
		}
		super.clear();
	}
}
