/*
 * Builds the tree node that shows one XBRL tuple definition from a comparison event, with thirteen
 * child nodes for its schema properties, relationships, attributes and nested children. The
 * constructor casts the event's fragment to an XBRLTuple, appends the tuple name to the label, and
 * creates every child eagerly, so no child field is null afterwards. getChild, getIndexOfChild and
 * getChildCount share one fixed order and count, so all three must change together. Section
 * numbers appear in labels only when the model's advanced GUI flag is set.
 */
package com.elbeno.xbrl.tree.versioning;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.comparator.OrderedFragmentsList;
import com.elbeno.xbrl.comparator.XMLFragmentIterator;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.tree.DTSContainerAbstract;
import com.elbeno.xbrl.tree.DTSContainerAttributes;
import com.elbeno.xbrl.tree.DTSContainerBlock;
import com.elbeno.xbrl.tree.DTSContainerFinal;
import com.elbeno.xbrl.tree.DTSContainerFixed;
import com.elbeno.xbrl.tree.DTSContainerName;
import com.elbeno.xbrl.tree.DTSContainerNamespace;
import com.elbeno.xbrl.tree.DTSContainerNillable;
import com.elbeno.xbrl.tree.DTSContainerSubstitutionGroup;
import com.elbeno.xbrl.tree.DTSContainerType;
import com.elbeno.xbrl.tree.DTSContainerXMLDocument;
import com.elbeno.xbrl.tree.DTSContainerXMLDocumentSet;
import com.elbeno.xbrl.tree.DTSTreeNode;

import java.util.Vector;

import javax.swing.Icon;

public class DTSContainerXBRLTuple extends DTSContainerXMLDocument{
 
 private static final long serialVersionUID = 6400910868578548055L;
 /**
  * Children in display order; each is assigned exactly once in the constructor.
  */
 private DTSContainerNamespace namespace;
 private DTSContainerName name;
 private DTSContainerType type;
 private DTSContainerSubstitutionGroup substitutionGroup;
 private DTSContainerNillable nillable;
 private DTSContainerAbstract abstractProp;
 private DTSContainerBlock block;
 private DTSContainerFinal finalProp;
 private DTSContainerFixed fixed;
 private DTSContainerXBRLRelationships from;
 private DTSContainerXBRLRelationships to;
 private DTSContainerAttributes attributes;
 private DTSContainerXMLDocumentSet children;
 
