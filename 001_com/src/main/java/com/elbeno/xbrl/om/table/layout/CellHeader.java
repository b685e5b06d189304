/*
 * Each CellHeader is one node of an axis header tree. The constructor keeps a clone of its
 * structural node's aspects consolidator and, through processStructuralNode, recursively builds
 * one child header per value of every child structural node. Layout comes from the tree: getSpan
 * sums the spans of the leaves, and setRowColumnNumber places children one row down, side by side
 * by span. EffectiveBreakdown owns the top-level headers and is told of every addChildren, so it
 * can renumber once building is over. Aspect, tag and label lookups walk up the parent chain
 * toward the root.
 */
package com.elbeno.xbrl.om.table.layout;

import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.definition.XBRLDefinitionNode;
import com.elbeno.xbrl.om.table.definition.XBRLOpenDefinitionNode;
import com.elbeno.xbrl.om.table.structural.Aspect;
import com.elbeno.xbrl.om.table.structural.AspectAndDistanceToLeaf;
import com.elbeno.xbrl.om.table.structural.AspectsConsolidator;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralNode;
import com.elbeno.xbrl.util.EmptyCollection;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CellHeader {
	private XBRLStructuralNode structuralNode;
	private AspectsConsolidator aspectsConsolidator;	
	private CellHeader parent;
	private OpenCellHeader openParent;
	private EffectiveBreakdown effectiveBreakdown;
	private LinkedList<CellHeader> children = null;
	private Group group;
	private int rowNumber = 0;
	private int colNumber = 0;
	private int openNodeValueIndex;
	private boolean bHasRollup = false;
	private boolean rollUpPositionLeft = false;
	/**
	 * With no structural node this header has no consolidator and no children: its span is 1, its
	 * label is empty and isUsable is true.
	 */
	public static CellHeader blankCellHeader = new CellHeader(null, null, null, null, null, 0);

	public CellHeader(Group group, XBRLStructuralNode structuralNode, CellHeader parent, OpenCellHeader openParent, EffectiveBreakdown effectiveBreakdown, int openNodeValueIndex) {
		super();
		this.structuralNode = structuralNode;
		// Merge-aspect changes made below go to this cloned consolidator rather than to the one
		// obtained from the structural node.
		this.aspectsConsolidator = structuralNode == null ? null : structuralNode.getAspectsConsolidator().clone();
		this.group = group;
		this.parent = parent;
		this.openParent = openParent;
		this.effectiveBreakdown = effectiveBreakdown;
		this.openNodeValueIndex = openNodeValueIndex;
		// Must run last, because the child headers built here read this header's group and
		// aspectsConsolidator through their parent field.
		processStructuralNode(structuralNode);		
	}
	
	
	private void processStructuralNode(XBRLStructuralNode structuralNode) {
		if (structuralNode != null) {
			Map<String, Map<Object, AspectAndDistanceToLeaf>> mergeAspects = null;
			
			// Merge aspects pass down only across a group boundary, that is, when this header's
			// group differs from its parent's; within one group nothing is copied.
			if (parent != null && parent.aspectsConsolidator != null && this.group != parent.group) {
				mergeAspects = parent.aspectsConsolidator.getMergeAspects(); 
			}
			
			int nNodes = 0;
			for (XBRLStructuralNode node : GeneralIterable.asIterator(structuralNode.getNodes())) {
				processChildStructuralNode(mergeAspects, node, nNodes);
				nNodes++;
			}
			
			// Once at least one child node was seen, the parent's merge aspects are cleared, even
			// if those nodes had no values and so produced no headers.
			if (mergeAspects != null && nNodes > 0) {
				parent.aspectsConsolidator.clearMergeAspects();
			}
		}
	}

	private void processChildStructuralNode(Map<String, Map<Object, AspectAndDistanceToLeaf>> mergeAspects, XBRLStructuralNode node, int nNodes) {
		// Sticky: once any child node is a roll-up, bHasRollup stays true for all later ones.
		bHasRollup |= node.isRollUp();
			
		// Left only when the roll-up is the first child node: [rollup, A] gives left, and [A,
		// rollup] gives right.
		if (bHasRollup && nNodes == 0) {
			rollUpPositionLeft = true;
		}
		
		int nValueCount = node.getValueCount();
		// One child header per value, with i stored as its value index; each child's constructor
		// recurses into its node's own children.
		for (int i = 0; i < nValueCount; i++) {
			CellHeader header = new CellHeader(group, node, this, null, effectiveBreakdown, i);
			this.addChildren(header);
			if (mergeAspects != null) {
				for (Map<Object, AspectAndDistanceToLeaf> aspects : mergeAspects.values()) {
					for (AspectAndDistanceToLeaf aspect : aspects.values()) {
						header.aspectsConsolidator.addMergeAspect(aspect.getAspect());
					}
				}
			}
		}
	}

	public int getRowNumber() {
		return rowNumber;
	}	
	public int getColNumber() {
		return colNumber;
	}	

	public int getIndexNumber() {
		return openNodeValueIndex;
	}
	
	public XBRLStructuralNode getTableStructuralNode() {
		return this.structuralNode;
	}
	
	public CellHeader getParent() {
		return this.parent;
	}
	
	public Group getGroup() {
		return this.group;
	}
	
	public CellHeader getRoot() {
		if (this.parent != null) {
			return this.parent.getRoot();
		}
		
		return this;
	}

	public boolean isLeaf() {
		return this.children == null || this.children.isEmpty();
	}
	
	public void addChildren(CellHeader cellHeader) {		
		if (this.children == null) {			
			this.children = new LinkedList<CellHeader>();
		}
		this.children.add(cellHeader);
		
		// While EffectiveBreakdown is being built this is false, so renumbering is deferred.
		// Afterwards every add renumbers the whole breakdown, since a wider span shifts later headers.
		if (!this.effectiveBreakdown.bCallRenumber()) {
			return;
		}
		this.effectiveBreakdown.renumber();
	}

	/**
	 * A leaf normally spans 1, an open leaf takes its span from openSpan, and an inner header
	 * spans the sum of its children, so a header whose children span 1 and 2 spans 3.
	 */
	public int getSpan() {
		if (isLeaf() || children.isEmpty()) {
			if (structuralNode != null) {
				XBRLDefinitionNodeUse baseNode = structuralNode.getBase();
				if (baseNode != null) {
					XBRLDefinitionNode base = baseNode.getDefinitionNode();
					if (base != null) {
						if (base.isOpen()) {
							return openSpan(base);
						}
					} 
				}
			}
			return 1;
		}
		
		int nSpan = 0; 
		for (CellHeader child : children) {
			nSpan += child.getSpan();
		}
		
		return nSpan;
	}
	
	/**
	 * Only a plain header whose node has no values gets span 0; an OpenCellHeader gets 1 in every
	 * case, as does any header with at least one value.
	 */
	private int openSpan(XBRLDefinitionNode base) {
		int valueCount = structuralNode.getValueCount();
		if (valueCount == 0) {
			if (this instanceof OpenCellHeader) {
				if (((XBRLOpenDefinitionNode)base).isIncludeUnreportedValue()) {
					return 1;
				}
			} else {
				return 0;
			}
		}
		return 1;
	}
	
	/**
	 * Counts the OpenCellHeader instances in this subtree, this header included.
	 */
	public int getOpenCellsCountInSpan() {
		int nSpan = 0; 
		if (this instanceof OpenCellHeader) {
			nSpan++;
		}
		
		if (children != null) {		
			for (CellHeader child : children) {
				nSpan += child.getOpenCellsCountInSpan();
			}
		}
		
		return nSpan;
	}

	public OpenCellHeader getOpenCellHeader() {
		return this.openParent;
	}

	public Collection<CellHeader> getChildren() {
		return (this.children == null ? new EmptyCollection<CellHeader>() : children);
	}
	
	/**
	 * Returns the deepest row number used in this header's subtree.
	 */
	public int setRowColumnNumber(int nRowNumber, int nColNumber) {
		this.rowNumber = nRowNumber;
		this.colNumber = nColNumber;
		
		return Math.max(nRowNumber, this.renumber());
	}
	
	/**
	 * Children go one row below, starting at this header's column and advancing by each child's
	 * span: a header at row 1, column 3 with child spans 2 and 1 places them at (2,3) and (2,5).
	 */
	private int renumber() {
		int maxRow = this.rowNumber;
		int i = 0;
		if (this.children != null) {
			for (CellHeader header : this.children) {
				maxRow = Math.max(maxRow, header.setRowColumnNumber(this.getRowNumber() + 1, this.getColNumber() + i));
				i += header.getSpan();
			}
		}
		return maxRow;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getTableStructuralNode());
		sb.append(" row=");
		sb.append(this.rowNumber);
		sb.append(" col=");
		sb.append(this.colNumber);
		sb.append(" span=");
		sb.append(this.getSpan());
		int ch = this.getChildren().size();
		if (ch == 0) {
			sb.append(" leaf");
		} else {
			sb.append(" ch=");
			sb.append(ch);
		}
		
		return sb.toString();
	}


	/**
	 * The untagged marker is always present, and the selectors of this node and of every ancestor
	 * are added, so the set is the union along the path to the root.
	 */
	public Set<String> getTagSelector() {
		Set<String> tagSelector = new HashSet<String>();
		tagSelector.add("**TAG_NAME_FOR_UNTAGGED_RULE_SET**");
		if (structuralNode != null) {
			tagSelector.addAll(structuralNode.getTagSelector());
		}
		if (getParent() != null) {
			tagSelector.addAll(getParent().getTagSelector());
		}
		return tagSelector;
	}

	/**
	 * Finds the nearest header, this one or an ancestor, whose consolidator holds the aspect. It
	 * records the aspect in aspectMapOpposite under that header, keyed by clash identity, so a
	 * later aspect with the same identity replaces the earlier one. Returns null if no header on
	 * the path has it.
	 */
	public CellHeader findAspect(Aspect<?> liA, Map<CellHeader, Map<Object, Aspect<?>>> aspectMapOpposite) {			
		if (aspectsConsolidator != null && aspectsConsolidator.hasAspect(liA)) {		
			if (aspectMapOpposite != null) {			
				Map<Object, Aspect<?>> aspects = aspectMapOpposite.get(this);
				
				if (aspects == null) {
					aspects = new LinkedHashMap<Object, Aspect<?>>();
					aspectMapOpposite.put(this, aspects);
				}
				
				aspects.put(liA.getAspectClashIdentity(), liA);
			}
			
			return this;
		}
		
		if (parent != null) {
			return parent.findAspect(liA, aspectMapOpposite);
		}
		
		return null;
	}

	public Iterator<AspectAndDistanceToLeaf> getAspects(String axisLabel) {
		Map<Object, AspectAndDistanceToLeaf> map = new LinkedHashMap<Object, AspectAndDistanceToLeaf>();
		
		this.collectAspects(axisLabel, map);
		
		return map.values().iterator();
	}

	/**
	 * Ancestors are visited first, so a deeper header's aspect replaces an ancestor's with the
	 * same clash identity, while keeping the position where that identity first appeared.
	 */
	private Map<Object, AspectAndDistanceToLeaf> collectAspects(String axisLabel, Map<Object, AspectAndDistanceToLeaf> aspectMap) {
		CellHeader parent = this.getParent();
		if(parent != null) {
			parent.collectAspects(axisLabel, aspectMap);
		}
		
		if (aspectsConsolidator != null) {
			for (AspectAndDistanceToLeaf aspect : GeneralIterable.asIterator(aspectsConsolidator.getLocalAspects(axisLabel))) {
				aspectMap.put(aspect.getAspect().getAspectClashIdentity(), aspect);
			}
		}
		return aspectMap;
	}

	public boolean isRollUp() {
		if (structuralNode == null) {
			return false;
		}
		return structuralNode.isRollUp();
	}

	public String getLabel() {
		if (structuralNode == null) {
			return "";
		}
		if (structuralNode.isRollUp()) {
			return "";
		}
		return structuralNode.getLabel(this);
	}

	/**
	 * Scans only the breakdown's top-level header list and compares with equals, which this class
	 * does not override; returns null for the last header and for any header not in that list.
	 */
	public CellHeader getNextSibling() {
		boolean bNext = false;
		for (Iterator<CellHeader> it = effectiveBreakdown.getCellHeaders();it.hasNext();) {
			CellHeader next = it.next();
			if (!bNext) {
				bNext = next.equals(this);
			} else {
				return next;
			}
		}
		return null;
	}

	public int getUse() {
		if (structuralNode == null) {
			return 0;
		}
		XBRLStructuralNode node = structuralNode;
		// Roll-up nodes are skipped by climbing structural parents until a non-roll-up node
		// supplies the use; the result is 0 if there is none.
		while (node != null && node.isRollUp()) {
			node = node.getParent();
		}
		if (node == null) {
			return 0;
		}
		return node.getUse(this);
	}

	public boolean isTitle() {
		return this.isLeaf() ? false : true;
	}

	public boolean isOpen() {
		if(structuralNode == null) {
			return false;
		}
		
		// Unlike getSpan, this asks the node use itself whether it is open.
		XBRLDefinitionNodeUse baseNode = structuralNode.getBase();	
		if(baseNode == null) {
			return false;
		}
		
		return baseNode.isOpen();
	}

	public boolean hasRollUp() {
		return this.bHasRollup;
	}
	
	public boolean isRollUpPositionLeft() {
		return hasRollUp() && rollUpPositionLeft;
	}
	
	public boolean isRollUpPositionRight() {
		return hasRollUp() && !rollUpPositionLeft;
	}

	/**
	 * Labels run from just below root down to cellHeader, without root's own label: for root R
	 * with child A and grandchild B, buildLabel(R, B) gives "A -> B". If root is not an ancestor,
	 * the chain goes up to the top.
	 */
	public static String buildLabel(CellHeader root, CellHeader cellHeader) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(cellHeader.getLabel());
		
		if (cellHeader.parent != null && cellHeader.parent != root) {
			sb.insert(0, " -> ");
			sb.insert(0, buildLabel(root, cellHeader.parent)); 
		}
		
		return sb.toString();
	}
	
	/**
	 * Same walk as buildLabel, but returns the labels as a list, such as ["A", "B"].
	 */
	public static List<String> buildLabelParts(CellHeader root, CellHeader cellHeader) {
		ArrayList<String> labelParts = new ArrayList<String>();
				
		labelParts.add(cellHeader.getLabel());
		
		if (cellHeader.parent != null && cellHeader.parent != root) {
			labelParts.addAll(0, buildLabelParts(root, cellHeader.parent));
		}
		
		return labelParts;
	}


	public void clear() {
		if (children != null) {
			for (CellHeader child : children) {
				child.clear();
			}
			
			children.clear();
			children = null;
		}
		
		structuralNode = null;
		parent = null;
		effectiveBreakdown = null;
		group = null;
	}


	public AspectsConsolidator getAccessConsolidator() {
		return this.aspectsConsolidator;
	}


	/**
	 * Follows only the first child at each level, so it gives the depth of the leftmost branch: a
	 * header whose first child has one leaf child returns 2.
	 */
	public int getDistanceToLeaf() {
		int nDistance = 0;
		
		if (!this.isLeaf()) {
			nDistance = 1 + this.children.get(0).getDistanceToLeaf();
		}
		
		return nDistance;
	}


	/**
	 * Requires a structural node, since aspectsConsolidator is null without one; every collected
	 * aspect gets this header's distance.
	 */
	public void resetDistanceToLeaf() {
		int distanceToLeaf = this.getDistanceToLeaf();
		
		for(Map<Object, AspectAndDistanceToLeaf> map : this.aspectsConsolidator.collectAspects().values()) {
			for (AspectAndDistanceToLeaf aspect : map.values()) {
				aspect.setDistance(distanceToLeaf);
			}
		}
	}


	public boolean isTotal() {
		if (structuralNode == null) {
			return false;
		}
		
		return structuralNode.isTotal();
	}


	public boolean isNet() {
		if (structuralNode == null) {
			return false;
		}
		
		return structuralNode.isNet();
	}


	public boolean isNegated() {
		if (structuralNode == null) {
			return false;
		}
		
		return structuralNode.isNegated();
	}


	public boolean isConceptAbstract() {
		if (structuralNode == null) {
			return false;
		}
		
		return structuralNode.isConceptAbstract();
	}


	/**
	 * Unlike the other flags, a header without a structural node counts as usable.
	 */
	public boolean isUsable() {
		if (structuralNode == null) {
			return true;
		}
		
		return structuralNode.isUsable();
	}


	public boolean isAsClosed() {
		if (structuralNode == null) {
			return false;
		}
		
		return structuralNode.isAsClosed();
	}
}
