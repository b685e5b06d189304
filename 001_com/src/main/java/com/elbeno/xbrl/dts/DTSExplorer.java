/*
 * Turns a DTS base set into tree roots for display. Starting relationships are found either from a
 * role URI plus a namespace name or from a given base set; they are then sorted by order and
 * wrapped in walkers. getRoots groups walkers that share a root node into one XBRLTreeRoot
 * labelled with the standard label role, and getRootNode wraps that list in one XBRLRootNode. A
 * null DTS gives empty results.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DTSBaseSet;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeNode;
import javax.xml.namespace.QName;

public class DTSExplorer {
	private DTSContainer dts = null;

	public DTSExplorer(DTSContainer z) { dts = z; }

	public TreeNode getRootNode(String role, QName namespaceName) {
		final List<XBRLTreeRoot> list = this.getRoots(role, namespaceName);
		return new XBRLRootNode(list);
	}

	public List<XBRLTreeRoot> getRoots(String role, QName namespaceName) {
		// Keyed by each walker's root node, so that several starting relationships from one source
		// end up in a single envelope. The list keeps envelopes in order of first appearance,
		// which follows the sorted relationship order.
		final Map<XBRLTreeNode, XBRLTreeRoot> envelopes = new HashMap<>();
		final List<XBRLTreeRoot> list = new LinkedList<>();
		if(dts==null) return list;
		final XBRLRoleType labelRole = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label"); //$NON-NLS-1$
		final Collection<XBRLTreeWalker> baseRoots = this.getBaseParents(role, namespaceName);
		for(final XBRLTreeWalker cc: baseRoots) {
			XBRLTreeRoot envelope = envelopes.get(cc.getRoot());
			if(envelope==null) { envelope = new XBRLTreeRoot(cc.getRoot().getNode(), labelRole, cc); envelopes.put(cc.getRoot(), envelope); list.add(envelope); }
			// Called for every walker, including the one the envelope was just created with.
			envelope.addWalker(cc);
		}
		return list;
	}

	public List<XBRLTreeRoot> getRoots(DTSBaseSet baseSet) {
		// Groups walkers the same way as the role-based overload, but over an explicit base set.
		final Map<XBRLTreeNode, XBRLTreeRoot> envelopes = new HashMap<>();
		final List<XBRLTreeRoot> list = new LinkedList<>();
		if(dts==null) return list;
		final XBRLRoleType labelRole = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label"); //$NON-NLS-1$
		final Collection<XBRLTreeWalker> baseRoots = this.getBaseParents(baseSet);
		for(final XBRLTreeWalker cc: baseRoots) {
			XBRLTreeRoot envelope = envelopes.get(cc.getRoot());
			if(envelope==null) { envelope = new XBRLTreeRoot(cc.getRoot().getNode(), labelRole, cc); envelopes.put(cc.getRoot(), envelope); list.add(envelope); }
			envelope.addWalker(cc);
		}
		return list;
	}

	/**
	 * Relationships whose source has no incoming relationship in the same base set, sorted by order.
	 */
	private Collection<XBRLTreeWalker> getBaseParents(String role, QName namespaceName) {
		final List<XBRLTreeWalker> list = new LinkedList<>();
		XBRLRoleType r = null;
		// Only the first role type found for the URI is used; when none is found, the result is an
		// empty list.
		try { r = dts.getRoleType(role).get(0); } catch(final IndexOutOfBoundsException e) { r=null; }
		if(r==null) return list;
		final DTSBase baseSet = dts.getBase(namespaceName, r);
		final List<XBRLRelationship> flist = new LinkedList<>();
		for(final Iterator<XBRLArcroleType> iter = baseSet.getBaseSetArcroles(); iter.hasNext();) {
			final XBRLArcroleType at = iter.next();
			for(final Iterator<XBRLRelationship> i = baseSet.getBaseSetRelationshipsIterator(at); i.hasNext(); ) {
				final XBRLRelationship xr = i.next();
				// A relationship is a starting one when its source has no incoming relationship of
				// the same arcrole in this base set. A source with three children therefore yields
				// three starting relationships.
				if(xr.getFrom().getToRelationships(at, baseSet).hasNext()==false) flist.add(xr);
			}
		}
		// Sorting by relationship order fixes both the order of the roots and the order of the
		// walkers within each root.
		Collections.sort(flist, XBRLRelationship.OrderComparator);
		for(final XBRLRelationship x: flist) {
			list.add(new XBRLTreeWalker(x));
		}
		return list;
	}

	private Collection<XBRLTreeWalker> getBaseParents(DTSBaseSet baseSet) {
		final List<XBRLTreeWalker> list = new LinkedList<>();
		XBRLArcroleType at = null;
		DTSBase b = null;
		final List<XBRLRelationship> flist = new LinkedList<>();
		for(final Iterator<XBRLRelationship> i = baseSet.iterator(); i.hasNext(); ) {
			final XBRLRelationship xr = i.next();
			// The arcrole and base of the first relationship are used for every relationship in
			// the set; an empty set gives an empty list.
			if(at==null) at=xr.getArcroleType();
			if(b==null) b=xr.getDTSBase();
			if(xr.getFrom().getToRelationships(at, b).hasNext()==false) flist.add(xr);
		}
		Collections.sort(flist, XBRLRelationship.OrderComparator);
		for(final XBRLRelationship x: flist) {
			list.add(new XBRLTreeWalker(x));
		}
		return list;
	}
}
