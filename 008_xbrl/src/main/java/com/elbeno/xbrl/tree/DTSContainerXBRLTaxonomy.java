/*
 * Builds the tree node for one taxonomy document. After the inherited children it appends six
 * fixed ones: namespace, role types, arcrole types, linkbases, imports and concepts. The
 * constructor wraps each taxonomy collection as event nodes and hands an iterator to a dedicated
 * container, giving each container its own copy of the ancestor path. When no taxonomy is given,
 * all six fields stay null and only inherited children are exposed.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;
import com.elbeno.xbrl.comparator.Event.EventNodeXMLFragment;
import com.elbeno.xbrl.comparator.OrderedFragmentsList;
import com.elbeno.xbrl.comparator.XMLFragmentIterator;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLImport;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.URITools;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 *
 * Implements a taxonomy node in the DTS.
 *
 */
public class DTSContainerXBRLTaxonomy extends DTSContainerXBRLDocument
{
  private static final long serialVersionUID = -2529556135676923L;

  private DTSContainerNamespace             ns;
  private DTSContainerXBRLRoleTypes         rt;
  private DTSContainerXBRLArcroleTypes      at;
  private DTSContainerXBRLLinkbases         lb;
  private DTSContainerXBRLImports           im;
  private DTSContainerXBRLObjects           co;
  /**
   * Loaded once from the class path and shared by every taxonomy node.
   */
  private final static Icon                 icon = new ImageIcon(DTSContainerXBRLTaxonomy.class.getResource("/res/taxonomy16x16.png"));
  
  public DTSContainerXBRLTaxonomy(final String label, final XBRLTaxonomy tx, final Vector<DTSTreeNode> parents, final DTSTreeModelI model)
  {
    // A null label falls back to the default prefix. The relative document URI is then appended,
    // or a fixed note when tx is null.
    super((label == null) ? "[Taxonomy 2.2.3]: " : label, tx, parents, model);
    if(tx != null)
    {
      this.label += URITools.relativize(tx.getContainer().getRootURI(), tx.getDocumentURI()).toString();
      this.ns = new DTSContainerNamespace("[Namespace 2.2.3.2]: ", tx.getTargetNamespace());

      final Iterator<XBRLRoleType> it0 = tx.getRoleTypes();      
      // Role types pass through a HashSet, so duplicates that are equal as EventNodes are dropped,
      // and child order follows hash order rather than document order.
      final HashSet<EventNode> hRole = new HashSet<EventNode>();
      while(it0.hasNext()) hRole.add(new EventNodeXMLFragment(it0.next()));
      final Iterator<EventNode> itRole = hRole.iterator();      
      // Parents is cloned for each child container because the containers in this package add
      // themselves to the vector they receive. A shared vector would put siblings into each
      // other's paths.
      this.rt = new DTSContainerXBRLRoleTypes("[Roles 2.2.3.3]: ", itRole, (Vector<DTSTreeNode>) parents.clone(), model);
      
      final Iterator<XBRLArcroleType> it1 = tx.getArcroleTypes();
      final HashSet<EventNode> hArcrole = new HashSet<EventNode>();
      while(it1.hasNext()) hArcrole.add(new EventNodeXMLFragment(it1.next()));
      
      final Iterator<EventNode> itArcrole = hArcrole.iterator();      
      this.at = new DTSContainerXBRLArcroleTypes("[Arcroles 2.2.3.4]: ", itArcrole, (Vector<DTSTreeNode>) parents.clone(), model);
      
      final Iterator<XBRLLinkbase> it2 = tx.getLinkbases();
      final HashSet<EventNode> hLink = new HashSet<EventNode>();
      while(it2.hasNext()) hLink.add(new EventNodeXMLFragment(it2.next().getDocumentRootNode()));
      final Iterator<EventNode> itLink = hLink.iterator();      
      this.lb = new DTSContainerXBRLLinkbases("[Linkbases 2.2.3.5]: ", itLink, (Vector<DTSTreeNode>) parents.clone(), model);
      
      final Iterator<XBRLImport> it3 = tx.getImports();
      final HashSet<EventNode> hImport = new HashSet<EventNode>();
      while(it3.hasNext()) hImport.add(new EventNodeXMLFragment(it3.next()));
      final Iterator<EventNode> itImport = hImport.iterator();      
      this.im = new DTSContainerXBRLImports("[Imports 2.2.3.6]: ", itImport, (Vector<DTSTreeNode>) parents.clone(), model);
      
      // Concepts skip the HashSet and go straight through an OrderedFragmentsList, so no
      // deduplication happens here.
      final Iterator<EventNode> it4 = new XMLFragmentIterator(new OrderedFragmentsList(tx.getConcepts(), null));
      this.co = new DTSContainerXBRLObjects("[Concepts 2.2.3.7 and 2.2.3.8]", it4, (Vector<DTSTreeNode>) parents.clone(), model);
    } else
    {
      this.label += "Static or unavailable";
      this.ns = null;
      this.rt = null;
      this.at = null;
      this.lb = null;
      this.im = null;
      this.co = null;
    }
  }
  
  /**
   * Indices below the inherited child count go to the superclass; the rest are shifted and mapped
   * in order. Example: with 2 inherited children, index 4 becomes 2 and returns the arcrole types
   * node, and index 8 or more returns null.
   */
  public DTSTreeNode getChild(int p0)
  {
    // 0..super
    if(p0 < super.getChildCount()) return super.getChild(p0);
    p0 -= super.getChildCount();

    // Namespace
    if(p0 == 0) return this.ns;
    p0--;

    // Roletypes
    if(p0 == 0) return this.rt;
    p0--;
    
    // Arcrole types
    if(p0 == 0) return this.at;
    p0--;
    
    // Linkbases
    if(p0 == 0) return this.lb;
    p0--;
    
    // Imports
    if(p0 == 0) return this.im;
    p0--;

    // Concepts
    if(p0 == 0) return this.co;
    p0--;    
    
    // Default
    return null;
  }
  
  public int getIndexOfChild(Object p0)
  {
    int ixl = super.getIndexOfChild(p0);
    
    if(ixl >= 0) return ixl;
    // The six own children are reported at fixed positions 2 through 7, whatever the inherited
    // child count.
    if(p0 == this.ns) return 2;
    if(p0 == this.rt) return 3;
    if(p0 == this.at) return 4;
    if(p0 == this.lb) return 5;
    if(p0 == this.im) return 6;
    if(p0 == this.co) return 7;
    else return -1;    
  }
  
  public int getChildCount()
  {
    int ixl = super.getChildCount();
    // Six own children are counted only when the namespace node exists, which happens only when a
    // taxonomy was supplied.
    if(this.ns != null) ixl += 6;
    return ixl;
  }
  
  public Icon selectIcon(boolean p0, boolean p1)
  {
    // Selection and expansion flags are ignored, and every taxonomy node shows the one shared
    // icon.
    return icon;
  }
}
