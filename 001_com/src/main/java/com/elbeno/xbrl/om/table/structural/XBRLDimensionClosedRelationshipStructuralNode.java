/*
 * Closed relationship structural node whose graph node names an explicit dimension member, while
 * the dimension comes from the base dimension relationship definition node. Its clash identity is
 * the dimension QName, so nodes on the same dimension share a key when aspects are merged. Its
 * aspect type 32 is the type that checkMissingAspectValue skips. It never reports total, net or
 * negated.
 */
package com.elbeno.xbrl.om.table.structural;

import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.definition.ExplicitDimensionAspectInterface;
import com.elbeno.xbrl.om.table.definition.RelationshipGraphNode;
import com.elbeno.xbrl.om.table.definition.XBRLDefinitionNode;
import com.elbeno.xbrl.om.table.definition.XBRLDimensionRelationshipNode;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.DimensionAndMemberQNamesPair;
import com.elbeno.xbrl.om.xdt.DimensionAndValuePair;

import java.util.Map;

import javax.xml.namespace.QName;

public class XBRLDimensionClosedRelationshipStructuralNode
		extends XBRLClosedRelationshipStructuralNode<DimensionAndValuePair<QName>>
		implements ExplicitDimensionAspectInterface
{

	public XBRLDimensionClosedRelationshipStructuralNode(XBRLDefinitionNodeUse base, XBRLStructuralNode parent,
			Map<String, Map<Object, AspectAndDistanceToLeaf>> mergeAspects, String mergeTagSelector,
			RelationshipGraphNode.Node<?> theNode)
	{
		super(base, parent, mergeAspects, mergeTagSelector, theNode);
	}

	@Override
	public Object getAspectClashIdentity()
	{
		return getDimension();
	}

	@Override
	public int getAspectType()
	{
		return 32;
	}

	@Override
	public QName getDimension()
	{
		// The base definition node must be a dimension relationship node for this cast to succeed.
		XBRLDimensionRelationshipNode baseRel = (XBRLDimensionRelationshipNode) getBase().getDefinitionNode();
		return baseRel.getDimension();
	}

	@Override
	public QName getMember(XBRLStructuralTable table)
	{
		// The table argument is not read, so getLabel and isConceptAbstract pass null.
		return getNode().getNodeName();
	}

	@Override
	public int getMembersCount()
	{
		return 1;
	}

	@Override
	public void resetNode()
	{
		// TODO: write reset code
	}

	@Override
	public DimensionAndMemberQNamesPair getMember(XBRLStructuralTable table, CellHeader[] header)
	{
		// Pairs the dimension from the definition node with the member named by the graph node.
		return new DimensionAndMemberQNamesPair(getDimension(), getMember(table));
	}

	@Override
	public String getLabel(CellHeader header)
	{
		XBRLDefinitionNode baseDef = getBase().getDefinitionNode();
		DTSContainer def = baseDef.getContainer();
		XMLElementDefinition concept = def.getConcept(getMember(null));
		// Uses the member concept's label, with no role selection.
		return LabelsProviderInstance.getLabelsProvider().getLabel(concept);
	}

	@Override
	public int getUse(CellHeader header)
	{
		return 0;
	}

	@Override
	public void clear()
	{
		resetNode();

		// This node is reset before the superclass clear runs.
		super.clear();
	}

	@Override
	public boolean isTotal()
	{
		return false;
	}

	@Override
	public boolean isNet()
	{
		return false;
	}

	@Override
	public boolean isNegated()
	{
		return false;
	}

	@Override
	public boolean isConceptAbstract()
	{
		XBRLDefinitionNode baseDef = getBase().getDefinitionNode();
		DTSContainer def = baseDef.getContainer();
		XMLElementDefinition concept = def.getConcept(getMember(null));
		return concept.isAbstract();
	}

	@Override
	public boolean isUsable()
	{
		// Usability reads the graph node's abstract flag, while isConceptAbstract reads the member
		// concept's definition, so the two answers can differ.
		return !getNode().isAbstract();
	}

}
