/*
 * Builds the detail node for one tuple, with thirteen fixed children: parent taxonomy, schema
 * properties, from and to relationships, attributes and child elements. The superclass constructor
 * registers the tuple in the model and appends this node to parents first. Every child built
 * afterwards therefore gets a copy of a path that already ends at the tuple. getChild and
 * getIndexOfChild walk the same fixed order.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;
import com.elbeno.xbrl.comparator.Event.EventNodeXMLFragment;
import com.elbeno.xbrl.comparator.OrderedFragmentsList;
import com.elbeno.xbrl.comparator.XMLFragmentIterator;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;

import java.util.Vector;

public class DTSContainerXBRLTuple extends DTSContainerXMLDocument
{
  private static final long serialVersionUID = 4546891261471974771L;
  
  private DTSContainerXBRLTaxonomy    pa;
  private DTSContainerName            nm;
  private DTSContainerType            ty;
  private DTSContainerSubstitutionGroup sg;
  private DTSContainerNillable        ni;
  private DTSContainerAbstract        ab;
  private DTSContainerBlock           bl;
  private DTSContainerFixed           fx;
  private DTSContainerFinal           fn;
  private DTSContainerXBRLRelationships   fr;
  private DTSContainerXBRLRelationships   tr;
  private DTSContainerAttributes       at;
  private DTSContainerXMLDocumentSet     ch;

  public DTSContainerXBRLTuple(final String label, final EventNode tu, final Vector<DTSTreeNode> parents, final DTSTreeModelI model)
  {
    // The header flag is false, so the label receives the tuple name instead of the element's
    // string form.
    super((label == null) ? "[Tuple 2.2.10]: " : label, tu, false, parents, model);
    // The event node must be an EventNodeXMLFragment wrapping an XBRLTuple, otherwise these casts
    // throw ClassCastException.
    final XBRLTuple tuple = (XBRLTuple) (((EventNodeXMLFragment)tu).getFragment());
    this.label += tuple.getName();
    
    // Parent
    if(!model.isRegistered(tu.getParentXBRL())) this.pa = new DTSContainerXBRLTaxonomy("[Parent 2.2.8.1]: ", tuple.getParentDocument(), (Vector<DTSTreeNode>) parents.clone(), model);
    else this.pa = (DTSContainerXBRLTaxonomy) model.getPathsTo(tu.getParentXBRL())[0].getLastPathComponent();
    
    this.nm = new DTSContainerName("[Name 2.2.8.2]: ", tuple.getName());
    this.ty = new DTSContainerType("[Type 2.2.8.3]: ", tuple.getType());
    this.sg = new DTSContainerSubstitutionGroup("[SubstitutionGroup 2.2.8.4]: ", tuple.getSubstitutionGroup());
    this.ni = new DTSContainerNillable("[Nillable 2.2.8.5]: ", tuple.getNillable());
    this.ab = new DTSContainerAbstract("[Abstract 2.2.8.6]: ", tuple.isAbstract());
    this.bl = new DTSContainerBlock("[Block 2.2.8.7]: ", tuple.getBlock());
    this.fx = new DTSContainerFixed("[Fixed 2.2.8.8]: ", tuple.getFixed());
    this.fn = new DTSContainerFinal("[Final 2.2.8.9]: ", tuple.getFinal());
    // Each relationship container gets its own copy of parents, since each one extends the vector
    // it receives.
    this.fr = new DTSContainerXBRLRelationships("[From 2.2.8.10]: ", new XMLFragmentIterator(new OrderedFragmentsList(tuple.getFromRelationships(), null)), (Vector<DTSTreeNode>) parents.clone(), model);
    this.tr = new DTSContainerXBRLRelationships("[To 2.2.8.11]: ", new XMLFragmentIterator(new OrderedFragmentsList(tuple.getToRelationships(), null)), (Vector<DTSTreeNode>) parents.clone(), model);
    this.at = new DTSContainerAttributes("[Attributes 2.2.8.12]: ", tu.getAttributes(), (Vector<DTSTreeNode>) parents.clone(), model);
    // The final true makes the children set read its iterator at once, so nested items and tuples
    // are built or pointed to within this constructor.
    this.ch = new DTSContainerXMLDocumentSet("[Children 2.2.8.13]: ", tu.getChildren(), (Vector<DTSTreeNode>) parents.clone(), model, true);
  }

  /**
   * Each test checks for zero and then decrements. So index 0 is the parent, 9 the from
   * relationships and 12 the children, and any other index returns null.
   */
  public DTSTreeNode getChild(int p0)
  {
    if(p0 == 0) return this.pa;
    p0--;
    
    // Name
    if(p0 == 0) return this.nm;
    p0--;
    
    // Type
    if(p0 == 0) return this.ty;
    p0--;
    
    // substitutionGroup
    if(p0 == 0) return this.sg;
    p0--;
    
    // nillable
    if(p0 == 0) return this.ni;
    p0--;
    
    // abstract
    if(p0 == 0) return this.ab;
    p0--;
    
    // block
    if(p0 == 0) return this.bl;
    p0--;
    
    // fixed
    if(p0 == 0) return this.fx;
    p0--;
    
    // final
    if(p0 == 0) return this.fn;
    p0--;
    
    // from
    if(p0 == 0) return this.fr;
    p0--;
    
    // to
    if(p0 == 0) return this.tr;
    p0--;
    
    // Attributes
    if(p0 == 0) return this.at;
    p0--;
    
    // Children
    if(p0 == 0) return this.ch;
    p0--;
    
    // Default
    return null;
  }
  
  public int getChildCount()
  {
    // Thirteen matches the fields mapped by getChild, pa through ch.
    return 13;
  }
  
  public int getIndexOfChild(Object p0)
  {
    // Matching is by reference, so an equal but distinct object yields -1.
    int i = 0;
    
    if(p0 == this.pa) return i;
    i++;
    
    // Name
    if(p0 == this.nm) return i;
    i++;
    
    // Type
    if(p0 == this.ty) return i;
    i++;
    
    // substitutionGroup
    if(p0 == this.sg) return i;
    i++;
    
    // nillable
    if(p0 == this.ni) return i;
    i++;
    
    // abstract
    if(p0 == this.ab) return i;
    i++;
    
    // block
    if(p0 == this.bl) return i;
    i++;
    
    // fixed
    if(p0 == this.fx) return i;
    i++;
    
    // final
    if(p0 == this.fn) return i;
    i++;
    
    // from
    if(p0 == this.fr) return i;
    i++;
    
    // to
    if(p0 == this.tr) return i;
    i++;
    
    // Attributes
    if(p0 == this.at) return i;
    i++;

    // children
    if(p0 == this.ch) return i;
    i++;

    return -1;
  }
  
  public boolean isLeaf()
  {
    return false; // Never a leaf
  }
}
