/*
 * Labels a reference to an already registered resource by appending only the local part of its
 * element name, whereas the full resource container appends the complete name.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;
import com.elbeno.xbrl.comparator.Event.EventNodeXMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLResource;

import java.util.Vector;

/**
 * Pointer to an already registered 2.2.15 Resource
 *
 */
public class DTSContainerXBRLResourcePointer extends DTSContainerPointer{

	private static final long serialVersionUID = 6953328481721182591L;

	public DTSContainerXBRLResourcePointer(String title, EventNode node,Vector<DTSTreeNode> parents, DTSTreeModelI model) {		
		super((title==null)?"[Resource 2.2.15]: ":title,node,parents,model);		
		XBRLResource r=(XBRLResource)((EventNodeXMLFragment)node).getFragment();		
		this.label+=r.getNodeName().getLocalPart();
		
	}

}
