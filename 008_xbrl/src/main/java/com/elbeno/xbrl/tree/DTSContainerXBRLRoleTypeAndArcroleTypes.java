package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;

import java.util.Vector;

/**
 * Contains each node in taxonomy schemas that are xbrl 2.2.5 or 2.2.6 types 
 */
public class DTSContainerXBRLRoleTypeAndArcroleTypes extends DTSContainerXMLDocument{

	private static final long serialVersionUID = -5472968946119439741L;
	
	/**
	 * This is a thin base for role and arcrole type containers. It always passes false for the
	 * boolean document flag.
	 */
	public DTSContainerXBRLRoleTypeAndArcroleTypes(String title,EventNode node, Vector<DTSTreeNode> parents,DTSTreeModelI model){
		super(title,node,false,parents,model);
			
	}
	
}
