/*
 * Structural node built from a definition node use, or from no base at all for a roll-up node. The
 * constructor flags the roll-up case and, when the definition node declares a parent-child order,
 * stores that order on the table. Most queries read the base definition node and fall back to a
 * fixed answer, such as false or an empty label, when there is no base.
 */
package com.elbeno.xbrl.om.table.structural;

import com.elbeno.xbrl.dts.LabelsProviderBasic;
import com.elbeno.xbrl.om.table.HasParentChildAttribute;
import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.definition.XBRLDefinitionNode;
import com.elbeno.xbrl.om.table.layout.CellHeader;

import java.util.Map;

public class XBRLClosedStructuralNode extends XBRLStructuralNode
{
	/**
	 * True only when the constructor received a null base; it switches toString to "RollUp".
	 */
	private boolean bRollUp = false;

	public XBRLClosedStructuralNode(XBRLStructuralTable table, XBRLDefinitionNodeUse base, XBRLStructuralNode parent,
			Map<String, Map<Object, AspectAndDistanceToLeaf>> mergeAspects, String mergeTagSelector, HasParentChildAttribute.ParentChildEnum parentChild)
	{
		super(base, parent, mergeAspects, mergeTagSelector);

		bRollUp = base == null; // null base means we are in a rollUp structure
								// node

		XBRLDefinitionNode baseDef = base == null ? null : base.getDefinitionNode();
		if (baseDef != null && baseDef.isParentChildOrderDefined())
		{
			// Keyed by the definition node, together with the order that node declares.
			table.putEffectiveParentChild(baseDef, baseDef.getParentChildOrder());
		}
	}

	@Override
	public boolean isRollUp()
	{
		return bRollUp;
	}

	@Override
	public boolean isAbstract()
	{
		// A roll-up node has no definition node, so it is never abstract and isUsable returns true
		// for it.
		XBRLDefinitionNodeUse baseDefNodeUse = getBase();
		if (baseDefNodeUse == null)
		{
			return false;
		}
		XBRLDefinitionNode baseDef = baseDefNodeUse.getDefinitionNode();
		return baseDef.isAbstract();
	}

	@Override
	public int getValueCount()
	{
		return 1;
	}

	@Override
	public String toString()
	{
		StringBuilder buff = new StringBuilder();
		if (bRollUp) // we are in a null node we consider there is no specific
						// hierarchy to display
		{
			buff.append("RollUp");
		}
		else
		{
			buff.append(super.toString());
		}
		return buff.toString();
	}

	@Override
	public String getLabel(CellHeader header)
	{
		XBRLDefinitionNodeUse baseDefNodeUse = getBase();
		if (baseDefNodeUse == null)
		{
			return "";
		}
		XBRLDefinitionNode baseDef = baseDefNodeUse.getDefinitionNode();
		// Takes the first label that the basic labels provider returns for the definition node.
		return LabelsProviderBasic.getLabels((baseDef)).iterator().next();
	}

	@Override
	public int getUse(CellHeader header)
	{
		return 0;
	}

	@Override
	public boolean isTotal()
	{
		XBRLDefinitionNodeUse baseNode = getBase();
		if (baseNode != null)
		{
			XBRLDefinitionNode node = baseNode.getDefinitionNode();
			return XBRLTableProcessor.isTotal(node);
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean isNet()
	{
		XBRLDefinitionNodeUse baseNode = getBase();
		if (baseNode != null)
		{
			XBRLDefinitionNode node = baseNode.getDefinitionNode();
			return XBRLTableProcessor.isNet(node);
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean isNegated()
	{
		XBRLDefinitionNodeUse baseNode = getBase();
		if (baseNode != null)
		{
			XBRLDefinitionNode node = baseNode.getDefinitionNode();
			return XBRLTableProcessor.isNegated(node);
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean isConceptAbstract()
	{
		return false;
	}

	@Override
	public boolean isUsable()
	{
		// Usability follows the definition node's abstract flag, since isConceptAbstract is always
		// false for this node.
		return !isAbstract();
	}

}
