/*
 * Turns a table dimension relationship node into structural nodes. The constructor reads the
 * explicit dimension QName, checks it against the dimensions processor, and hands every other
 * child element to the superclass. readDefinitionNodeSubTree resolves the sources, linkrole, axis
 * and generations, then collects relationships for each source and marks the source usable or not
 * by walking arcs from the dimension concept. It builds a relationship graph, repeatedly prunes
 * unusable leaves, and converts the rest into a structural tree with rollup nodes placed by
 * parent-child order. NodeFactory and Node carry the usable flag into the graph, where an unusable
 * node counts as abstract.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.functions.XFI_concept_relationships;
import com.elbeno.xbrl.om.formula.functions.errors.XFException;
import com.elbeno.xbrl.om.formula.functions.reusable.RC_XFI_concept_relationshipsBase;
import com.elbeno.xbrl.om.formula.functions.reusable.RC_XFI_concept_relationships_drs;
import com.elbeno.xbrl.om.table.HasParentChildAttribute;
import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteExpressionNotCastableToRequiredType;
import com.elbeno.xbrl.om.table.errors.XTxbrlteInvalidDimensionRelationshipSource;
import com.elbeno.xbrl.om.table.errors.XTxbrlteInvalidExplicitDimensionQName;
import com.elbeno.xbrl.om.table.errors.XTxbrlteInvalidQNameAspectValue;
import com.elbeno.xbrl.om.table.errors.XTxbrlteRelationshipNodeTooManyGenerations;
import com.elbeno.xbrl.om.table.structural.AspectAndDistanceToLeaf;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralNode;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.trans.XPathException;

/**
 * {@link XBRLDimensionRelationshipNode} represents a processor for table
 * dimension relationship nodes in an XBRL document.
 *
 */
public class XBRLDimensionRelationshipNode extends XBRLRelationshipNode {
	private static final long serialVersionUID = 3044996433972017220L;
	public static final QName resourceName = new QName("http://xbrl.org/2014/table", "dimensionRelationshipNode","table");

	// Explicit dimension aspect QName
	private QName dimension = null;
	/**
	 * Shared by every source of one build; it creates Node objects that keep the usable flag,
	 * which later pruning and isAbstract rely on.
	 */
	private NodeFactory nodeFactory = new NodeFactory();

	/**
	 * Child elements are scanned in order: one whose local name is "dimension" sets the dimension
	 * after validation, and any other goes to processChild. If several dimension elements appear,
	 * the last one wins. A QName that is not an explicit dimension makes construction fail.
	 */
	public XBRLDimensionRelationshipNode(XBRLTableProcessor processor, XBRLResource resource) throws XTValidationException {
		super(processor, resource);
		// Resolve:
		// - dimension
		int n = this.getNumberOfElements();
		for(int i=0; i<n; ++i) {
			final XMLFragment node = this.getNthElement(i);
			if( "dimension".equals(node.getNodeName().getLocalPart()) ) {
				dimension = checkIsExplicitDimension(node.getQNameValue());
			} else {
				processChild(node);
			}
		}
	}

	public static XBRLDimensionRelationshipNode make(XBRLTableProcessor tableProcessor, XBRLResource resource) throws XTValidationException {
		return new XBRLDimensionRelationshipNode(tableProcessor,resource);
	}

	/**
	 * Throws the invalid explicit dimension error in three cases: no "XBRLDimensions" processor is
	 * registered, the QName is not a known dimension, or its type code is not 1. Otherwise it
	 * returns the QName unchanged, so the constructor can assign the result directly.
	 */
	private QName checkIsExplicitDimension(QName qname) throws XTValidationException {
		XDTProcessor dTProcessor = (XDTProcessor)getContainer().getProcessor("XBRLDimensions");
		if (dTProcessor == null) {
			throw new XTxbrlteInvalidExplicitDimensionQName(getProcessor().getSpecificationVersion(),this, qname);
		} else {
			XDTDimension dimension = dTProcessor.getDimension(qname);
			// dimension type 1 is an explicit dimension
			if (dimension==null || dimension.getDimensionType()!=1) {
				throw new XTxbrlteInvalidExplicitDimensionQName(getProcessor().getSpecificationVersion(),this, qname);
			}
		}
		return qname;
	}

	@Override
	public QName[] getSources(XBRLStructuralTable table) throws XTValidationException {
		// With no configured sources, the dimension itself is the single source, so the tree
		// starts at the dimension concept.
		if(sources==null) {
			return new QName[] { getDimension() };
		}
		ArrayList<QName> arrayList = new ArrayList<>();
		for (XBRLRelationshipNode.QNameOrExpression qNameOrExpression : sources) {
			try {
				QName value = qNameOrExpression.getValue(table);
				// Each evaluated source must be a concept or dimension QName. An invalid aspect
				// value error is rethrown as the dimension-specific invalid source error, keeping
				// its QName and message.
				value = getProcessor().checkValidQNameIsConceptOrDimension(value, getDimension());
				arrayList.add(value);
			} catch (XTxbrlteInvalidQNameAspectValue e) {
				throw new XTxbrlteInvalidDimensionRelationshipSource(e.getQNameError(), e.getMessage());
			}
		}
		return arrayList.toArray(new QName[arrayList.size()]);
	}

