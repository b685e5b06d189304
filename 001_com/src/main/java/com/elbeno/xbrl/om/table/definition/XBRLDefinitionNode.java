/*
 * Base for table definition nodes, which holds the breakdown subtree attached to each node.
 * Construction registers the node with the processor. `readDefinitionNodeSubTree` gathers the
 * definition nodes reached through the processor's definition-node-subtree arcrole and sorts them.
 * Until that has run, the list is null and the accessors report an empty, leaf subtree. `hasOpen`
 * searches the subtree recursively, and `resetTable` resets this node and then each use in turn.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.table.HasBreakdownTree;
import com.elbeno.xbrl.om.table.HasParentChildAttribute;
import com.elbeno.xbrl.om.table.ParentChildAttributeHelper;
import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.XBRLTableResource;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteInvalidUseOfLabel;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Base class of table definition nodes, holding the breakdown subtree that hangs under each node.
 */
public abstract class XBRLDefinitionNode extends XBRLTableResource implements HasBreakdownTree, HasParentChildAttribute {

   private static final long serialVersionUID = -2701197528737130660L;

   /**
    * The attribute name has no namespace, so a plain `tagSelector` attribute on the element is
    * read.
    */
   public static final QName tagSelector = new QName("", "tagSelector", "");

   /**
    * Transient, and null until `readDefinitionNodeSubTree` runs.
    */
   protected transient List<XBRLDefinitionNodeUse> vBreakdownTree = null;

   protected XBRLDefinitionNode(XBRLTableProcessor processor, XBRLResource element) throws XTValidationException {
      super(processor, element);
      // Registration happens inside the superclass constructor, so the processor holds the node
      // before any subclass constructor body has run.
      processor.addDefinitionNode(this);
   }

   /**
    * Searches and stores the subtree that hangs under this definition node.
    */
   public void readDefinitionNodeSubTree() {
      // Each call replaces any earlier list rather than appending to it.
      vBreakdownTree = new LinkedList<XBRLDefinitionNodeUse>();
      for (XBRLRelationship r: GeneralIterable.asIterator(getFromRelationships(getProcessor().getDefinitionNodeSubtreeArcroleType()))) {
         XMLFragment dn = r.getTo();
         // Arcs whose target is not a definition node are ignored.
         if (dn instanceof XBRLDefinitionNode) {
            XBRLDefinitionNode d = (XBRLDefinitionNode) dn;
            vBreakdownTree.add(XBRLDefinitionNodeUse.createDefinitionNodeUse(r, d, this));
         }
      }

      // Uses the natural ordering of `XBRLDefinitionNodeUse`.
      Collections.sort(this.vBreakdownTree);
   }

   @Override
   public Iterator<XBRLDefinitionNodeUse> getBreakdownTree() {
      // Empty until readDefinitionNodeSubTree has run, since the list is null until then.
      if (this.vBreakdownTree == null)
         return EmptyIterator.newInstance();
      return this.vBreakdownTree.iterator();
   }

   @Override
   public boolean isLeaf() {
      // True both before the subtree has been read and when it turned out empty.
      return (this.vBreakdownTree == null || this.vBreakdownTree.isEmpty());
   }

   @Override
   public int getNumberOfNodes() {
      return (this.vBreakdownTree == null ? 0 : this.vBreakdownTree.size());
   }

   @Override
   public boolean hasOpen() {
      if (isOpen())
         return true;
      for (XBRLDefinitionNodeUse ndu: GeneralIterable.asIterator(getBreakdownTree())) {
         XBRLDefinitionNode tdn = ndu.getDefinitionNode();
         // A node that lists itself in its own subtree is skipped so that the check does not
         // recurse into itself.
         if (tdn == this) // direct recursion loop
            continue;
         if (tdn.hasOpen()) {
            return true;
         }
      }
      return false;
   }

   @Override
   public boolean isOpen() {
      return isOpenDefinition();
   }

   public String getTagSelector() {
      String t_tagSelector = getAttributeValue(tagSelector); // Tag selector attribute, if any
      if (t_tagSelector == null)
         t_tagSelector = "**TAG_NAME_FOR_UNTAGGED_RULE_SET**";
      return t_tagSelector;
   }

   @Override
   public boolean isParentChildOrderDefined() {
      return ParentChildAttributeHelper.isParentChildOrderDefined(this);
   }

   @Override
   public ParentChildEnum getParentChildOrder() {
      return ParentChildAttributeHelper.getParentChildOrder(this);
   }

   protected abstract boolean isOpenDefinition();

   public abstract boolean isAsClosed();

   public abstract boolean isAbstract();

   protected void checkInvalidUseOfLabel() throws XTValidationException {
      // Applies only when the 2014 table namespace is present in the DTS. It uses the first
      // arcrole type found for element-label and throws if any such arc starts at this node.
      if (getContainer().getTaxonomyByNamespaceInDts("http://xbrl.org/2014/table").hasNext()) {
         List arcroles = getContainer().getArcroleType("http://xbrl.org/arcrole/2008/element-label");
         if (!arcroles.isEmpty()) {
            Iterator<XBRLRelationship> labels = getFromRelationships((XBRLArcroleType) arcroles.get(0));
            if (labels.hasNext()) {
               throw new XTxbrlteInvalidUseOfLabel(getProcessor().getSpecificationVersion(), this);
            }
         }
      }
   }

   /**
    * @return true if this concrete node type allows roll-up nodes among its children.
    */
   public abstract boolean allowRollUps();

   protected abstract void resetNode();

   public void resetTable() {
      // The node's own state is reset first, then each use in the subtree if the subtree has been
      // read.
      resetNode();

      if (vBreakdownTree != null) {
         for (XBRLDefinitionNodeUse definitionNodeUse: vBreakdownTree) {
            definitionNodeUse.resetTable();
         }
      }
   }

}
