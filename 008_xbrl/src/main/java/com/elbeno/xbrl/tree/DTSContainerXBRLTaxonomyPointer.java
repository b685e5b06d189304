/*
 * Pointer node for a taxonomy, keyed by its document root's event node. The label is the given
 * prefix, or "Taxonomy: ", plus the document URI relative to the container root. Tx must not be
 * null.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNodeXMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.URITools;

import java.util.Vector;

/**
 *
 * 
 * Represents a pointer to a taxonomy node
 * in a DTS
 * 
 */
public class DTSContainerXBRLTaxonomyPointer extends DTSContainerPointer
{

  private static final long serialVersionUID = -2929424109892514262L;
  
  public DTSContainerXBRLTaxonomyPointer(final String label, final XBRLTaxonomy tx, final Vector<DTSTreeNode> parents, final DTSTreeModelI model)
  {
    super((label == null) ? "Taxonomy: " : label, new EventNodeXMLFragment(tx.getDocumentRootNode()), parents, model);
    this.label += URITools.relativize(tx.getContainer().getRootURI(), tx.getDocumentURI()).toString();
  }
}