	@Override
	public boolean isAbstract() {
		return false;
	}

	public QName getDimension() {
		return dimension;
	}

	/**
	 * Builds one structural subtree per root of the relationship graph. Validation errors
	 * propagate as they are, and XPath errors are wrapped into a validation exception that carries
	 * the XPath error code.
	 */
	@Override
	public XBRLStructuralNode[] readDefinitionNodeSubTree(XBRLDefinitionNodeUse definitionNodeUse, XBRLStructuralTable resultStructuralTable,
			Map<String, Map<Object, AspectAndDistanceToLeaf>> aspectValuesCovered, String currentLang,
			HasParentChildAttribute.ParentChildEnum parentOrder) throws XTValidationException {
		ArrayList<RelationshipGraphNode.GraphNodeBuildingParameters<Node>> graphNodeBuildingParameters = new ArrayList<>();
		QName[] sources = getSources(resultStructuralTable);
		String linkroleURI = getLinkrole(resultStructuralTable);
		try {
			String axisString = getFormulaAxis(resultStructuralTable);
			// The default applies only to a single root source with an empty axis. For example,
			// sources {root} with axis "" become "descendant"; every other case is passed as given
			// to Axis.fromString.
			if(sources.length==1 && sources[0].equals(XFI_concept_relationships.root)
					&& axisString.isEmpty()) {
				axisString = "descendant";
			}
			RC_XFI_concept_relationships_drs.Axis axis = null;
			try {
				axis = RC_XFI_concept_relationships_drs.Axis.fromString(axisString);
			} catch (XFException e) {
				throw new XTxbrlteExpressionNotCastableToRequiredType(getProcessor().getSpecificationVersion(),e.getMessage(), "Axis enumeration value");
			}
			// Computed once for all sources, from the axis before any per-source simplification.
			int generations = getGenerations(resultStructuralTable, axis);
			DTSContainer dtsContainer = resultStructuralTable.getTableDefinition().getContainer();
			XDTProcessor dTProcessor = (XDTProcessor)dtsContainer.getProcessor("XBRLDimensions");
			List<XBRLRoleType> roleTypes = dtsContainer.getRoleType(linkroleURI);
			XMLElementDefinition dimensionConcept = dtsContainer.getConcept(getDimension());
			for(QName qNameSource : sources) {
				ArrayList<XBRLRelationship> arrayList = new ArrayList<>();
				XMLElementDefinition conceptSource = dtsContainer.getConcept(qNameSource);
				// Searches from the dimension concept down to this source. A null result means no
				// qualifying path was found, or a cycle was hit, and the source is then treated as
				// usable.
				Boolean dimensionUsable = scanRelationships(dimensionConcept, conceptSource, roleTypes, dTProcessor, new LinkedHashSet<XBRLRelationship>());
				if (dimensionUsable==null)
					dimensionUsable = true;
				try {
					// A runtime exception that wraps a validation exception is unwrapped so the
					// caller sees the table error. An XFException from collecting is reported as
					// too many generations.
					RC_XFI_concept_relationships_drs.collectRelationships(arrayList, axis, conceptSource, roleTypes, generations);
				} catch (XBRLRuntimeException e) {
					Throwable cause = e.getCause();
					if(cause!=null && (cause instanceof XTValidationException)) {
						throw (XTValidationException)cause;
					}
					throw e;
				} catch (XFException e) {
					throw new XTxbrlteRelationshipNodeTooManyGenerations(getProcessor().getSpecificationVersion(),this, e.getMessage());
				}
				// The axis is simplified for this source only.
				RC_XFI_concept_relationships_drs.Axis s_axis = RC_XFI_concept_relationships_drs.simplifyAxis(axis,generations,!XFI_concept_relationships.root.equals(qNameSource) ? conceptSource : null);
				graphNodeBuildingParameters.add(
						new RelationshipGraphNode.GraphNodeBuildingParameters<>(conceptSource, arrayList,
								(s_axis==RC_XFI_concept_relationships_drs.Axis.childOrSelf || s_axis==RC_XFI_concept_relationships_drs.Axis.descendantOrSelf), true, true, nodeFactory, dimensionUsable)
						);
			}
			RelationshipGraphNode<Node> relationshipGraphNode = new RelationshipGraphNode<>(graphNodeBuildingParameters);
			// Pruning runs before getRootNodes, so roots and their children reflect the pruned
			// graph.
			cleanUnusableLeafNodes(relationshipGraphNode);
			ArrayList<Node> arrayList = relationshipGraphNode.getRootNodes();
			ArrayList<XBRLStructuralNode> structuralNodes= new ArrayList<XBRLStructuralNode>();
			for (Node node : arrayList) {
				processDefinitionNode(definitionNodeUse, node, structuralNodes, resultStructuralTable, relationshipGraphNode, aspectValuesCovered, currentLang,  parentOrder);
			}
			return structuralNodes.toArray(new XBRLStructuralNode[structuralNodes.size()]);
		} catch (XPathException e) {
			throw new XTValidationException(XMLTools.javaxQName(e.getErrorCodeQName()), "XPath Exception", e);
		}
	}

