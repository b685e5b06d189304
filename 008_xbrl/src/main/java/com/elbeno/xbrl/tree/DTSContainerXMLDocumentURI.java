/*
 * Tree node for a whole XML document, keyed by its document root's event node. An explicit label
 * is kept as given; otherwise the label is "Document: " plus the document URI relative to its
 * container root.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNodeXMLFragment;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.util.URITools;

import java.util.Vector;

/**
 * 
 * Represents an XML document in a URI.
 * 
 *
 */
public class DTSContainerXMLDocumentURI extends DTSContainerXMLDocument
{
  private static final long serialVersionUID = 7491540402748739545L;

  public DTSContainerXMLDocumentURI(final String label, final XMLDocumentURI document, final Vector<DTSTreeNode> han, final DTSTreeModelI model)
  {
    super((label == null) ? "Document: " : label, new EventNodeXMLFragment(document.getDocumentRootNode()), false, han, model);
    if((document == null) || (label != null)) this.label = label;
    else this.label += URITools.relativize(document.getContainer().getRootURI(), document.getDocumentURI());
  }

}
