/*
 * Base for structural nodes that each stand for one node of a closed relationship graph and also
 * carry that node as their own aspect. The constructor wraps the superclass consolidator in
 * AspectsConsolidatorR, which adds this node's aspect under the untagged rule set tag at distance
 * 0. Subclasses supply the aspect type and clash identity.
 */
package com.elbeno.xbrl.om.table.structural;

import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.definition.RelationshipGraphNode;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class XBRLClosedRelationshipStructuralNode<T> extends XBRLStructuralNode implements Aspect<T>
{

	// linked relationship graph node
	private RelationshipGraphNode.Node<?> theNode;


	/**
	 * The superclass consolidator is wrapped rather than discarded, so the aspects it merged still
	 * feed the wrapper's result.
	 */
	public XBRLClosedRelationshipStructuralNode(XBRLDefinitionNodeUse base, XBRLStructuralNode parent,
			Map<String, Map<Object, AspectAndDistanceToLeaf>> mergeAspects, String mergeTagSelector,
			RelationshipGraphNode.Node<?> theNode)
	{
		super(base, parent, mergeAspects, mergeTagSelector);

		this.theNode = theNode;

		// define specific merge aspect consolidator for this node
		super.setAspectsConsolidator(new AspectsConsolidatorR<T>(super.getAspectsConsolidator(), this));
	}

	// consolidator adding this node's own aspect to the merged aspects
	private static class AspectsConsolidatorR<T> extends AspectsConsolidator implements Cloneable
	{
		/**
		 * Owning structural node; its clash identity keys the one aspect this consolidator adds.
		 */
		private XBRLClosedRelationshipStructuralNode<T> parent;

		public AspectsConsolidatorR(AspectsConsolidator superconsolidator, XBRLClosedRelationshipStructuralNode<T> parent)
		{
			super(superconsolidator);
			this.parent = parent;
		}

		/**
		 * Builds a fresh map on each call. The merge aspects are merged into it first, then a
		 * one-entry map keyed by the owning node's clash identity under the untagged rule set tag.
		 */
		@Override
		public Map<String, Map<Object, AspectAndDistanceToLeaf>> collectAspects()
		{
			// create a specific tag target for untagged aspects
			Map<String, Map<Object, AspectAndDistanceToLeaf>> untaggedAspects = new LinkedHashMap<String, Map<Object, AspectAndDistanceToLeaf>>();
			Map<Object, AspectAndDistanceToLeaf> specialAspect = new LinkedHashMap<Object, AspectAndDistanceToLeaf>();
			specialAspect.put(parent.getAspectClashIdentity(),
					new AspectAndDistanceToLeaf(parent, 0));
			untaggedAspects.put("**TAG_NAME_FOR_UNTAGGED_RULE_SET**", specialAspect);

			// groups it together with aspects we merged from child structural
			// nodes
			Map<String, Map<Object, AspectAndDistanceToLeaf>> globalMergeAspects = new LinkedHashMap<String, Map<Object, AspectAndDistanceToLeaf>>();
			XBRLTableProcessor.mergeAspects(getMergeAspects(), globalMergeAspects);
			XBRLTableProcessor.mergeAspects(untaggedAspects, globalMergeAspects);

			return globalMergeAspects;
		}

		/**
		 * The copy wraps this consolidator and keeps the same owning node.
		 */
		@Override
		public AspectsConsolidatorR<T> clone()
		{
			return new AspectsConsolidatorR<T>(this, parent);
		}
	}

	@Override
	public boolean isAbstract()
	{
		return getNode().isAbstract();
	}

	/**
	 * An abstract graph node counts one value only when it has child structural nodes, so an
	 * abstract node with 3 children gives 1 and an abstract leaf gives 0. A non-abstract node
	 * always gives 1.
	 */
	@Override
	public int getValueCount()
	{
		if (isAbstract())
		{
			return getNodeCount() > 0 ? 1 : 0;
		}
		else
		{
			return 1;
		}
	}

	public RelationshipGraphNode.Node<?> getNode()
	{
		return theNode;
	}

	@Override
	public String toString()
	{
		return theNode.toString();
	}

}
