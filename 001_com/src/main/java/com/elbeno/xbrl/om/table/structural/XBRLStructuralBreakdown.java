/*
 * Builds the structural layout of one table axis: for each breakdown that the table definition
 * places on that axis, it expands the breakdown's definition tree into trees of structural nodes
 * and keeps each breakdown's top-level nodes. The constructor does all the work. It records each
 * breakdown's effective parent-child order on the shared structural table, then calls processTree
 * recursively for each root. Merged rule nodes are left out of the tree, so their children move up
 * to the merged node's parent, or become top-level nodes when the merged node is itself a root.
 * Once built, the object acts as the parentless root of the axis and answers node queries in
 * breakdown order.
 */
package com.elbeno.xbrl.om.table.structural;

import com.elbeno.xbrl.om.table.Axis;
import com.elbeno.xbrl.om.table.HasParentChildAttribute;
import com.elbeno.xbrl.om.table.XBRLBreakdownUse;
import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.definition.XBRLBreakdown;
import com.elbeno.xbrl.om.table.definition.XBRLDefinitionNode;
import com.elbeno.xbrl.om.table.definition.XBRLRuleNode;
import com.elbeno.xbrl.om.table.definition.XBRLTable;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteAbstractRuleNodeNoChildren;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class XBRLStructuralBreakdown implements StructuralNodeInterface {

	/**
	 * Breakdowns in the order the table definition lists them for this axis; stays null, not
	 * empty, when the axis has none.
	 */
	private List<XBRLBreakdown> breakdowns = null;
	private Axis axis;
	private XBRLStructuralTable sTable;
	/**
	 * Top-level structural nodes per breakdown; null when there are no breakdowns, otherwise one
	 * list per breakdown, which may be empty.
	 */
	private HashMap<XBRLBreakdown, List<XBRLStructuralNode>> nodes = null;

	public XBRLStructuralBreakdown(Axis axis, XBRLStructuralTable sTable)
			throws XTValidationException {
		super();
		this.axis = axis;
		this.sTable = sTable;
		XBRLTable tableDefinifion = this.sTable.getTableDefinition();
		for (XBRLBreakdownUse breakdownUse : GeneralIterable
				.asIterator(tableDefinifion.getBreakdowns(axis))) {
			// Created lazily, so an axis without breakdowns leaves both this list and the node map
			// null.
			if (breakdowns == null)
				breakdowns = new LinkedList<XBRLBreakdown>();
			breakdowns.add(breakdownUse.getBreakdown());
		}

		if (breakdowns != null) {
			for (XBRLBreakdown breakdown : breakdowns) {
				if (nodes == null)
					nodes = new HashMap<XBRLBreakdown, List<XBRLStructuralNode>>();
				// The order starts from the table's effective parent-child value, and the
				// breakdown's own attribute overrides it; the result is stored on the table so
				// later lookups by breakdown see it.
				HasParentChildAttribute.ParentChildEnum breakdownParentChild = this.sTable
						.getEffectiveParentChild(tableDefinifion);
				if (breakdown.isParentChildOrderDefined())
					breakdownParentChild = breakdown.getParentChildOrder();
				sTable.putEffectiveParentChild(breakdown,
						breakdownParentChild);
				// A breakdown listed twice reuses its existing list, so its nodes collect in one
				// list.
				List<XBRLStructuralNode> breakdownNodes = nodes.get(breakdown);
				if (breakdownNodes == null)
					nodes.put(breakdown,
							breakdownNodes = new ArrayList<XBRLStructuralNode>());
				for (XBRLDefinitionNodeUse base : GeneralIterable
						.asIterator(breakdown.getBreakdownTree())) {
					// create can return several nodes for one definition node, for example when a
					// root relationship node expands its subtree, and each node gets its own
					// subtree below.
					for (XBRLStructuralNode structuralNode : XBRLStructuralNode
							.create(base, null, null, null, sTable,
									breakdownParentChild)) {
						// A merged rule node is not kept; its collected aspects and tag selector
						// go to the nodes built from its children, and breakdownNodes is passed
						// down so those children become top-level nodes.
						Map<String, Map<Object, AspectAndDistanceToLeaf>> mergeAspects = null;
						String mergeTagSelector = null;
						XBRLDefinitionNode baseNode = base.getDefinitionNode();
						boolean merge = baseNode instanceof XBRLRuleNode ? ((XBRLRuleNode) baseNode)
								.isMerge() : false;
						if (!merge) {
							breakdownNodes.add(structuralNode);
						} else {
							mergeAspects = structuralNode
									.getAspectsConsolidator()
									.collectAspects();
							mergeTagSelector = base.getTagSelector();
						}
						// A node's own parent-child attribute overrides the breakdown's for its
						// subtree.
						HasParentChildAttribute.ParentChildEnum pce = breakdownParentChild;
						if (baseNode.isParentChildOrderDefined())
							pce = baseNode.getParentChildOrder();
						processTree(baseNode.getBreakdownTree(),
								merge ? null : structuralNode,
								pce,
								baseNode.isAbstract(),
								baseNode.allowRollUps(), mergeAspects,
								mergeTagSelector, merge ? breakdownNodes
										: null, sTable);
					}
				}
			}
		}
		// Validation runs only after every breakdown has been expanded, against the fully built
		// object.
		StructuralNodeValidation.checkMissingAspectValue(this, tableDefinifion
				.getProcessor().getSpecificationVersion());
	}

	/**
	 * Recursively turns the definition nodes in children into structural nodes under parent, which
	 * is null below a merged root. breakdownNodes is non-null only while a merged node is being
	 * expanded. Roll-ups are added only when roll-ups are allowed, the node is not abstract and a
	 * parent exists.
	 */
	private void processTree(
			Iterator<XBRLDefinitionNodeUse> children,
			XBRLStructuralNode parent,
			HasParentChildAttribute.ParentChildEnum pce,
			boolean isAbstract,
			boolean createRollup,
			Map<String, Map<Object, AspectAndDistanceToLeaf>> mergeAspects,
			String mergeTagSelector, List<XBRLStructuralNode> breakdownNodes,
			XBRLStructuralTable sTable) throws XTValidationException {

		// An abstract definition node must have children; with none, the table is rejected.
		if (isAbstract && !children.hasNext()) {
			XBRLTable tableDefinifion = this.sTable.getTableDefinition();
			throw new XTxbrlteAbstractRuleNodeNoChildren(tableDefinifion
					.getProcessor().getSpecificationVersion(), parent);
		}

		if (children.hasNext()) {
			// Parent-first order puts the roll-up before the children, so a node with children A
			// and B yields roll-up, A, B; children-first yields A, B, roll-up.
			if (createRollup && pce == HasParentChildAttribute.ParentChildEnum.PARENT_FIRST
					&& !isAbstract) {
				// A merged root has no structural parent, so no roll-up is created for it.
				if (parent != null) {
					XBRLStructuralNode rollUp = XBRLStructuralNode
							.createRollup(sTable, parent, null,
									mergeTagSelector, pce);
					parent.addChild(rollUp);
				}
			}
			for (XBRLDefinitionNodeUse childDefinitionNodeUse : GeneralIterable
					.asIterator(children)) {
				for (XBRLStructuralNode child : XBRLStructuralNode.create(
						childDefinitionNodeUse, parent, mergeAspects,
						mergeTagSelector, sTable, pce)) {
					// Each child's own collected aspects are passed as the aspects map when its
					// children are created.
					Map<String, Map<Object, AspectAndDistanceToLeaf>> parentAspects = child
							.getAspectsConsolidator().collectAspects();
					String childMergeTagSelector = null;
					// A merged child is not attached; its structural node only carries aspects and
					// a tag selector downward.
					if (parent != null
							&& !(childDefinitionNodeUse.getDefinitionNode() instanceof XBRLRuleNode && ((XBRLRuleNode) childDefinitionNodeUse
									.getDefinitionNode()).isMerge()))
						parent.addChild(child);
					XBRLDefinitionNode childDefinitionNode = childDefinitionNodeUse
							.getDefinitionNode();
					// a merged child passes its own children on to the current parent
					XBRLStructuralNode childParent = child;
					// For a merged child, its children attach to the current parent and take its
					// tag selector; the top-level list is passed on only along a chain of merged
					// nodes.
					boolean childNodeMerge = childDefinitionNode instanceof XBRLRuleNode ? ((XBRLRuleNode) childDefinitionNode)
							.isMerge() : false;
					if (childNodeMerge) {
						childParent = parent;
						childMergeTagSelector = childDefinitionNodeUse
								.getTagSelector();
					} else if (breakdownNodes != null && parent == null) {
						// Below a merged root, a non-merged child becomes a top-level node of the
						// breakdown.
						breakdownNodes.add(child);
					}
					HasParentChildAttribute.ParentChildEnum childPce = pce;
					if (childDefinitionNode.isParentChildOrderDefined())
						childPce = childDefinitionNode
								.getParentChildOrder();
					processTree(childDefinitionNode.getBreakdownTree(),
							childParent, childPce, childDefinitionNode.isAbstract(),
							childDefinitionNode.allowRollUps(),
							parentAspects, childMergeTagSelector,
							childNodeMerge ? breakdownNodes : null, sTable);
				}
			}
			// The children-first roll-up is appended only after all children, so it follows them
			// in the parent's child list.
			if (createRollup && pce == HasParentChildAttribute.ParentChildEnum.CHILDREN_FIRST
					&& !isAbstract) {
				if (parent != null) {
					XBRLStructuralNode rollUp = XBRLStructuralNode
							.createRollup(sTable, parent, null,
									mergeTagSelector, pce);
					parent.addChild(rollUp);
				}
			}
		}
	}

	public Iterator<XBRLBreakdown> getBreakdowns() {
		if (breakdowns == null)
			return EmptyIterator.newInstance();
		return breakdowns.iterator();
	}

	public int getNBreakdowns() {
		if (breakdowns == null)
			return 0;
		return breakdowns.size();
	}

	/**
	 * i must be below getNBreakdowns(); the list is null when the axis has no breakdowns.
	 */
	public XBRLBreakdown getBreakdown(int i) {
		return breakdowns.get(i);
	}

	public Axis getAxis() {
		return axis;
	}

	public XBRLStructuralTable getTable() {
		return sTable;
	}

	/**
	 * Concatenates each breakdown's top-level nodes into a new list, in breakdown order.
	 */
	@Override
	public Iterator<XBRLStructuralNode> getNodes() {
		if (nodes == null)
			return EmptyIterator.newInstance();
		List<XBRLStructuralNode> list = new ArrayList<XBRLStructuralNode>();
		if (breakdowns != null) {
			for (XBRLBreakdown breakdown : breakdowns) {
				List<XBRLStructuralNode> breakdownNodes = nodes.get(breakdown);
				if (breakdownNodes != null)
					list.addAll(breakdownNodes);
			}
		}
		return list.iterator();
	}

	public Iterator<XBRLStructuralNode> getNodes(XBRLBreakdown breakdown) {
		if (nodes == null)
			return EmptyIterator.newInstance();
		List<XBRLStructuralNode> breakdownNodes = nodes.get(breakdown);
		if (breakdownNodes == null)
			return EmptyIterator.newInstance();
		return breakdownNodes.iterator();
	}

	public int getNodeCount(XBRLBreakdown breakdown) {
		if (nodes == null)
			return 0;
		List<XBRLStructuralNode> breakdownNodes = nodes.get(breakdown);
		if (breakdownNodes == null)
			return 0;
		return breakdownNodes.size();
	}

	/**
	 * Treats the per-breakdown lists as one sequence: with sizes 2 and 3, i = 3 skips the first
	 * list (i becomes 1) and returns index 1 of the second; an i past the total gives null.
	 */
	@Override
	public XBRLStructuralNode getNodeAt(int i) {
		if (nodes == null)
			return null;
		if (breakdowns != null) {
			for (XBRLBreakdown breakdown : breakdowns) {
				List<XBRLStructuralNode> breakdownNodes = nodes.get(breakdown);
				if (i >= breakdownNodes.size()) {
					i -= breakdownNodes.size();
					continue;
				}
				return breakdownNodes.get(i);
			}
		}
		return null;
	}

	/**
	 * The map holds an entry for every breakdown, so this is true only when the axis has no
	 * breakdowns, even if every list is empty.
	 */
	@Override
	public boolean isLeaf() {
		return nodes == null || nodes.size() == 0;
	}

	/**
	 * Sums the sizes of the map's lists, one per distinct breakdown.
	 */
	@Override
	public int getNodeCount() {
		if (nodes == null)
			return 0;
		int ret = 0;
		for (List<XBRLStructuralNode> list : nodes.values()) {
			ret += list.size();
		}
		return ret;
	}

	/**
	 * The breakdown object is the root of the axis, so it has no parent.
	 */
	@Override
	public XBRLStructuralNode getParent() {
		return null;
	}

	/**
	 * Drops references to the axis, the table, the breakdowns and the node map; the structural
	 * nodes themselves are not cleared here.
	 */
	@Override
	public void clear() {
		this.axis = null;

		if (this.breakdowns != null) {
			this.breakdowns.clear();
			breakdowns = null;
		}
		if (nodes != null) {
			nodes.clear();
			nodes = null;
		}
		this.sTable = null;
	}
}
