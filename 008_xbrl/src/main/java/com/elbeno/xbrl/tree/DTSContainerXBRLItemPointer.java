/*
 * Tree pointer node for a taxonomy item that the model already shows elsewhere; its label names
 * the item.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import java.util.Vector;

public class DTSContainerXBRLItemPointer extends DTSContainerPointer {

	private static final long serialVersionUID = -7067932096292867524L;

	public DTSContainerXBRLItemPointer(String label, Event.EventNode item, Vector<DTSTreeNode> parent, DTSTreeModelI model) {
		super(label==null?"[Item 2.2.9]: ":label, item, parent, model);
		
		XBRLItem xbrlItem = (XBRLItem)(Object)((Event.EventNodeXMLFragment)item).getFragment();
		
		// The event node must wrap an XBRLItem fragment; its name is appended to the default or
		// given label.
		this.label += xbrlItem.getName();
	}
}
