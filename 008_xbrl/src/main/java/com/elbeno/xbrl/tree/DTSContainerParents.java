/*
 * Lists the documents that contain a set of fragments. Each iterator item is read as an XML
 * fragment, and its parent document becomes a child node typed by the document's class.
 * Taxonomies, linkbases and instances get their own containers, and any other document falls back
 * to a generic document container.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

import java.util.Iterator;
import java.util.Vector;

public class DTSContainerParents extends DTSContainerSet {
	private static final long serialVersionUID = 9153657473815994128L;
	private Vector<DTSTreeNode> parents;
	private DTSTreeModelI tm;

	public DTSContainerParents(String title, Iterator<Event.EventNode> iter, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		super(title==null ? "Parents: " : title,iter);
		// This set is appended before readIter takes its copies, so each child's path ends with
		// it.
		parents.add(this);
		this.parents=parents;
		tm=model;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void readIter() {
		while (iter.hasNext()) {
			// Every item must be a fragment node, or the cast fails.
			XBRLDocument doc=((Event.EventNodeXMLFragment)iter.next()).getFragment().getParentDocument();
			DTSContainerXBRLDocument tn=null;
			if (doc instanceof XBRLTaxonomy) {
				tn=new DTSContainerXBRLTaxonomy("[Taxonomy 2.2.3]: ",(XBRLTaxonomy)doc,(Vector<DTSTreeNode>)parents.clone(),tm);
			} else if (doc instanceof XBRLLinkbase) {
				tn=new DTSContainerXBRLLinkbase("[Linkbase 2.2.11]: ",(XBRLLinkbase)doc,(Vector<DTSTreeNode>)parents.clone(),tm);
			} else if (doc instanceof XBRLInstance) {
				tn=new DTSContainerXBRLInstance("[Instance Undefined]: ",(XBRLInstance)doc,(Vector<DTSTreeNode>)parents.clone(),tm);				
			} else {
				tn=new DTSContainerXBRLDocument("[External document]: ",doc,(Vector<DTSTreeNode>)parents.clone(),tm);
			}
			objects.add(tn);
		}
	}
}
