/*
 * Defines the common base of structural nodes. Each node records the definition node use it came
 * from, its parent, its children, and an AspectsConsolidator seeded with aspects inherited from
 * merged ancestors. The static create methods choose the concrete subclass from the kind of
 * definition node. createRollup builds a node with no base, which is how isRollUp recognises
 * roll-ups. A node's aspects are consolidated by walking up its parent chain, and its tag
 * selectors combine its own selector with that of its nearest merged ancestor.
 */
package com.elbeno.xbrl.om.table.structural;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.table.HasParentChildAttribute;
import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.definition.RelationshipGraphNode;
import com.elbeno.xbrl.om.table.definition.XBRLConceptRelationshipNode;
import com.elbeno.xbrl.om.table.definition.XBRLDefinitionNode;
import com.elbeno.xbrl.om.table.definition.XBRLDimensionRelationshipNode;
import com.elbeno.xbrl.om.table.definition.XBRLRelationshipNode;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteClosedDefinitionNodeZeroCardinality;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.util.EmptyIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class XBRLStructuralNode implements StructuralNodeInterface {

	/**
	 * Null for a breakdown's top-level nodes and for nodes built below a merged root.
	 */
	private XBRLStructuralNode parent;
	/**
	 * Null only for roll-up nodes; isRollUp, toString, getTagSelector and isAsClosed depend on
	 * that.
	 */
	private XBRLDefinitionNodeUse base;
	/**
	 * Created on the first addChild, so a node without children keeps it null.
	 */
	private List<XBRLStructuralNode> children = null;
	private AspectsConsolidator aspectsConsolidator = null;
	/**
	 * Tag selector of the nearest merged ancestor, as passed to the constructor; null when there
	 * is none.
	 */
	private String mergeTagSelectors = null;

	/**
	 * Constructor for XBRLStructuralNode.
	 * 
	 * @param base
	 * @param parent
	 * @param aspects
	 * @param mergeTagSelector
	 *            tag selector of nearest merge ancestor, or null if none
	 */
	public XBRLStructuralNode(
			XBRLDefinitionNodeUse base,
			XBRLStructuralNode parent,
			Map<String, Map<Object, AspectAndDistanceToLeaf>> aspects,
			String mergeTagSelector) {
		super();
		this.parent = parent;
		this.base = base;
		// The consolidator is built from base, and the inherited aspects are then copied into its
		// merge-aspect map; putAll copies only the outer entries, so the inner maps stay shared
		// with the caller.
		this.aspectsConsolidator = new AspectsConsolidator(base);
		if (aspects != null) {
			aspectsConsolidator.getMergeAspects().putAll(aspects);
		}
		this.mergeTagSelectors = mergeTagSelector;
	}

	/**
	 * Builds a new map on every call. The parent's consolidated aspects are merged first and this
	 * node's own aspects after them, so entries from the root come first in iteration order. A
	 * deep node recomputes the whole chain each time.
	 */
	public Map<String, Map<Object, AspectAndDistanceToLeaf>> getConsolidatedAspects() {
		Map<String, Map<Object, AspectAndDistanceToLeaf>> mergeParentAspects = new LinkedHashMap<String, Map<Object, AspectAndDistanceToLeaf>>();
		if (parent != null) {
			XBRLTableProcessor.mergeAspects(
					parent.getConsolidatedAspects(), mergeParentAspects);
		}
		XBRLTableProcessor.mergeAspects(
				aspectsConsolidator.collectAspects(), mergeParentAspects);

		return mergeParentAspects;
	}

	/**
	 * The tags are the keys of the consolidated map, recomputed on each call.
	 */
	public Iterator<String> getTags() {
		return getConsolidatedAspects().keySet().iterator();
	}

	public Iterator<AspectAndDistanceToLeaf> getAspects(String tag) {
		Map<Object, AspectAndDistanceToLeaf> tagAspects = getConsolidatedAspects()
				.get(tag);
		if (tagAspects == null)
			return EmptyIterator.newInstance();
		return tagAspects.values().iterator();
	}

	@Override
	public XBRLStructuralNode getParent() {
		return parent;
	}

	public XBRLDefinitionNodeUse getBase() {
		return base;
	}

	/**
	 * method addChild.
	 * 
	 * @param child
	 *            XBRLStructuralNode
	 * @return boolean
	 */
	public boolean addChild(XBRLStructuralNode child) {
		// Children keep insertion order, which is the order processTree adds them, including a
		// roll-up placed before or after the others.
		if (this.children == null)
			this.children = new ArrayList<XBRLStructuralNode>();
		return this.children.add(child);
	}

	/**
	 * method isLeaf.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isLeaf() {
		return children == null || children.size() == 0;
	}

	/**
	 * Roll-ups are the nodes made by createRollup, which passes a null base.
	 */
	public boolean isRollUp() {
		return base == null;
	}

	public abstract String getLabel(CellHeader cellHeader);

	public abstract int getUse(CellHeader cellHeader);

	/**
	 * method isAbstract.
	 * 
	 * @return boolean
	 */
	public abstract boolean isAbstract();

	/**
	 * method getNodes.
	 * 
	 * @return Iterator<XBRLStructuralNode>
	 */
	@Override
	public Iterator<XBRLStructuralNode> getNodes() {
		if (children == null)
			return EmptyIterator.newInstance();
		return children.iterator();
	}

	/**
	 * method getNodeAt.
	 * 
	 * @param i
	 *            int
	 * @return XBRLStructuralNode
	 */
	@Override
	public XBRLStructuralNode getNodeAt(int i) {
		// When children exist, i must lie between 0 and getNodeCount() - 1.
		if (children == null)
			return null;
		return children.get(i);
	}

	/**
	 * method getNodeCount.
	 * 
	 * @return int
	 */
	@Override
	public int getNodeCount() {
		if (children == null)
			return 0;
		return children.size();
	}

	/**
	 * method create.
	 * 
	 * @param base
	 *            XBRLDefinitionNodeUse
	 * @param parent
	 *            XBRLStructuralNode
	 * @param aspects
	 *            Map<String,Map<Object,AspectAndDistanceToLeaf>>
	 * @param mergeTagSelector
	 *            String
	 * @param sTable
	 *            XBRLStructuralTable
	 * @param pce
	 *            HasParentChildAttribute.ParentChildEnum
	 * @return XBRLStructuralNode[]
	 */
	public static XBRLStructuralNode[] create(
			XBRLDefinitionNodeUse base,
			XBRLStructuralNode parent,
			Map<String, Map<Object, AspectAndDistanceToLeaf>> aspects,
			String mergeTagSelector,
			XBRLStructuralTable sTable,
			HasParentChildAttribute.ParentChildEnum pce) throws XTValidationException {
		// There are three cases. An open definition node yields one open node with no cardinality
		// check. A relationship node without a parent expands its subtree into an array of nodes.
		// Any other node, including a relationship node that has a parent, yields one closed node.
		// Only the last two go through the zero-cardinality check.
		XBRLDefinitionNode baseNode = base.getDefinitionNode();
		if (baseNode.isOpen()) {
			return new XBRLStructuralNode[] { new XBRLOpenStructuralNode(base,
					parent, aspects, mergeTagSelector) };
		} else if (baseNode instanceof XBRLRelationshipNode && parent == null) {
			return checkClosedDefinitionNodeZeroCardinality(
					((XBRLRelationshipNode) baseNode).readDefinitionNodeSubTree(
							base, sTable, aspects, mergeTagSelector, pce), base);
		} else {
			return checkClosedDefinitionNodeZeroCardinality(
					new XBRLStructuralNode[] { new XBRLClosedStructuralNode(
							sTable, base, parent, aspects, mergeTagSelector,
							pce) }, base);
		}
	}

	private static XBRLStructuralNode[] checkClosedDefinitionNodeZeroCardinality(
			XBRLStructuralNode[] datasetDefinitionNode,
			XBRLDefinitionNodeUse base) throws XTValidationException {
		// A closed definition node that produces no structural node is a validation error, not an
		// empty result.
		if (datasetDefinitionNode == null || datasetDefinitionNode.length == 0) {
			XBRLDefinitionNode definitionNode = base.getDefinitionNode();
			throw new XTxbrlteClosedDefinitionNodeZeroCardinality(
					definitionNode.getProcessor().getSpecificationVersion(),
					XBRLResource.getResourceIdentifier(definitionNode));
		}
		return datasetDefinitionNode;
	}

	/**
	 * method create.
	 * 
	 * @param base
	 *            XBRLDefinitionNodeUse
	 * @param parent
	 *            XBRLStructuralNode
	 * @param aspects
	 *            Map<String,Map<Object,AspectAndDistanceToLeaf>>
	 * @param mergeTagSelector
	 *            String
	 * @param sTable
	 *            XBRLStructuralTable
	 * @param graphNode
	 *            RelationshipGraphNode.Node
	 * @return XBRLStructuralNode
	 */
	public static XBRLStructuralNode create(
			XBRLDefinitionNodeUse base,
			XBRLStructuralNode parent,
			Map<String, Map<Object, AspectAndDistanceToLeaf>> aspects,
			String mergeTagSelector,
			XBRLStructuralTable sTable,
			RelationshipGraphNode.Node<?> graphNode) {
		// Builds one node for a relationship graph entry, choosing the subclass by the kind of
		// relationship node; any other definition node gives null.
		XBRLDefinitionNode baseNode = base.getDefinitionNode();
		if (baseNode instanceof XBRLConceptRelationshipNode) {
			return new XBRLConceptClosedRelationshipStructuralNode(base,
					parent, aspects, mergeTagSelector, graphNode);
		} else if (baseNode instanceof XBRLDimensionRelationshipNode) {
			return new XBRLDimensionClosedRelationshipStructuralNode(base,
					parent, aspects, mergeTagSelector, graphNode);
		}
		return null;
	}

	/**
	 * A roll-up is a closed node with a null base and the given parent, so it has no definition
	 * node of its own.
	 */
	public static XBRLStructuralNode createRollup(XBRLStructuralTable sTable,
			XBRLStructuralNode parent,
			Map<String, Map<Object, AspectAndDistanceToLeaf>> aspects,
			String mergeTagSelector,
			HasParentChildAttribute.ParentChildEnum pce) {
		return new XBRLClosedStructuralNode(sTable, null, parent, aspects,
				mergeTagSelector, pce);
	}

	public abstract int getValueCount();

	@Override
	public String toString() {
		if (base == null)
			return "(null) Structural Node";
		return base.toString();
	}

	/**
	 * Each set holds the fixed name used for untagged rule sets, the base's tag selector unless
	 * this is a roll-up, and the merged ancestor's selector if there is one; the set drops
	 * duplicates.
	 */
	public HashSet<String> getTagSelector() {
		HashSet<String> ret = new HashSet<String>();
		ret.add("**TAG_NAME_FOR_UNTAGGED_RULE_SET**");
		if (base != null) {
			ret.add(base.getTagSelector());
		}
		if (mergeTagSelectors != null) {
			ret.add(mergeTagSelectors);
		}
		return ret;
	}

	public void resetMergeTagSelector() {
		mergeTagSelectors = null;
	}

	public String getMergeTagSelector() {
		return mergeTagSelectors;
	}

	@Override
	public void clear() {
		this.base = null;

		// Children are cleared recursively before the list is dropped, so clearing a node clears
		// its whole subtree.
		if (children != null) {
			for (XBRLStructuralNode child : children) {
				child.clear();
			}
			children.clear();
			children = null;
		}
		if (aspectsConsolidator != null) {
			aspectsConsolidator.clear();
			aspectsConsolidator = null;
		}

		this.mergeTagSelectors = null;
		this.parent = null;
	}

	public AspectsConsolidator getAspectsConsolidator() {
		return aspectsConsolidator;
	}

	protected void setAspectsConsolidator(
			AspectsConsolidator aspectsConsolidator) {
		this.aspectsConsolidator = aspectsConsolidator;
	}

	public abstract boolean isTotal();

	public abstract boolean isNet();

	public abstract boolean isNegated();

	public abstract boolean isConceptAbstract();

	public abstract boolean isUsable();

	/**
	 * Roll-ups have no base and report false.
	 */
	public boolean isAsClosed() {
		if (this.base == null)
			return false;
		return this.base.isAsClosed();
	}
}
