/*
 * Reads a table concept-relationship node definition and expands it into structural nodes. The
 * constructor records the arcrole, link name and arc name, each as either a literal or an
 * expression, and hands every other child to `processChild`. `readDefinitionNodeSubTree` resolves
 * the sources, axis, generations and filters against the table. It collects relationships for each
 * source and builds a single `RelationshipGraphNode` of `Node` objects from them. It then walks
 * each graph root depth-first through `processDefinitionNode`, which places rollup nodes before or
 * after the children according to the parent-child ordering.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.functions.XFI_concept_relationships;
import com.elbeno.xbrl.om.formula.functions.errors.XFException;
import com.elbeno.xbrl.om.formula.functions.reusable.RC_XFI_concept_relationships;
import com.elbeno.xbrl.om.formula.functions.reusable.RC_XFI_concept_relationshipsBase;
import com.elbeno.xbrl.om.table.HasParentChildAttribute;
import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteExpressionNotCastableToRequiredType;
import com.elbeno.xbrl.om.table.errors.XTxbrlteInvalidConceptRelationshipSource;
import com.elbeno.xbrl.om.table.errors.XTxbrlteInvalidQNameAspectValue;
import com.elbeno.xbrl.om.table.errors.XTxbrlteRelationshipNodeTooManyGenerations;
import com.elbeno.xbrl.om.table.structural.AspectAndDistanceToLeaf;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralNode;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.trans.XPathException;

public class XBRLConceptRelationshipNode extends XBRLRelationshipNode {

   private static final long serialVersionUID = -7094731454561498681L;

   public static final QName resourceName = new QName("http://xbrl.org/2014/table", "conceptRelationshipNode", "table");

   /**
    * Passed into each set of graph-building parameters so that every graph node is created as a
    * `Node`; `clear()` sets it to null.
    */
   private RelationshipGraphNode.NodeFactory<Node> nodeFactory = new NodeFactory();

   /**
    * Each of these three stays null when the element has no matching child, and the getters then
    * fall back to a default or to null.
    */
   private URIOrExpression arcRole = null;
   private QNameOrExpression linkName = null;
   private QNameOrExpression arcName = null;

   public XBRLConceptRelationshipNode(XBRLTableProcessor processor, XBRLResource element) throws XTValidationException {
      super(processor, element);

      // Every branch assigns its field, so if a kind appears more than once the last child wins;
      // the literal and expression forms of one kind share a field, and for the arcrole the
      // boolean flag marks the expression form.
      int n = getNumberOfElements();
      for (int i = 0; i < n; i++) {
         XMLFragment elem = getNthElement(i);
         String localName = elem.getNodeName().getLocalPart();
         if ("arcrole".equals(localName)) {
            arcRole = new URIOrExpression(elem.getStringValue(), false);
         } else if ("arcroleExpression".equals(localName)) {
            arcRole = new URIOrExpression(elem.getStringValue(), true);
         } else if ("linkname".equals(localName)) {
            linkName = new QNameOrExpression(elem.getQNameValue());
         } else if ("linknameExpression".equals(localName)) {
            linkName = new QNameOrExpression(elem.getStringValue());
         } else if ("arcname".equals(localName)) {
            arcName = new QNameOrExpression(elem.getQNameValue());
         } else if ("arcnameExpression".equals(localName)) {
            arcName = new QNameOrExpression(elem.getStringValue());
         } else {
            processChild(elem);
         }
      }
   }

   public static XBRLConceptRelationshipNode make(XBRLTableProcessor processor, XBRLResource element) throws XTValidationException {
      return new XBRLConceptRelationshipNode(processor, element);
   }

   @Override
   public QName[] getSources(XBRLStructuralTable baseStructuralTable) throws XTValidationException {
      // With no declared sources the single source is the `XFI_concept_relationships.root` marker.
      // Otherwise each source is evaluated against the table and checked to be a concept, and an
      // invalid-QName error is rethrown as an invalid-source error with the same QName and
      // message.
      QName[] result = null;
      if (sources == null) {
         result = new QName[] { XFI_concept_relationships.root };
      } else {
         ArrayList<QName> l = new ArrayList<QName>();
         for (QNameOrExpression source: sources) {
            try {
               l.add(getProcessor().checkValidQNameIsConcept(source.getValue(baseStructuralTable)));
            } catch (XTxbrlteInvalidQNameAspectValue eq) {
               throw new XTxbrlteInvalidConceptRelationshipSource(eq.getQNameError(), eq.getMessage());
            }
         }
         result = l.toArray(new QName[l.size()]);
      }
      return result;
   }

   @Override
   public boolean isAbstract() {
      return false;
   }

   /**
    * Null means no link-name filter, because `readDefinitionNodeSubTree` then passes null to
    * `collectRelationships`.
    */
   public QName getLinkName(XBRLStructuralTable baseStructuralTable) throws XTValidationException {
      if (linkName == null)
         return null;
      return linkName.getValue(baseStructuralTable);
   }

   public QName getArcName(XBRLStructuralTable baseStructuralTable) throws XTValidationException {
      if (arcName == null)
         return null;
      return arcName.getValue(baseStructuralTable);
   }

   /**
    * Without an arcrole the standard parent-child arcrole is used.
    */
   public String getArcRole(XBRLStructuralTable baseStructuralTable) throws XTValidationException {
      if (arcRole == null)
         return "http://www.xbrl.org/2003/arcrole/parent-child";
      return arcRole.getValue(baseStructuralTable);
   }

   @Override
   public XBRLStructuralNode[] readDefinitionNodeSubTree(XBRLDefinitionNodeUse referencingUse, XBRLStructuralTable baseStructuralTable, Map<String, Map<Object, AspectAndDistanceToLeaf>> parentClosedContext, String parentTagSelector, HasParentChildAttribute.ParentChildEnum parentOrderingOfChildren) throws XTValidationException {

      // Resolve the sources and the link role
      QName[] t_sources = getSources(baseStructuralTable);
      String t_linkRole = getLinkrole(baseStructuralTable);

      String axisString;
      try {
         axisString = getFormulaAxis(baseStructuralTable);
         // Only when the sole source is the root marker and no axis is given does the axis default
         // to "descendant", so sources [root] with axis "" parse as descendant. Any other string,
         // including an empty one, goes straight to `fromString`, and a parse failure becomes a
         // not-castable error.
         if (t_sources.length == 1 && t_sources[0].equals(XFI_concept_relationships.root) && axisString.isEmpty()) {
            // Defaults
            axisString = "descendant";
         }
         RC_XFI_concept_relationships.Axis t_axis;
         try {
            t_axis = RC_XFI_concept_relationships.Axis.fromString(axisString);
         } catch (XFException e2) {
            throw new XTxbrlteExpressionNotCastableToRequiredType(getProcessor().getSpecificationVersion(), e2.getMessage(), "Axis enumeration value");
         }

         // The generations default depends on the axis, so the axis must be parsed first.
         int t_generations = getGenerations(baseStructuralTable, t_axis);
         QName arc_name = getArcName(baseStructuralTable);
         String arc_role = getArcRole(baseStructuralTable);
         QName link_name = getLinkName(baseStructuralTable);

         DTSContainer container = baseStructuralTable.getTableDefinition().getContainer();
         // The role-type lists are looked up by URI and given unchanged to every
         // `collectRelationships` call.
         List linkRoleTypes = container.getRoleType(t_linkRole);
         List arcRoleType = container.getArcroleType(arc_role);

         // Holds one set of graph-building parameters per source, in source order; together they
         // form the single graph built below.
         ArrayList widths = new ArrayList<>();
         for (QName t_source: t_sources) {
            ArrayList relationships = new ArrayList<>();

            Set sourceParents = new HashSet<>();

            XMLElementDefinition rootConcept = container.getConcept(t_source);

            try {
               // Fills relationships and sourceParents for this source. A runtime failure that
               // wraps a validation error is rethrown as that error.
               RC_XFI_concept_relationships.collectRelationships(relationships, sourceParents, t_axis, rootConcept, linkRoleTypes, arcRoleType, t_generations, (link_name == null) ? null : XMLTools.qnameValue(link_name), (arc_name == null) ? null : XMLTools.qnameValue(arc_name), true);
            } catch (XBRLRuntimeException e1) {
               // A runtime exception that wraps a validation error is unwrapped so that callers
               // see the table error itself.
               Throwable inner = e1.getCause();
               if (inner instanceof XTValidationException) {
                  throw (XTValidationException) inner;
               }
               throw e1;
            } catch (XFException e) {
               // Any `XFException` from collection is reported as a too-many-generations error for
               // this node.
               throw new XTxbrlteRelationshipNodeTooManyGenerations(getProcessor().getSpecificationVersion(), this, e.getMessage());
            }

            // Simplify the axis before building the graph parameters
            RC_XFI_concept_relationships.Axis s_axis = RC_XFI_concept_relationships.simplifyAxis(t_axis, t_generations, XFI_concept_relationships.root.equals(t_source) ? null : rootConcept);

            // Now we can process the widths
            boolean hasSelf = s_axis == RC_XFI_concept_relationships.Axis.ancestorOrSelf || s_axis == RC_XFI_concept_relationships.Axis.childOrSelf || s_axis == RC_XFI_concept_relationships.Axis.descendantOrSelf || s_axis == RC_XFI_concept_relationships.Axis.parentOrSelf || s_axis == RC_XFI_concept_relationships.Axis.siblingOrSelf;
            // Children are disabled only for a siblingOrSelf axis whose source has no parents; for
            // example, a top concept with siblingOrSelf yields just itself. `isCollapsing` is
            // false for siblingOrSelf alone.
            boolean hasChildren = (s_axis != RC_XFI_concept_relationships.Axis.siblingOrSelf) || (sourceParents.size() != 0);
            boolean isCollapsing = (s_axis != RC_XFI_concept_relationships.Axis.siblingOrSelf);
            RelationshipGraphNode.GraphNodeBuildingParameters newParams = new RelationshipGraphNode.GraphNodeBuildingParameters(rootConcept, relationships, hasSelf, hasChildren, isCollapsing, nodeFactory, true);

            widths.add(newParams);

         }

         // All sources share one graph, and `getRootNodes` returns its top-level nodes that are
         // expanded below.
         RelationshipGraphNode<Node> nestedWidthNodes = new RelationshipGraphNode<Node>(widths);
         ArrayList<Node> roots = nestedWidthNodes.getRootNodes();

         ArrayList<XBRLStructuralNode> result = new ArrayList<XBRLStructuralNode>();
         for (Node root: roots) {

            // A root's own tag selector wins over the inherited one and is passed as both the
            // current and the parent selector.
            String t_tagSelector = parentTagSelector;
            String c_tag_selector = root.getTagSelector();
            if (c_tag_selector != null)
               t_tagSelector = c_tag_selector;

            // Roots have no parent, so no parent-first rollup is made for them; only roots receive
            // `parentClosedContext`, and children get null.
            result.add(processDefinitionNode(referencingUse, root, null, false, null, baseStructuralTable, nestedWidthNodes, parentClosedContext, t_tagSelector, t_tagSelector, parentOrderingOfChildren));
         }

         return result.toArray(new XBRLStructuralNode[result.size()]);
      } catch (XPathException e) {
         throw new XTValidationException(XMLTools.javaxQName(e.getErrorCodeQName()), "XPath Exception", e);
      }
   }

   /**
    * Recursive depth-first builder. It adds the parent-first rollup to the parent before the first
    * child, creates and attaches this node, recurses into the children in order and finally
    * appends a children-first rollup, returning the node it created.
    */
   private XBRLStructuralNode processDefinitionNode(XBRLDefinitionNodeUse referencingUse, Node nestedNode, Node parentNestedNode, boolean firstChildOfParent, XBRLStructuralNode parentStructuralNode, XBRLStructuralTable baseStructuralTable, RelationshipGraphNode<Node> nestedNodes, Map<String, Map<Object, AspectAndDistanceToLeaf>> parentClosedContext, String t_tagSelector, String parentTagSelector, HasParentChildAttribute.ParentChildEnum parentOrderingOfChildren) throws XTValidationException {

      // Check the order of children; inherit from parent if not defined
      if (isParentChildOrderDefined()) {
         // The ordering set on this definition node overrides the inherited one; because it is a
         // property of the definition node, every call resolves to the same value.
         parentOrderingOfChildren = getParentChildOrder();
      }

      // The effective ordering is recorded against this definition node in the table.
      baseStructuralTable.putEffectiveParentChild(this, parentOrderingOfChildren);

      // Make the rollup -- parent-first
      if (firstChildOfParent && (parentNestedNode != null) && !parentNestedNode.isAbstract() && (parentOrderingOfChildren == HasParentChildAttribute.ParentChildEnum.PARENT_FIRST)) {
         // Added to the parent just before the first child's node, so the rollup comes first among
         // the children; it uses the parent's merge tag selector and is skipped for abstract
         // parents.
         parentStructuralNode.addChild(XBRLStructuralNode.createRollup(baseStructuralTable, parentStructuralNode, null, parentStructuralNode.getMergeTagSelector(), parentOrderingOfChildren));
      }

      // Create this node
      XBRLStructuralNode c = null;

      c = XBRLStructuralNode.create(referencingUse, parentStructuralNode, parentClosedContext, t_tagSelector, baseStructuralTable, nestedNode);
      // Roots return unattached; every other node is appended to its parent in graph order.
      if (parentStructuralNode != null)
         parentStructuralNode.addChild(c);

      boolean first = true;
      // Kept for the children-first rollup, since each child clears the merge selector of c.
      String rollupTagSelector = c.getMergeTagSelector();
      for (Node child: nestedNode.getChildren()) {
         // A child's own tag selector wins over the inherited one
         String child_tag_selector = child.getTagSelector();

         // Children fall back to `parentTagSelector`, which keeps the root call's value at every
         // depth. For example, if the root call got "A", a grandchild with no selector of its own
         // also gets "A", even when its parent had selector "B".
         String cTagselector = (child_tag_selector != null) ? child_tag_selector : parentTagSelector;
         // `first` is true only for the first child, so at most one parent-first rollup is added
         // per parent.
         processDefinitionNode(referencingUse, child, nestedNode, first, c, baseStructuralTable, nestedNodes, null, cTagselector, parentTagSelector, parentOrderingOfChildren);
         first = false;
      }

      // Make the rollup -- children-first
      if (!first && !nestedNode.isAbstract() && (parentOrderingOfChildren == HasParentChildAttribute.ParentChildEnum.CHILDREN_FIRST)) {
         c.addChild(XBRLStructuralNode.createRollup(baseStructuralTable, c, null, rollupTagSelector, parentOrderingOfChildren));
      }

      // Clears the parent's merge selector after each child is attached.
      if (parentStructuralNode != null)
         parentStructuralNode.resetMergeTagSelector();

      return c;
   }

   @Override
   public int getGenerations(XBRLStructuralTable baseStructuralTable, RC_XFI_concept_relationshipsBase.Axis axis) throws XTValidationException {
      // Without a generations expression, the default is 1 for the child, childOrSelf, sibling and
      // siblingOrSelf axes and 0 for all others.
      int t_generations = 0;
      if (generations == null) {
         if (axis == RC_XFI_concept_relationships.Axis.child || axis == RC_XFI_concept_relationships.Axis.childOrSelf || axis == RC_XFI_concept_relationships.Axis.sibling || axis == RC_XFI_concept_relationships.Axis.siblingOrSelf)
            t_generations = 1;
      } else {
         // The value is truncated to an int, so 2.7 gives 2. A negative result such as -1 is
         // rejected.
         int ngens = (int) generations.getValue(baseStructuralTable).getFloatValue();
         if (ngens >= 0)
            t_generations = ngens;
         else {
            throw new XTxbrlteExpressionNotCastableToRequiredType(getProcessor().getSpecificationVersion(), Integer.toString(ngens), "xs:number");
         }
      }
      return t_generations;
   }

   @Override
   protected void resetNode() {
      // Intentionally left blank
   }

   @Override
   public void clear() throws Throwable {
      // Drops references before the superclass clears its own state; after this, `nodeFactory` is
      // null.
      arcName = null;
      arcRole = null;
      linkName = null;
      nodeFactory = null;
      super.clear();
   }

   /**
    * Builds the graph's `Node` objects; the prohibited flag is not passed on to the node.
    */
   private static class NodeFactory extends RelationshipGraphNode.NodeFactory<Node> {
      @Override
      public Node createNode(XMLFragment relationship, int order, boolean prohibited, String tagSelector, String prefRole) {
         return new Node(relationship, order, tagSelector, prefRole);
      }
   }

   public static class Node extends RelationshipGraphNode.Node<Node> {

      private String tagSelector;
      /**
       * Default preferred label role, kept when the relationship supplies none.
       */
      private String prefRole = "http://www.xbrl.org/2003/role/label";

      public Node(XMLFragment node, int order, String tagSelector, String prefRole) {
         super(node, order);
         this.tagSelector = tagSelector;
         if (prefRole != null)
            // Else leave the default
            this.prefRole = prefRole;
      }

      public String getTagSelector() {
         return tagSelector;
      }

      public String getPrefRole() {
         return prefRole;
      }

      @Override
      public QName getNodeName() {
         // Concepts are named by their QName
         if (this.node instanceof XMLElementDefinition)
            return ((XMLElementDefinition) this.node).getQName();
         // Nodes that are not concepts are named by their element name.
         return this.node.getNodeName();
      }

      @Override
      public boolean isAbstract() {
         // Only concepts can be abstract
         if (this.node instanceof XMLElementDefinition)
            return ((XMLElementDefinition) this.node).isAbstract();
         // Non-concept nodes are never abstract.
         return false;
      }
   }
}
