/*
 * Node for one usedOn declaration of a role or arcrole type, labelled with its QName. It has two
 * children: the declaring type and the target QName. The event node must wrap an XBRLUsedOn
 * fragment, or the casts throw ClassCastException. The parent child is a full type node that lists
 * its own usedOns. That loop stays finite because DTSContainerUsedOns builds its children only
 * when first asked.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;
import com.elbeno.xbrl.comparator.Event.EventNodeXMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLUsedOn;

import java.util.Vector;

public class DTSContainerUsedOn extends DTSContainerXMLDocument {

	private static final long serialVersionUID = -4799444636633362477L;

	private DTSContainerXBRLRoleTypeAndArcroleTypes parent;
	private DTSContainerQName target;

	public DTSContainerUsedOn(String prefix, EventNode usedOn, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		super((prefix == null?"Used On: ":prefix), usedOn, false, parents, model);
		XBRLUsedOn u = (XBRLUsedOn)((EventNodeXMLFragment)usedOn).getFragment();
		this.label += u.getQName().toString();
		// Any declaring element that is not an XBRLRoleType is treated as an arcrole type.
		if (u.getParentXBRL() instanceof XBRLRoleType) {
			this.parent = new DTSContainerXBRLRoleType("[Parent 2.2.7.1]: ", new EventNodeXMLFragment(u.getParentXBRL()), parents, model);
		} else {
			this.parent = new DTSContainerXBRLArcroleType("[Parent 2.2.7.1]: ", new EventNodeXMLFragment(u.getParentXBRL()), parents, model);
		}
		this.target = new DTSContainerQName("[Target 2.2.7.2]: ", u.getQName());
	}

	@Override
	public DTSTreeNode getChild(int pos) {
		// Position 0 is the parent and 1 the target; any other value yields null.
		if (pos == 0)
			return this.parent;
		if (--pos == 0)
			return this.target;
		if (--pos == 0)
			return null;
		return null;
	}

	@Override
	public int getChildCount() {
		return 2;
	}

	@Override
	public int getIndexOfChild(Object child) {
		int index = 0;
		if (child == parent)
			return index;
		if (child == target)
			return ++index;
		return -1;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}
}
