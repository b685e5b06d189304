/*
 * Builds the tree node that shows one XBRL resource from a comparison event, with child nodes
 * describing its role URIs, type, relationships, attributes and content. The constructor casts the
 * event's XML fragment to an XBRLResource, extends the inherited label with the resource's value
 * or element name, then creates one child container per property. getChild and getIndexOfChild
 * walk the same fixed order, so both must change together when a child is added, moved or removed.
 * Labels carry section numbers only when the model's advanced GUI flag is set.
 */
package com.elbeno.xbrl.tree.versioning;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.comparator.OrderedFragmentsList;
import com.elbeno.xbrl.comparator.XMLFragmentIterator;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.tree.DTSContainerAttributes;
import com.elbeno.xbrl.tree.DTSContainerQName;
import com.elbeno.xbrl.tree.DTSContainerSimple;
import com.elbeno.xbrl.tree.DTSContainerText;
import com.elbeno.xbrl.tree.DTSContainerURI;
import com.elbeno.xbrl.tree.DTSContainerXMLDocument;
import com.elbeno.xbrl.tree.DTSContainerXMLDocumentSet;
import com.elbeno.xbrl.tree.DTSTreeNode;

import java.util.Vector;

public class DTSContainerXBRLResource extends DTSContainerXMLDocument {

  private static final long serialVersionUID = 8220849224335410504L;
  /**
   * Child nodes built once in the constructor; only element and value can be null, since every
   * other field is assigned from a new expression.
   */
  DTSContainerURI parentRoleUri;
  DTSContainerQName type;
  DTSContainerSimple resourceRoleUri;
  DTSContainerXMLDocumentSet element;
  DTSContainerXBRLRelationships from;
  DTSContainerXBRLRelationships to;
  DTSContainerAttributes attributes;
  DTSContainerText value;

  public DTSContainerXBRLResource(String label, Event.EventNode eventnode,
      Vector<DTSTreeNode> parents, DTSTreeModel model) {
    // A null label falls back to the default heading, and the resource text is appended below
    // either way, so with the advanced flag set and a simple value of 100 the label reads
    // "[Resource 2.2.15]: 100".
    super (label == null ? "[Resource" + (model.isAdvancedGUI() 
        ? " 2.2.15" : "") + "]: " : label, eventnode, false, parents, model);
    // Throws ClassCastException if the event is not an XML fragment event or its fragment is not
    // an XBRLResource.
    XBRLResource resource = (XBRLResource) ((Event.EventNodeXMLFragment)eventnode).
      getFragment();

    if (resource.isSimpleType())
      this.label += resource.getStringValue();
    else
      this.label += resource.getNodeName().toString();

    parentRoleUri = new DTSContainerURI("[Parent Role URI" + (model.isAdvancedGUI() 
        ? " 2.2.5.4" : "") + "]: ", 
        resource.getParentXBRL().getRoleType().getRoleAndArcroleURI());
    type = new DTSContainerQName("[Type" + (model.isAdvancedGUI() 
        ? " 2.2.15.2" : "") + "]: ", resource.getNodeName());

    // A resource with no declared role type gets a text child reading "Not declared" instead of a
    // URI child; both are stored in the DTSContainerSimple field.
    if (resource.getRoleType() == null)
      resourceRoleUri = new DTSContainerText("[Resource Role Type URI" + 
          (model.isAdvancedGUI() ? " 2.2.5.4" : "") + "]: ", "Not declared");
    else
      resourceRoleUri = new DTSContainerURI("[Resource Role Type URI" + 
          (model.isAdvancedGUI() ? " 2.2.5.4" : "") + "]: ", 
          resource.getRoleType().getRoleAndArcroleURI());

    // Complex resources expose their XML content as an Element subtree built from the event's
    // children.
    if (resource.isComplexType())
      element = new DTSContainerXMLDocumentSet("[Element" + 
      (model.isAdvancedGUI() ? " 2.2.15.4" : "") + "]: ", eventnode.getChildren(), 
      (Vector<DTSTreeNode>)parents.clone(), model, true);
    else
      element = null;

    // Relationships are wrapped in an OrderedFragmentsList and walked as XML fragments; each child
    // gets its own clone of the ancestor list, so none shares the vector with this node or its
    // siblings.
    from = new DTSContainerXBRLRelationships("[From" + 
        (model.isAdvancedGUI() ? " 2.2.15.5" : "") + "]: ", 
        new XMLFragmentIterator(new OrderedFragmentsList(
            resource.getFromRelationships(), null)), 
        (Vector<DTSTreeNode>)parents.clone(), model);
    to = new DTSContainerXBRLRelationships("[To" + 
        (model.isAdvancedGUI() ? " 2.2.15.6" : "") + "]: ", 
        new XMLFragmentIterator(new OrderedFragmentsList(
            resource.getToRelationships(), null)), 
        (Vector<DTSTreeNode>)parents.clone(), model);
    attributes = new DTSContainerAttributes("[Attributes" + (model.isAdvancedGUI() 
        ? " 2.2.15.7" : "") + "]: ", 
        eventnode.getAttributes(), (Vector<DTSTreeNode>)parents.clone(), model);
    if (resource.isSimpleType())
      value = new DTSContainerText("[Value" + (model.isAdvancedGUI() 
          ? " 2.2.15.8" : "") + "]: ", 
          resource.getValue().toString());
    else value = null;
  }

  @Override
  public boolean isLeaf() {
    return false;
  }

  @Override
  public int getChildCount() {
    // Six children that always exist, plus one slot at index 6.
    return 7;
  }

  @Override
  public DTSTreeNode getChild(int index) {
    // Indices 0 to 5 are fixed; index 6 goes to element when it exists, otherwise to value, so for
    // a simple resource element is null and getChild(6) returns value. Any index past the built
    // children returns null.
    int currentIndex = 0;
    if (index == currentIndex) return parentRoleUri;
    currentIndex ++;
    if (index == currentIndex) return type;
    currentIndex ++;
    if (index == currentIndex) return resourceRoleUri;
    currentIndex ++;
    if (index == currentIndex) return from; 
    currentIndex ++;
    if (index == currentIndex) return to;
    currentIndex ++;
    if (index == currentIndex) return attributes;
    currentIndex ++;
    if (element != null){
      if (index == currentIndex) return element;
      currentIndex ++;
    }
    if (value != null){
      if (index == currentIndex) return value;
      currentIndex ++;
    }
    return null;
  }

  @Override
  public int getIndexOfChild(Object child) {
    // Compares by identity, not equals, and returns -1 for any object that is not one of this
    // node's children; positions match getChild.
    int currentIndex = 0;
    if (child == parentRoleUri) return currentIndex;
    currentIndex ++;
    if (child == type) return currentIndex;
    currentIndex ++;
    if (child == resourceRoleUri) return currentIndex;
    currentIndex ++;
    if (child == from) return currentIndex;
    currentIndex ++;
    if (child == to) return currentIndex;
    currentIndex ++;
    if (child == attributes) return currentIndex;
    currentIndex ++;
    if (element != null){
      if (child == element) return currentIndex;
      currentIndex ++;
    }
    if (value != null){
      if (child == value) return currentIndex;
      currentIndex ++;
    }
    return -1;
  }
}
