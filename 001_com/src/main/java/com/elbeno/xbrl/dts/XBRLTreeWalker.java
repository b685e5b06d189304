package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.util.HashMap;
import java.util.Map;

/**
 * Auxiliar class to allow walking through an extended link. It isn't intented to be changed outside the walker
 * operations.
 *
 */
public class XBRLTreeWalker {

	private XBRLRelationship rel;
	private XBRLTreeNode root;
	private XBRLTreeNode node;
	private Map<Integer,XBRLTreeNode> hashNodes=new HashMap<Integer, XBRLTreeNode>();


	/**
	 * Builds the root node from the source of the relationship and the target node from its destination.
	 */
	public XBRLTreeWalker(XBRLRelationship relationship) {
		// The root gets the standard label role and weight "1". The target gets the arc's
		// preferred label role, defaulting to the standard label, and the arc's weight. Both share
		// this walker, so their children follow the same arcrole and base.
		this.rel = relationship;
		
		XBRLRoleType conceptLabelRole = relationship.getContainer().getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label");
		root= new XBRLTreeNode(null,relationship.getFrom(),this,conceptLabelRole,"1");
		
		/*
		If there is no XLink preferredLabel attribute on the arc, the default preferredLabel role is the standard
		label, http://www.xbrl.org/2003/role/label.
		*/
		XBRLRoleType preferredLabelInfo = null;
		XBRLAttribute attr = relationship.getAttribute(PresentationLinkbase.preferredLabel);
		String preferredLabelUri = null;
		if (attr != null) {
			preferredLabelUri = attr.getStringValue();
		}
		if (preferredLabelUri == null || preferredLabelUri.equals(""))
			preferredLabelUri = "http://www.xbrl.org/2003/role/label"; //default label
		attr = relationship.getAttribute(CalculationLinkbase.weight);
		String weight = null;
		if (attr != null) {
			weight = attr.getStringValue();
		}
		try {
			// An unknown role URI yields null, which the node constructor replaces with the
			// standard label role.
			preferredLabelInfo = relationship.getContainer().getRoleType(preferredLabelUri).get(0);
		} catch (IndexOutOfBoundsException oob) {
			preferredLabelInfo = null;
		}
		node=new XBRLTreeNode(root,relationship.getTo(),this,preferredLabelInfo,weight);
	}
	
	public XBRLTreeNode getRoot(){
		return root;
	}
	
	public  XBRLTreeNode getTarget(){
		return node;
	}
	public DTSBase getDTSBase(){
		return rel.getDTSBase();
	}
	public XBRLArcroleType getArcrole(){
		return rel.getArcroleType();
	}
	public XBRLRelationship getRelationship(){
		return rel;
		
	}
	public void setAt(int i,XBRLTreeNode tn){
		// Keyed by position number; a later node with the same number replaces the earlier one.
		hashNodes.put(i,tn);
	}
	public XBRLTreeNode getAt(int i){
		return hashNodes.get(i);
		
	}
	
}
