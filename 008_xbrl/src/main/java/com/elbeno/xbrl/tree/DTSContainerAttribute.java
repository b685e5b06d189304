/*
 * Labels an attribute node as "Attribute: " followed by name=value, appended after the base class
 * has set the prefix.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event;

import java.util.Vector;

public class DTSContainerAttribute extends DTSContainerXMLDocument {
	private static final long serialVersionUID = -375119784302446998L;

	public DTSContainerAttribute(Event.EventNodeXBRLAttribute attribute, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
		super("Attribute: ",attribute, false,parents,model);
		label+=attribute.getNodeName().toString()+"="+attribute.getStringValue();
	}
}
