/*
 * Builds a tree of column headers over tree nodes and lays it out as a grid. setRowNumbers gives
 * each header its level and the depth below it, getLength counts the leaf columns a header spans,
 * and setColNumbers gives each header its starting column. findNodeAndGetCol maps a tree node back
 * to that column, so setColNumbers must run first.
 */
package com.elbeno.xbrl.dts;

import java.util.Vector;

import javax.swing.tree.MutableTreeNode;

/**
 * A node in a tree of column headers, each wrapping a tree node and spanning one or more columns.
 */
public class ConceptHeader {
	private ConceptHeader parent;
	private XBRLTreeNode el = null;
	private Vector<ConceptHeader> subItems = null;
	private short col = -1;
	private int levelsDown = -1;
	private int level = -1;
	private short headerLength = -1;

	private static ConceptHeader[] emptyArray = new ConceptHeader[0];

	/**
	 * Sets the level of each header and, from every leaf upwards, the maximum depth below each ancestor.
	 */
	private class PathTracker {
		/**
		 * All the work happens in the constructor. Each leaf walks up its ancestors and raises
		 * their levelsDown to at least its distance from them. For example, a leaf two levels
		 * below the root sets its parent to 1 and the root to 2.
		 */
		public PathTracker(ConceptHeader chThis, int lev) {
			chThis.level = lev;
			if(chThis.getChildren().length==0) {
				chThis.levelsDown = 0;
				int depthUp = 0;
				ConceptHeader chCurrent = chThis;
				while( (chCurrent = chCurrent.getParent()) != null) {
					chCurrent.levelsDown = Math.max(chCurrent.levelsDown, depthUp+1);
					depthUp ++;
				}
			} else {
				for(ConceptHeader basket: chThis.getChildren()) new PathTracker(basket, lev+1);
			}
		}
	}

	public ConceptHeader(ConceptHeader parent, XBRLTreeNode el) { this.parent=parent; this.el=el; }
	public XBRLTreeNode getNode() { return el; }

	public void setRowNumbers(int i) {
		new PathTracker(this, i);
	}

	public ConceptHeader getParent() { return parent; }
	public ConceptHeader getRoot() { if(getParent()==null) return this; return getParent().getRoot(); }

	public short getLength() {
		// Cached on the first call, so children added later do not change it; a header without
		// children spans 1 column.
		if(headerLength<0) {
			short n=0;
			if(subItems!=null) {
				for(ConceptHeader child: subItems) {
					n+=child.getLength();
				}
			}
			headerLength = (short)Math.max(1, n);
		}
		return headerLength;
	}

	public int getLevelsDown() {
		// Gives the distance from this header to the deepest leaf of the whole tree, not just its
		// own subtree. With the root at level 0 and root levelsDown of 2, a level-1 header returns
		// 1.
		return getRoot().levelsDown - level;
	}

	public short findNodeAndGetCol(MutableTreeNode treeNode) {
		if(el.equals(treeNode)) return col;
		if(subItems==null) return -1;
		for(ConceptHeader child: subItems) {
			short rv = child.findNodeAndGetCol(treeNode);
			if(rv>=0) return rv;
		}
		return -1;
	}

	/**
	 * The first child starts at the parent's column, and each later child starts after the spans
	 * of the children before it. Under column 0, children of lengths 2 and 1 get columns 0 and 2.
	 */
	public void setColNumbers(short amount) {
		col=amount;
		if(subItems!=null && subItems.size()>0) {
			short n=col;
			for(ConceptHeader child: subItems) {
				child.setColNumbers(n);
				n+=child.getLength();
			}
		}
	}

	public void addChild(ConceptHeader basket) {
		if(subItems==null) subItems = new Vector<ConceptHeader>();
		subItems.add(basket);
	}

	public ConceptHeader[] getChildren() {
		if(subItems==null) return emptyArray;
		ConceptHeader[] ret = new ConceptHeader[subItems.size()];
		return subItems.toArray(ret);
	}

	public short getCol() { return col; }
}
