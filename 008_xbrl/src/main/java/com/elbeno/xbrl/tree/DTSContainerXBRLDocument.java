/*
 * Node for an XBRL document that adds two children, its parent documents and its document URI, to
 * the URI-based document container it extends. Parent documents are reduced to event nodes for
 * their root nodes in a hash set, so duplicates collapse. They are then handed to a lazily filled
 * DTSContainerParents. With a null document both children are null and the node reports itself as
 * a leaf. The icon is loaded from the class path once, and every instance shows it.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;
import com.elbeno.xbrl.comparator.Event.EventNodeXMLFragment;
import com.elbeno.xbrl.om.XBRLDocument;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class DTSContainerXBRLDocument extends DTSContainerXMLDocumentURI{
	private static final long serialVersionUID = 1020710411774828875L;

	private DTSContainerParents parents;
	private DTSContainerURI uri;

	/**
	 * A resource of the class path, loaded when the class loads.
	 */
	private static final Icon icon = new ImageIcon(DTSContainerXBRLDocument.class.getResource("/res/other16x16.png"));

	public DTSContainerXBRLDocument(String prefix,XBRLDocument child,Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		super(prefix,child,parents,model);
		// A null document leaves parents and uri null; getChildCount and isLeaf decide by testing
		// uri.
		if (child != null) {
			Iterator<XBRLDocument> docs = child.getParents();
			HashSet<EventNode> set = new HashSet<EventNode>();
			while (docs.hasNext()) {
				XBRLDocument doc = docs.next();
				set.add(new EventNodeXMLFragment(doc.getDocumentRootNode()));
			}
			Iterator<EventNode> it = set.iterator();
			this.parents = new DTSContainerParents("[Parents 2.2.2.1]: ", it,(Vector<DTSTreeNode>) parents.clone(), model);
			this.uri = new DTSContainerURI("[URI 2.2.2.2]: ",child.getDocumentURI());
		} else {
			this.parents = null;
			this.uri = null;
		}
	}

	@Override
	public DTSTreeNode getChild(int pos){
		// Position 0 is parents and 1 is uri; anything else yields null.
		if(pos == 0)
			return this.parents;
		if(--pos == 0)
			return this.uri;
		return null;
	}
	public int getIndexOfChild(Object child){
	if(child == this.parents)return 0;
	if(child == this.uri)return 1;
	return -1;
	}
	@Override
	public int getChildCount() {
		if(uri == null)
			return 0;
		return 2;
	}

	@Override
	public boolean isLeaf() {
		return this.uri == null;
	}
	@Override
	public Icon selectIcon(boolean isExpanded, boolean isleaf){
		return icon;
	}
}
