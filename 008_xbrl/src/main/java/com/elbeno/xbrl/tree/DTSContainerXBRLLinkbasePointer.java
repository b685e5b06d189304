/*
 * Tree pointer node for a linkbase that the model already shows elsewhere. It points at the
 * linkbase's document root node, and its label is the linkbase URI relative to its container's
 * root URI.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.util.URITools;

import java.util.Vector;

public class DTSContainerXBRLLinkbasePointer extends DTSContainerPointer {

	private static final long serialVersionUID = -2929424109892514262L;

	public DTSContainerXBRLLinkbasePointer(String label, XBRLLinkbase linkbase, Vector<DTSTreeNode> parent, DTSTreeModelI model) {
		// A null label falls back to "Linkbase: ".
		super(label==null?"Linkbase: ":label, new Event.EventNodeXMLFragment(linkbase.getDocumentRootNode()), parent, model);
		
		// Relativizing against the container's root URI keeps the label short, for example a root
		// of a/ and a document of a/b/lb.xml would give b/lb.xml.
		this.label += URITools.relativize(linkbase.getContainer().getRootURI(), linkbase.getDocumentURI()).toString();
	}

}
