/*
 * Labels a reference to an already registered relationship by appending its from and to texts and
 * its arcrole type's URI, e.g. (a) to (b) arcrole u. Unlike the full relationship label, it omits
 * the word from.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;
import com.elbeno.xbrl.comparator.Event.EventNodeXMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

import java.util.Vector;

public class DTSContainerXBRLRelationshipPointer extends DTSContainerPointer{

	private static final long serialVersionUID = -2929424109892514262L;
	
	public DTSContainerXBRLRelationshipPointer(String title, EventNode node,Vector<DTSTreeNode> parents, DTSTreeModelI model){
		super((title==null)?"Relationship: ":title,node,parents,model);
		
		XBRLRelationship r = (XBRLRelationship)((EventNodeXMLFragment)node).getFragment();
		this.label+="("+r.getFromTxt()+") to ("+r.getToTxt()+") arcrole "+r.getArcroleType().getRoleAndArcroleURI();
		
	}
	
}
