/*
 * Tree node for an XBRL linkbase document that adds three children after those of the document
 * base class: documentation, extended links and root-element attributes. All three are gathered in
 * the constructor by draining the linkbase's iterators into HashSets of event nodes. Equal entries
 * therefore collapse and their order is lost. The extended links are only wrapped here; their own
 * nodes are built lazily by the extended-links container.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.exLinks.XBRLDocumentation;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class DTSContainerXBRLLinkbase extends DTSContainerXBRLDocument {

	private static final long serialVersionUID = -1793913830568439667L;

	private DTSContainerDocumentations documentations;
	private DTSContainerXBRLExtendedLinks links;
	private DTSContainerAttributes attributes;
	private static final Icon icon = new ImageIcon(DTSContainerXBRLLinkbase.class.getResource("/res/linkbase16x16.png"));

	public DTSContainerXBRLLinkbase(String label, XBRLLinkbase linkbase, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		super(label==null?"[Linkbase 2.2.11]: ":label, linkbase, parents, model);
		// Each documentation fragment is wrapped as an event node and added to a set; the set's
		// iterator is then passed to the documentation container.
		Iterator iter = linkbase.getDocumentation();
		HashSet dSet = new HashSet();
		while (iter.hasNext()) {
			XBRLDocumentation doc = (XBRLDocumentation)iter.next();
			dSet.add(new Event.EventNodeXMLFragment(doc));
		}
		Iterator dIter = dSet.iterator();
		
		this.documentations = new DTSContainerDocumentations("[Documentations 2.2.11.2]: ", dIter, (Vector<DTSTreeNode>)parents.clone(), model);
		
		// The iter variable is reused for the root node's extended links, which are collected the
		// same way before being handed to the lazy extended-links node.
		iter = linkbase.getDocumentRootNode().getExtendedLinks();
		HashSet eSet = new HashSet();
		while (iter.hasNext()) {
			XBRLExtendedLink link = (XBRLExtendedLink)iter.next();
			eSet.add(new Event.EventNodeXMLFragment(link));
		}

		dIter = eSet.iterator();
		this.links = new DTSContainerXBRLExtendedLinks("[Links 2.2.11.3]: ", dIter, (Vector<DTSTreeNode>)parents.clone(), model);
		
		// Root-element attributes are wrapped as EventNodeXBRLAttribute rather than as XML
		// fragments.
		iter = linkbase.getDocumentRootNode().getAttributes();
		HashSet aSet = new HashSet();
		while (iter.hasNext()) {
			XBRLAttribute att = (XBRLAttribute)iter.next();
			aSet.add(new Event.EventNodeXBRLAttribute(att));
		}
		dIter = aSet.iterator();
		this.attributes = new DTSContainerAttributes("[Attributes 2.2.11.4]: ", dIter, (Vector<DTSTreeNode>)parents.clone(), model);		
	}
	
	/**
	 * Indexes below the base count go to the superclass. The rest are shifted down by that count,
	 * so with a base count of 2, index 2 gives documentations, 3 gives links, 4 gives attributes,
	 * and 5 or more gives null.
	 */
	public DTSTreeNode getChild(int index) {
		if (index < super.getChildCount())
			return super.getChild(index);
		
		if ((index=index - super.getChildCount()) == 0)
			return documentations;
		if (--index==0)
			return links;
		if (--index==0)
			return attributes;
				
		return null;
	}
	
	@Override
	public int getIndexOfChild(Object child) {
		int index = super.getIndexOfChild(child);
		if (index >= 0)
			return index;
		// The own children follow the base ones, as in getChild.
		if (child == this.documentations)
			return super.getChildCount()+0;
		if (child == this.links)
			return super.getChildCount()+1;
		if (child == this.attributes)
			return super.getChildCount()+2;
		return -1;
	}
	
	@Override
	public int getChildCount() {
		// The three added children are counted after those of the base class, matching the offsets
		// in getChild and getIndexOfChild.
		return super.getChildCount()+3;
	}
	
	public Icon selectIcon(boolean selected, boolean expanded) {
		return icon;
	}
	

}