	/**
	 * Checks the direct arcs of fromConcept first. It keeps arcs whose arcrole is domain-member or
	 * dimension-domain and whose link role is among roleTypes, and returns the usable flag of the
	 * first kept arc that reaches toConcept. If none does, it recurses into the targets of the
	 * kept arcs in order and returns the first non-null answer. The set is shared across the whole
	 * search, so meeting an already visited arc returns null for that concept without examining
	 * its later arcs.
	 */
	private Boolean scanRelationships(XMLFragment fromConcept, XMLFragment toConcept, List<XBRLRoleType> roleTypes, XDTProcessor dTProcessor, LinkedHashSet<XBRLRelationship> linkedHashSet) {
		Iterator<XBRLRelationship> fromRelationships = fromConcept.getFromRelationships();
		LinkedList<XBRLRelationship> linkedList = new LinkedList<>();
		while(fromRelationships.hasNext()) {
			XBRLRelationship xBRLRelationship = fromRelationships.next();
			// cycle prevention
			if (linkedHashSet.contains(xBRLRelationship)) {
				return null;
			}
			linkedHashSet.add(xBRLRelationship);
			XBRLArcroleType arcroleType = xBRLRelationship.getArcroleType();
			if ((arcroleType.equals(dTProcessor.getArcroleTypeDomainMember()) || arcroleType.equals(dTProcessor.getArcroleTypeDimensionDomain()))
				&& roleTypes.contains(xBRLRelationship.getParentXBRL().getRoleType())) {
				linkedList.add(xBRLRelationship);
				if (xBRLRelationship.getTo().equals(toConcept))
					return XDTProcessor.getUsable(xBRLRelationship);
			}
		}
		for (XBRLRelationship xBRLRelationship : linkedList) {
			Boolean scanRelationships = scanRelationships(xBRLRelationship.getTo(), toConcept, roleTypes, dTProcessor, linkedHashSet);
			if (scanRelationships!=null)
				return scanRelationships;
		}
		return null;
	}

	/**
	 * Repeats until a pass finds nothing, because removing a leaf can turn an unusable parent into
	 * a leaf. For example, with A usable, B and C unusable, and A→B→C: the first pass removes C,
	 * the second removes B, and the third stops.
	 */
	private void cleanUnusableLeafNodes(RelationshipGraphNode<Node> relationshipGraphNode) {
		ArrayList<Node> rootNodes = relationshipGraphNode.getRootNodes();
		ArrayList<Node> unusableNodes = new ArrayList<>();
		for (Node node : rootNodes) {
			recursiveCheck(node, relationshipGraphNode, unusableNodes);
		}
		if (unusableNodes.size()>0) {
			relationshipGraphNode.removeNodes(unusableNodes);
			cleanUnusableLeafNodes(relationshipGraphNode);
		}
	}

	private void recursiveCheck(Node node, RelationshipGraphNode<Node> relationshipGraphNode,ArrayList<Node> unusableNodes) {
		// Only leaves are collected. An unusable node that still has children stays and is shown
		// as abstract.
		if (!node.bUsable && node.children.size()==0)
			unusableNodes.add(node);
		for (Node child : node.children)
			recursiveCheck(child, relationshipGraphNode, unusableNodes);
	}

	/**
	 * The node's own parent-child order, when defined, overrides the inherited one. The effective
	 * order is recorded on the table before any structural node is created.
	 */
	private void processDefinitionNode(XBRLDefinitionNodeUse definitionNodeUse,Node node, ArrayList<XBRLStructuralNode> structuralNodes, XBRLStructuralTable resultStructuralTable,
			RelationshipGraphNode<Node> relationshipGraphNode, Map<String, Map<Object, AspectAndDistanceToLeaf>> aspectValuesCovered,
			String currentLang, HasParentChildAttribute.ParentChildEnum parentOrder) throws XTValidationException {
		if (isParentChildOrderDefined())
			parentOrder = getParentChildOrder();
		resultStructuralTable.putEffectiveParentChild(this, parentOrder);
		// Only root nodes receive aspectValuesCovered; children are created with null.
		XBRLStructuralNode structNode = XBRLStructuralNode.create(definitionNodeUse, null, aspectValuesCovered, currentLang, resultStructuralTable, node);
		processNodeChildren(definitionNodeUse, node.getChildren(), structNode, node, resultStructuralTable, currentLang, parentOrder);
		structuralNodes.add(structNode);
	}

