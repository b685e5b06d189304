/*
 * Builds the header tree for a structural breakdown. Headers for the first breakdown become the
 * top level, and each later breakdown is grafted under every leaf by combineNodes, so later
 * breakdowns nest inside earlier ones. During building bCallrenumber is false, so
 * CellHeader.addChildren does not renumber. Afterwards the whole tree is numbered once and indexed
 * by row, and fillHoles adds roll-up cells where a row leaves columns uncovered. From then on
 * every addChildren renumbers the whole tree.
 */
package com.elbeno.xbrl.om.table.layout;

import com.elbeno.xbrl.om.table.HasParentChildAttribute.ParentChildEnum;
import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.definition.XBRLAspectNode;
import com.elbeno.xbrl.om.table.definition.XBRLBreakdown;
import com.elbeno.xbrl.om.table.definition.XBRLDefinitionNode;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralBreakdown;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralNode;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class EffectiveBreakdown {
	private Collection<Group> groups = new LinkedList<Group>();
	private Collection<CellHeader> nodes = new LinkedList<CellHeader>();
	private boolean bCallrenumber = true;
	
	public EffectiveBreakdown(XBRLStructuralBreakdown structuralBreakdown) {
		super();
		// With a single breakdown only the first branch runs; with several, only the first
		// breakdown takes it and the rest go to combineNodes.
		boolean bMultipleBreakDowns = structuralBreakdown.getNBreakdowns() > 1;
		boolean bFirst = true;
		
		bCallrenumber = false;
		// The finally block restores bCallrenumber even if building throws, so later addChildren
		// calls still renumber.
		try {
			for (XBRLBreakdown breakdown : GeneralIterable.asIterator(structuralBreakdown.getBreakdowns())) {
				
				Group group = new Group(breakdown);
				groups.add(group);
				if (!bMultipleBreakDowns || bFirst) {
					// First level of ordinals
					for (XBRLStructuralNode node : GeneralIterable.asIterator(structuralBreakdown.getNodes(breakdown))) {
						int nValueCount = node.getValueCount();
						ParentChildEnum parentChild = structuralBreakdown.getTable().getEffectiveParentChild(breakdown);
						
						OpenCellHeader openCellHeader = null;
						
						// Set up open cell to collate cell
						if (isOpen(node)) {
							openCellHeader = new OpenCellHeader(group, node, null, this);
						}
						
						// Open node first - unless child first
						if ((parentChild == ParentChildEnum.PARENT_FIRST || parentChild == ParentChildEnum.UNDEFINED) && isOpen(node)) {
							nodes.add(openCellHeader);
						}
						
						// Add real nodes
						for (int i = 0; i < nValueCount; i++) {
							CellHeader cellHeader = new CellHeader(group, node, null, openCellHeader, this, i);
							nodes.add(cellHeader);
						}
						
						// Open node last if child first
						if (parentChild == ParentChildEnum.CHILDREN_FIRST && isOpen(node)) {
							nodes.add(openCellHeader);
						}
						
					}
				} else {
					combineNodes(nodes, structuralBreakdown, breakdown, group);
				}
				
				bFirst = false;
			}
			
			// With no breakdowns a blank group is still added, so getGroups yields at least one
			// group.
			if (groups.isEmpty()) {
				groups.add(new Group(XBRLBreakdown.blankBreakdown));
			}
		} finally {
			bCallrenumber = true;
		}
		
		// Holds {deepest row, last column}; the last column is the bound up to which fillHoles
		// pads each row.
		int[] maxRowColumn = this.renumber();
		//fix holes in the cells
		TreeMap<Integer, SortedSet<CellHeader>> rows = new TreeMap<Integer, SortedSet<CellHeader>>();
		this.classifyCellsByLevel(nodes, rows);
		
		HashSet<Integer> fixedRows = new HashSet<Integer>();
		this.fillHoles(structuralBreakdown.getTable(), nodes, maxRowColumn[0], maxRowColumn[1], rows, fixedRows);
	}
	
	private void classifyCellsByLevel(Collection<CellHeader> cells, TreeMap<Integer, SortedSet<CellHeader>> rows) {
		for(CellHeader cell : cells) {
			int rowNumber = cell.getRowNumber();
			SortedSet<CellHeader> oneRow = rows.get(rowNumber);
			if(oneRow == null) {
				// Ordered by column only, so a second header with the same row and column is not
				// added to the set.
				oneRow = new TreeSet<CellHeader>(new Comparator<CellHeader>() {

					@Override
					public int compare(CellHeader o1, CellHeader o2) {
						int col1 = o1.getColNumber();	
						int col2 = o2.getColNumber();
						if(col1 < col2) {
							return -1;
						}
						if(col1 > col2){
							return 1;
						}
						return 0;
					}
				});
				
				rows.put(rowNumber, oneRow);
			}
			
			oneRow.add(cell);
			this.classifyCellsByLevel(cell.getChildren(), rows);
		}
	}
	
	/**
	 * Each row is fixed once, in the depth-first order in which it is first met. cells is copied
	 * to an array first because fixLevel adds children to headers of the row above, whose child
	 * list may be the very collection iterated here.
	 */
	private void fillHoles(XBRLStructuralTable table, Collection<CellHeader> cells, int maxRow, int maxColumn, TreeMap<Integer, SortedSet<CellHeader>> rows, HashSet<Integer> fixedRows) {
		int cellCount = cells.size();
		if(cellCount == 0) {
			return;
		}
		
		CellHeader[] cellArray = cells.toArray(new CellHeader[cellCount]);
		
		for(CellHeader cell : cellArray) {
			int rowNumber = cell.getRowNumber();
			if(!fixedRows.contains(rowNumber)) {
				//we have no holes on this level yet, try to add hole cells
				fixedRows.add(rowNumber);
				fixLevel(table, cells, rowNumber, maxColumn, rows);
			}
			fillHoles(table, cell.getChildren(), maxRow, maxColumn, rows, fixedRows);
		}
	}
	
	private void fixLevel(XBRLStructuralTable table, Collection<CellHeader> cells, int rowNumber, int maxColumn, TreeMap<Integer, SortedSet<CellHeader>> rows) {
		SortedSet<CellHeader> oneRow = rows.get(rowNumber);
		CellHeader[] array = new CellHeader[oneRow.size()];
		oneRow.toArray(array);
		
		// Columns are 1-based; expectedColumn is where the next header should start if the row has
		// no gap.
		int expectedColumn = 1;
		for(CellHeader cell : array) {
			int actualColumn = cell.getColNumber();
			// A gap: the leaf headers of the row above, taken in column order and stopping at the
			// one that starts at this header's column, each receive a roll-up child placed at
			// their own column.
			if(actualColumn > expectedColumn) {
				//fill the hole
				SortedSet<CellHeader> parentRow = rows.get(rowNumber - 1);
				CellHeader[] array2 = new CellHeader[parentRow.size()];
				parentRow.toArray(array2);
				
				for(CellHeader parent : array2) {
					if(parent.getColNumber() == actualColumn) {
						break;
					}
					
					if(parent.isLeaf()) {
						//create hole cell
						ParentChildEnum parentChild = this.getEffectiveParentChild(table, cell);
						
						XBRLStructuralNode rollUpNode = XBRLStructuralNode.createRollup(table, parent.getTableStructuralNode(), 
								null, null, parentChild);
						CellHeader holeCell = new CellHeader(parent.getGroup(), rollUpNode, parent, 
								null, this, 0);
						holeCell.setRowColumnNumber(rowNumber, parent.getColNumber());
						
						// bCallrenumber is true by now, so this add renumbers the whole breakdown.
						parent.addChildren(holeCell);
						oneRow.add(holeCell);
					}
				}
				
				expectedColumn = actualColumn;
			}
			
			expectedColumn += cell.getSpan();
		}
		
		// Pads the right end of the row: each column up to maxColumn that is covered by a header
		// in the row above gets a roll-up child of that header at that column; a column with no
		// covering header is skipped.
		while(expectedColumn <= maxColumn) {
			SortedSet<CellHeader> parentRow = rows.get(rowNumber - 1);;
			CellHeader parent = this.findParentCell(expectedColumn, parentRow);
			if(parent != null) {
				ParentChildEnum parentChild = this.getEffectiveParentChild(table, parent);
				
				XBRLStructuralNode rollUpNode = XBRLStructuralNode.createRollup(table, parent.getTableStructuralNode(), 
						null, null, parentChild);
				CellHeader holeCell = new CellHeader(parent.getGroup(), rollUpNode, parent, 
						null, this, 0);
				holeCell.setRowColumnNumber(rowNumber, expectedColumn);
				
				parent.addChildren(holeCell);
				oneRow.add(holeCell);
				
			}
			expectedColumn++;
		}
	}

	private ParentChildEnum getEffectiveParentChild(XBRLStructuralTable table, CellHeader cell) {
		XBRLStructuralNode node = cell.getTableStructuralNode();
		XBRLDefinitionNodeUse use = node.getBase();
		// Roll-up nodes have no base, so the walk climbs structural parents to the first node that
		// has one, and gives UNDEFINED if it runs out of parents.
		while(use == null) {
			//ROLLUP node, go for the parent
			use = node.getBase();
			if(use == null) {
				node = node.getParent();
			}
			
			if(node == null) {
				return ParentChildEnum.UNDEFINED;
			}
		}
		return table.getEffectiveParentChild(use.getDefinitionNode());
	}
	
	/**
	 * Skips headers starting after column and returns the first with column + span past it, or
	 * null.
	 */
	private CellHeader findParentCell(int column, SortedSet<CellHeader> row) {
		for(CellHeader parent : row) {
			int parentColumn = parent.getColNumber();
			if(parentColumn > column) {
				continue;
			}
			
			// Example: for column 4 and headers at columns 1 (span 2) and 3 (span 3), 1+2 is not
			// past 4 but 3+3 is, so the header at column 3 is returned.
			if(parentColumn + parent.getSpan() > column) {
				return parent;
			}
		}
		
		return null;
	}

	/**
	 * Read by CellHeader.addChildren to decide whether to renumber.
	 */
	boolean bCallRenumber() {
		return bCallrenumber;
	}

	/**
	 * When this breakdown has no nodes, the collection passed in is emptied; on the first call
	 * that removes every header built so far. Otherwise every current leaf gets the breakdown's
	 * headers, ordered as in the constructor, and inner headers are recursed into: leaves A and B
	 * with breakdown nodes X and Y become A[X, Y] and B[X, Y].
	 */
	private void combineNodes(Collection<CellHeader> cellHeaders, XBRLStructuralBreakdown structuralBreakdown, XBRLBreakdown breakdown, Group group) {
		if (structuralBreakdown.getNodeCount(breakdown) == 0) {
			cellHeaders.clear();
		}
		
		for (CellHeader cellHeader : cellHeaders) {
			if (cellHeader.isLeaf()) {
				for (XBRLStructuralNode node : GeneralIterable.asIterator(structuralBreakdown.getNodes(breakdown))) {
					int nValueCount = node.getValueCount();
					ParentChildEnum parentChild = structuralBreakdown.getTable().getEffectiveParentChild(breakdown);
					
					OpenCellHeader openCellHeader = null;
					
					// Set up open cell to collate cell
					if (isOpen(node)) {
						openCellHeader = new OpenCellHeader(group, node, cellHeader, this);
					}
					
					// Open node first - unless child first
					if ((parentChild == ParentChildEnum.PARENT_FIRST || parentChild == ParentChildEnum.UNDEFINED) && isOpen(node)) {
						cellHeader.addChildren(openCellHeader);
					}
					
					// Add real nodes
					for (int i = 0; i < nValueCount; i++) {
						cellHeader.addChildren(new CellHeader(group, node, cellHeader, openCellHeader, this, i));
					}
					
					// Open node last if child first
					if (parentChild == ParentChildEnum.CHILDREN_FIRST && isOpen(node)) {
						cellHeader.addChildren(openCellHeader);
					}	
				}
			} else {
				combineNodes(cellHeader.getChildren(), structuralBreakdown, breakdown, group);
			}
		}
	}
	
	private boolean isOpen(XBRLStructuralNode node) {
		XBRLDefinitionNodeUse use = node.getBase();
		if (use == null) {
			return false;
		}
		
		XBRLDefinitionNode base = use.getDefinitionNode();
		// Aspect nodes that depend only on the DTS are never treated as open, whatever
		// base.isOpen() says.
		if (base instanceof XBRLAspectNode) {
			XBRLAspectNode aspectNode = (XBRLAspectNode) base;
			if (aspectNode.isDTSDependantOnly()) {
				return false;
			}			
		}
		
		return base.isOpen();
	}
	
	public Iterator<Group> getGroups() {
		return groups.iterator();
	}
	
	public Iterator<CellHeader> getCellHeaders() {
		return nodes.iterator();
	}

	/**
	 * Top-level headers sit in row 1, starting at column 1 and advancing by span: spans 2 and 3
	 * give columns 1 and 3 and a last column of 5. With no headers the result is {1, 0}.
	 */
	public int[] renumber() {
		int maxRow = 1;
		int i = 1;
		
		for (CellHeader header : nodes) {
			maxRow = Math.max(maxRow, header.setRowColumnNumber(1, i));
			i += header.getSpan();
		}
		
		return new int[] {maxRow, i - 1};
	}

	public void resetDistanceToLeaf() {
		for (CellHeader header : nodes) {
			resetDistanceToLeaf(header);
		}		
	}


	/**
	 * Visits every header depth first; each must have a structural node, because
	 * CellHeader.resetDistanceToLeaf needs its consolidator.
	 */
	private void resetDistanceToLeaf(CellHeader rootHeader) {
		rootHeader.resetDistanceToLeaf();
		for(CellHeader header : rootHeader.getChildren()) {
			this.resetDistanceToLeaf(header);
		}
	}


	/**
	 * Sets both lists to null, so no other method of this object can be used after it.
	 */
	public void clear() {
		if (nodes != null) {
			for (CellHeader node : nodes) {
				node.clear();
			}
			nodes.clear();
			nodes = null;
		}
		
		if (groups != null) {
			groups.clear();
			groups = null;
		}
	}
}