 public DTSContainerXBRLTuple(String label, Event.EventNode eventnode, 
      Vector<DTSTreeNode> parents, DTSTreeModel model) {
   // A null label falls back to "[Tuple]: ", or "[Tuple 2.2.10]: " in advanced mode, after which
   // the tuple name is appended.
   super (label == null ? "[Tuple" + (model.isAdvancedGUI() 
       ? " 2.2.10" : "") + "]: " : label, eventnode, false, parents, model);

   // Throws ClassCastException when the event is not an XML fragment event or does not carry an
   // XBRLTuple.
   XBRLTuple tuple = (XBRLTuple)((Event.EventNodeXMLFragment)eventnode).getFragment();
   this.label += tuple.getName();
   
   namespace = new DTSContainerNamespace("[Namespace" + (model.isAdvancedGUI() 
       ? " 2.2.3.2" : "") + "]: ", tuple.getParentDocument().getTargetNamespace());
   name = new DTSContainerName("[Name" + (model.isAdvancedGUI() 
       ? " 2.2.8.2" : "") + "]: ", tuple.getName());
   type = new DTSContainerType("[Type" + (model.isAdvancedGUI() 
       ? " 2.2.8.3" : "") + "]: ", tuple.getType());
   substitutionGroup = new DTSContainerSubstitutionGroup(
       "[SubstitutionGroup" + (model.isAdvancedGUI() 
           ? " 2.2.8.4" : "") + "]: ", 
       tuple.getSubstitutionGroup());
   nillable = new DTSContainerNillable("[Nillable" + (model.isAdvancedGUI() 
       ? " 2.2.8.5" : "") + "]: ", tuple.getNillable());
   abstractProp = new DTSContainerAbstract("[Abstract" + (model.isAdvancedGUI() 
       ? " 2.2.8.6" : "") + "]: ", tuple.isAbstract());
   block = new DTSContainerBlock("[Block" + (model.isAdvancedGUI() 
       ? " 2.2.8.7" : "") + "]: ", tuple.getBlock());
   finalProp = new DTSContainerFinal("[Final" + (model.isAdvancedGUI() 
       ? " 2.2.8.8" : "") + "]: ", tuple.getFinal());
   fixed = new DTSContainerFixed("[Fixed" + (model.isAdvancedGUI() 
       ? " 2.2.8.9" : "") + "]: ", tuple.getFixed());
   // Relationships are wrapped in an OrderedFragmentsList and walked as XML fragments; this and
   // the following child containers all receive the same parents vector this node was given, not a
   // copy.
   from = new DTSContainerXBRLRelationships("[From" + (model.isAdvancedGUI() 
       ? " 2.2.8.10" : "") + "]: ", 
       new XMLFragmentIterator(new OrderedFragmentsList(
           tuple.getFromRelationships(), null)), parents, model);
   to = new DTSContainerXBRLRelationships("[To" + (model.isAdvancedGUI() 
       ? " 2.2.8.11" : "") + "]: ", 
       new XMLFragmentIterator(new OrderedFragmentsList(
           tuple.getToRelationships(), null)), parents, model);
   attributes = new DTSContainerAttributes("[Attributes" + (model.isAdvancedGUI() 
       ? " 2.2.8.12" : "") + "]: ", 
       eventnode.getAttributes(), parents, model);
   // The tuple's nested XML content becomes a document set built from the event's children.
   children = new DTSContainerXMLDocumentSet("[Children" + (model.isAdvancedGUI() 
       ? " 2.2.8.13" : "") + "]: ", eventnode.getChildren(), parents, model, true);
 }
 
 public DTSTreeNode getChild (int index){
   // Indices 0 to 12 map to the fields in declaration order, so index 9 returns from and index 12
   // returns children; any other index returns null.
   int currentIndex = 0;
   if (index == currentIndex) return namespace;
   currentIndex++;
   if (index == currentIndex) return name;
   currentIndex++;
   if (index == currentIndex) return type;
   currentIndex++;
   if (index == currentIndex) return substitutionGroup;
   currentIndex++;
   if (index == currentIndex) return nillable;
   currentIndex++;
   if (index == currentIndex) return abstractProp;
   currentIndex++;
   if (index == currentIndex) return block;
   currentIndex++;
   if (index == currentIndex) return finalProp;
   currentIndex++;
   if (index == currentIndex) return fixed;
   currentIndex++;
   if (index == currentIndex) return from;
   currentIndex++;
   if (index == currentIndex) return to;
   currentIndex++;
   if (index == currentIndex) return attributes;
   currentIndex++;
   if (index == currentIndex) return children;
   currentIndex ++;
   return null;
 }
 
 public int getChildCount(){
   // Constant because every child is always built.
   return 13;
 }
 
 public int getIndexOfChild(Object child){
   // Identity comparison; returns -1 for any object that is not one of the thirteen child fields.
   int currentIndex = 0;
   if (child == namespace) return currentIndex;
   currentIndex++;
   if (child == name) return currentIndex;
   currentIndex++;
   if (child == type) return currentIndex;
   currentIndex++;
   if (child == substitutionGroup) return currentIndex;
   currentIndex++;
   if (child == nillable) return currentIndex;
   currentIndex++;
   if (child == abstractProp) return currentIndex;
   currentIndex++;
   if (child == block) return currentIndex;
   currentIndex++;
   if (child == finalProp) return currentIndex;
   currentIndex++;
   if (child == fixed) return currentIndex;
   currentIndex++;
   if (child == from) return currentIndex;
   currentIndex++;
   if (child == to) return currentIndex;
   currentIndex++;
   if (child == attributes) return currentIndex;
   currentIndex++;
   if (child == children) return currentIndex;
   currentIndex++;
   return -1;
 }
 
 public boolean isLeaf (){
   // Never a leaf, since all thirteen children always exist.
   return false;
 }

 @Override
 public Icon selectIcon(boolean expanded, boolean leaf) {
   return null;
 }
}