	/**
	 * All children of a parent are created and attached before any grandchildren, so siblings stay
	 * contiguous. A rollup of the parent is added before the children for PARENT_FIRST and after
	 * them for CHILDREN_FIRST, but only when the parent is usable. Leaves return early, so a
	 * rollup is never added for them.
	 */
	private void processNodeChildren(XBRLDefinitionNodeUse definitionNodeUse, Collection<Node> children, XBRLStructuralNode parentStructNode, Node parent,
			XBRLStructuralTable resultStructuralTable, String currentLang, HasParentChildAttribute.ParentChildEnum parentOrder) {
		if (children.isEmpty())
			return;
		if (parent!=null && !parent.isAbstract() && parentOrder==HasParentChildAttribute.ParentChildEnum.PARENT_FIRST)
			parentStructNode.addChild(XBRLStructuralNode.createRollup(resultStructuralTable, parentStructNode, null, parentStructNode.getMergeTagSelector(), parentOrder));
		LinkedList<XBRLStructuralNode> linkedList = new LinkedList<>();
		for (Node child : children) {
			XBRLStructuralNode createStructural = XBRLStructuralNode.create(definitionNodeUse, parentStructNode, null, currentLang, resultStructuralTable, child);
			linkedList.add(createStructural);
			parentStructNode.addChild(createStructural);
		}
		if (parent!=null && !parent.isAbstract() && parentOrder==HasParentChildAttribute.ParentChildEnum.CHILDREN_FIRST)
			parentStructNode.addChild(XBRLStructuralNode.createRollup(resultStructuralTable, parentStructNode, null, parentStructNode.getMergeTagSelector(), parentOrder));
		// Pairs each child Node with the structural node created for it, relying on both loops
		// walking children in the same order.
		Iterator<XBRLStructuralNode> iterStruct = linkedList.iterator();
		for (Node node : children) {
			XBRLStructuralNode childStructNode = iterStruct.next();
			processNodeChildren(definitionNodeUse, node.getChildren(), childStructNode, node, resultStructuralTable, currentLang, parentOrder);
		}
	}

	@Override
	public int getGenerations(XBRLStructuralTable resultStructuralTable, RC_XFI_concept_relationshipsBase.Axis axis) throws XTValidationException {
		if (generations==null)	// if generations aren't supplied and axis is either 'child' or 'child-or-self' generation is 1 else generation is 0
			return (axis!=RC_XFI_concept_relationships_drs.Axis.child && axis!=RC_XFI_concept_relationships_drs.Axis.childOrSelf) ? 0 : 1;
		// The value is read as a float and truncated toward zero: 2.7 gives 2, and -0.5 gives 0
		// and is accepted. Only results below zero are rejected.
		int i = (int)generations.getValue(resultStructuralTable).getFloatValue();
		if(i<0) {
			throw new XTxbrlteExpressionNotCastableToRequiredType(getProcessor().getSpecificationVersion(),Integer.toString(i), "xs:number"); 
		}
		return i;
	}

	@Override
	protected void resetNode() {
	}

	@Override
	public void clear() throws Throwable {
		dimension = null;
		nodeFactory = null;
		super.clear();
	}

	/**
	 * Ignores conceptContextName and linkrole, keeping only the fragment, the distance and the
	 * usable flag.
	 */
	private static class NodeFactory extends RelationshipGraphNode.NodeFactory<Node>
	{
		@Override
		public Node createNode(XMLFragment xmlFragment, int distanceFromRoot, boolean bUsable, String conceptContextName,String linkrole)
		{
			return new Node(xmlFragment, distanceFromRoot, bUsable);
		}
	};

	/**
	 * A graph node that also records whether the dimension relationship reaching its concept was
	 * usable.
	 */
	public static class Node extends RelationshipGraphNode.Node<Node> {
		boolean bUsable;
		public Node(XMLFragment conceptName,int distanceTotopLevel, boolean bUsable) {
			super(conceptName,distanceTotopLevel);
			this.bUsable = bUsable;
		}
		@Override
		public QName getNodeName() {
			// Concept definitions are named by their QName; any other fragment uses its element
			// node name.
			if(node instanceof XMLElementDefinition) {
				return ((XMLElementDefinition)node).getQName();
			} else {
				return node.getNodeName();
			}
		}
		@Override
		public boolean isAbstract() {
			return !bUsable; // when a dimension node for a member is not usable, the member is also not usable
		}
	}
}
