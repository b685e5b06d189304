/*
 * Closed relationship structural node whose graph node names a concept, so the concept QName is
 * the graph node's name. It reports aspect type 1 and a constant clash identity, so all concept
 * nodes share one key when aspects are merged. The label, the use code and the total, net and
 * negated flags come from the merge tag selector and from the preferred role of the concept
 * relationship node. Whether the concept is abstract is looked up in the container of the base
 * definition node.
 */
package com.elbeno.xbrl.om.table.structural;

import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.dts.RoleChecker;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.definition.ConceptAspectInterface;
import com.elbeno.xbrl.om.table.definition.RelationshipGraphNode;
import com.elbeno.xbrl.om.table.definition.XBRLConceptRelationshipNode;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class XBRLConceptClosedRelationshipStructuralNode extends XBRLClosedRelationshipStructuralNode<QName>
		implements ConceptAspectInterface
{

	public XBRLConceptClosedRelationshipStructuralNode(XBRLDefinitionNodeUse base, XBRLStructuralNode parent,
			Map<String, Map<Object, AspectAndDistanceToLeaf>> mergeAspects, String mergeTagSelector,
			RelationshipGraphNode.Node<?> theNode)
	{
		super(base, parent, mergeAspects, mergeTagSelector, theNode);
	}

	@Override
	public Object getAspectClashIdentity()
	{
		// Constant key shared by every concept node, unlike dimension nodes, which are keyed by
		// their dimension.
		return 1;
	}

	@Override
	public int getAspectType()
	{
		return 1;
	}

	@Override
	public QName getConcept(XBRLStructuralTable table)
	{
		// The table argument is not read, which is why callers in this class pass null.
		return getNode().getNodeName();
	}

	@Override
	public void resetNode()
	{
	}

	@Override
	public QName getMember(XBRLStructuralTable table, CellHeader[] header)
	{
		return getConcept(table);
	}

	@Override
	public String getLabel(CellHeader header)
	{
		// The role is chosen in priority order: a period start or period end label role when the
		// selector names exactly one of them; then the first role found for the selector itself;
		// then the first role for the concept relationship's preferred role; and finally the
		// standard label role.
		String mergeLabelSelector = getMergeTagSelector();
		boolean periodStart = mergeLabelSelector != null && mergeLabelSelector
				.contains("table.periodStart");
		boolean periodEnd = mergeLabelSelector != null && mergeLabelSelector.contains("table.periodEnd");

		DTSContainer ownerSet = getBase().getDefinitionNode().getContainer();

		XBRLRoleType selRole = null;

		// A selector containing both table.periodStart and table.periodEnd picks neither period
		// role and falls through to the lookup of the selector as a role.
		if (periodStart && !periodEnd)
		{
			selRole = ownerSet.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/periodStartLabel");
		}
		if (periodEnd && !periodStart)
		{
			selRole = ownerSet.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/periodEndLabel");
		}

		if (mergeLabelSelector != null && selRole == null)
		{
			List<XBRLRoleType> candRoles = ownerSet.getRoleType(mergeLabelSelector);
			if (candRoles != null && !candRoles.isEmpty())
			{
				// todo select best matching role
				selRole = candRoles.get(0);
			}
		}

		if (selRole == null)
		{
			RelationshipGraphNode.Node<?> node = getNode();
			// Only concept relationship graph nodes carry a preferred role; other kinds of node go
			// straight to the standard label role.
			if (node instanceof XBRLConceptRelationshipNode.Node)
			{
				XBRLConceptRelationshipNode.Node concNode = (XBRLConceptRelationshipNode.Node) node;
				String prefRole = concNode.getPrefRole();
				if (prefRole != null)
				{
					List<XBRLRoleType> candRoles = ownerSet.getRoleType(prefRole);
					if (candRoles != null && !candRoles.isEmpty())
					{
						// todo select best matching role
						selRole = candRoles.get(0);
					}
				}
			}
		}

		if (selRole == null)
		{
			selRole = ownerSet.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label");
		}

		XMLElementDefinition concept = ownerSet.getConcept(getConcept(null));

		return LabelsProviderInstance.getLabelsProvider().getLabel(concept, selRole);
	}

	@Override
	public int getUse(CellHeader header)
	{
		// Uses the same period test as getLabel: 1 for start only, 2 for end only, and 0 for
		// neither, both, or a null selector.
		String label = getMergeTagSelector();
		boolean periodStart = label != null && label.contains("table.periodStart");
		boolean periodEnd = label != null && label.contains("table.periodEnd");

		if (periodStart && !periodEnd)
		{
			return 1;
		}
		if (periodEnd && !periodStart)
		{
			return 2;
		}
		return 0;
	}

	@Override
	public void clear()
	{
		resetNode();
	}

	@Override
	public boolean isTotal()
	{
		// The graph node is cast to a concept relationship node, and each of these flags is then
		// read from its preferred role.
		XBRLConceptRelationshipNode.Node node = (XBRLConceptRelationshipNode.Node) getNode();
		return RoleChecker.isTotal(node.getPrefRole());
	}

	@Override
	public boolean isNet()
	{
		XBRLConceptRelationshipNode.Node node = (XBRLConceptRelationshipNode.Node) getNode();
		return RoleChecker.isNet(node.getPrefRole());
	}

	@Override
	public boolean isNegated()
	{
		XBRLConceptRelationshipNode.Node node = (XBRLConceptRelationshipNode.Node) getNode();
		return RoleChecker.isNegated(node.getPrefRole());
	}

	@Override
	public boolean isConceptAbstract()
	{
		QName conceptUUID = getConcept(null);
		return getBase().getDefinitionNode().getContainer().getConcept(conceptUUID).isAbstract();
	}

	@Override
	public boolean isUsable()
	{
		// Usable unless the concept itself is abstract, whatever the graph node's abstract flag
		// says.
		return !isConceptAbstract();
	}

}
