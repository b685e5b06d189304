/*
 * Structural node for an open aspect node, whose values are counted and labelled through
 * per-aspect resolvers instead of a fixed graph node. When the base definition node is an aspect
 * node, its aspect mask decides which resolvers are used: bit 1 for concepts, 0x20 for dimensions,
 * 0x10 for periods, 8 for entity identifiers and 4 for units. getValueCount adds up the member
 * counts of the selected resolvers, and getLabel joins one caption and value per selected aspect.
 * The node is never abstract, total, net or negated, and it is always usable.
 */
package com.elbeno.xbrl.om.table.structural;

import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.definition.ConceptsAspectInterface;
import com.elbeno.xbrl.om.table.definition.DimensionsAspectInterface;
import com.elbeno.xbrl.om.table.definition.EntityIdentifiersAspectInterface;
import com.elbeno.xbrl.om.table.definition.PeriodsAspectInterface;
import com.elbeno.xbrl.om.table.definition.UnitsAspectInterface;
import com.elbeno.xbrl.om.table.definition.XBRLAspectNode;
import com.elbeno.xbrl.om.table.definition.XBRLDefinitionNode;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.Map;

import javax.xml.namespace.QName;

public class XBRLOpenStructuralNode extends XBRLStructuralNode
{

	public XBRLOpenStructuralNode(XBRLDefinitionNodeUse base, XBRLStructuralNode parent,
			Map<String, Map<Object, AspectAndDistanceToLeaf>> mergeAspects, String mergeTagSelector)
	{
		super(base, parent, mergeAspects, mergeTagSelector);
	}

	@Override
	public boolean isAbstract()
	{
		return false;
	}

	@Override
	public int getValueCount()
	{
		// Stays 0 when the base is not an aspect node or when its mask sets none of the five bits
		// tested below.
		int count = 0;

		XBRLDefinitionNode baseDefinitionNode = getBase().getDefinitionNode();
		if (baseDefinitionNode instanceof XBRLAspectNode)
		{
			XBRLAspectNode who = (XBRLAspectNode) baseDefinitionNode;
			int mask = who.getAspects();
			// Each bit is tested on its own, so counts add up. For example, a mask of 0x21 with 3
			// concept members and 2 dimension members gives 5.
			if ((mask & 1) == 1)
			{
				ConceptsAspectInterface conceptAspectResolver = who.getConceptAspectResolver();
				count += conceptAspectResolver.getMembersCount();
			}
			if ((mask & 0x20) == 0x20)
			{
				DimensionsAspectInterface dimensionAspect = who.getDimensionAspectResolver();
				count += dimensionAspect.getMembersCount();
			}
			if ((mask & 0x10) == 0x10)
			{
				PeriodsAspectInterface periodAspect = who.getPeriodAspectResolver();
				count += periodAspect.getMembersCount();
			}
			if ((mask & 8) == 8)
			{
				EntityIdentifiersAspectInterface entityIdentifierAspect = who.getEntityIdentifierAspectResolver();
				count += entityIdentifierAspect.getMembersCount();
			}
			if ((mask & 4) == 4)
			{
				UnitsAspectInterface unitAspect = who.getUnitAspectResolver();
				count += unitAspect.getMembersCount();
			}
		}
		return count;
	}

	@Override
	public String toString()
	{
		return "open structural node";
	}

	@Override
	public String getLabel(CellHeader header)
	{
		XBRLDefinitionNode baseDefinitionNode = getBase().getDefinitionNode();
		if (baseDefinitionNode instanceof XBRLAspectNode)
		{
			XBRLAspectNode who = (XBRLAspectNode) baseDefinitionNode;

			int mask = who.getAspects();

			// Parts are appended in the same bit order as getValueCount. Each part is a caption, a
			// colon and the resolver's label for the header.
			StringBuilder buff = new StringBuilder();

			if ((mask & 1) == 1)
			{
				ConceptsAspectInterface conceptAspect = who.getConceptAspectResolver();
				buff.append(Messages.getString("XBRLOpenStructuralNode.CONCEPT"));
				buff.append(": ");
				buff.append(conceptAspect.getLabel(header));
			}
			if ((mask & 0x20) == 0x20)
			{
				DimensionsAspectInterface dimensionAspect = who.getDimensionAspectResolver();
				// A dimension part is captioned with the dimension concept's own label instead of
				// a fixed message.
				QName dim = who.getDimension();
				DTSContainer container = who.getContainer();
				XMLElementDefinition dimConc = container.getConcept(dim);
				String labelD = LabelsProviderInstance.getLabelsProvider().getLabel(dimConc);
				buff.append(labelD);
				buff.append(": ");
				buff.append(dimensionAspect.getLabel(header));
			}
			if ((mask & 0x10) == 0x10)
			{
				PeriodsAspectInterface periodAspect = who.getPeriodAspectResolver();
				buff.append(Messages.getString("XBRLOpenStructuralNode.PERIOD"));
				buff.append(": ");
				buff.append(periodAspect.getLabel(header));
			}
			if ((mask & 8) == 8)
			{
				EntityIdentifiersAspectInterface entityIdentifierAspect = who.getEntityIdentifierAspectResolver();
				buff.append(Messages.getString("XBRLOpenStructuralNode.ENTITYIDENTIFIER"));
				buff.append(": ");
				buff.append(entityIdentifierAspect.getLabel(header));
			}
			if ((mask & 4) == 4)
			{
				UnitsAspectInterface unitAspect = who.getUnitAspectResolver();
				buff.append(Messages.getString("XBRLOpenStructuralNode.UNIT"));
				buff.append(": ");
				buff.append(unitAspect.getLabel(header));
			}
			// An empty buffer means no tested bit was set, so the generic open node label below is
			// returned instead.
			if (buff.length() > 0)
			{
				return buff.toString();
			}

		}
		return Messages.getString("XBRLOpenStructuralNode.label");
	}

	@Override
	public int getUse(CellHeader header)
	{
		return 0;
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
		return false;
	}

	@Override
	public boolean isUsable()
	{
		return true;
	}

}
