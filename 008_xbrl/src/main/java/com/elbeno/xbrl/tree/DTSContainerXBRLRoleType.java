/*
 * Expands one role type fragment into a node with five children: its parent document, definition,
 * used-on elements, URI and the fragments that use it. A null node yields a label ending in not
 * set and no children, with the null parent acting as the marker for getChildCount and isLeaf.
 * getChild, getChildCount and getIndexOfChild share the same fixed order.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;
import com.elbeno.xbrl.comparator.Event.EventNodeXMLFragment;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLUsedOn;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * 
 * Represents an XBRL Role Type
 */
public class DTSContainerXBRLRoleType extends DTSContainerXBRLRoleTypeAndArcroleTypes{
	
	private static final long serialVersionUID = -2640890194423222387L;
	private DTSContainerXMLDocument parent;
	private DTSContainerDefinition definition;
	private DTSContainerUsedOns usedOns;
	private DTSContainerURI uri;
	private DTSContainerXMLDocumentSet uses;
	
	public DTSContainerXBRLRoleType(String title,EventNode node,Vector<DTSTreeNode> parents,DTSTreeModelI model) {		
		super((title==null)?"[Role 2.2.5]: ":title,node,parents,model);
		
		if(node==null){
			label+="not set";
			this.parent=null;
			this.definition=null;
			this.usedOns=null;
			this.uri=null;
			this.uses=null;
		}else{
			XBRLRoleType r=(XBRLRoleType)((EventNodeXMLFragment)node).getFragment();
			// The label gets the role URI. Below, static role types get a placeholder parent built
			// from a null node instead of the taxonomy that owns the fragment.
			label+=r.getRoleAndArcroleURI();
			//parent document
			if(r.isStatic())
				this.parent =  new DTSContainerXMLDocument("[Parent 2.2.5.1]: Static role type",(EventNode)null,false,(Vector<DTSTreeNode>)parents.clone(),model);
			else				
				this.parent =  new DTSContainerXBRLTaxonomy("[Parent 2.2.5.1]: ",r.getParentDocument(),(Vector<DTSTreeNode>)parents.clone(),model);
			//definition
			this.definition = new DTSContainerDefinition("[Definition 2.2.5.2]: ",r.getDefinition());
			//used on nodes
			Iterator<XBRLUsedOn> itr = r.getUsedOn();
			// Used-on components are gathered into a HashSet of wrapped nodes, so entries equal
			// under EventNode equality appear once, and the child set receives them in the set's
			// iteration order, not necessarily the source order.
			HashSet<EventNode> usedOnSet = new HashSet<EventNode>();
			while(itr.hasNext()){
				XBRLUsedOn component = itr.next();
				usedOnSet.add(new EventNodeXMLFragment(component));
			}
			Iterator<EventNode> usedOnNodes = usedOnSet.iterator();
			this.usedOns = new DTSContainerUsedOns("[UsedOn 2.2.5.3]: ",usedOnNodes,(Vector<DTSTreeNode>)parents.clone(),model);
			//URI 
			this.uri=new DTSContainerURI("[URI 2.2.5.4]: ",r.getRoleAndArcroleURI());
			//Uses
			Iterator<XMLFragment> itrUses = r.getUses();
			// The uses are deduplicated into a HashSet the same way before reaching their document
			// set.
			HashSet<EventNode> usesSet = new HashSet<EventNode>();
			while(itrUses.hasNext()){
				XMLFragment component = itrUses.next();
				usesSet.add(new EventNodeXMLFragment(component));
			}
			Iterator<EventNode> usesNodes = usesSet.iterator();
			this.uses = new DTSContainerXMLDocumentSet("[Uses 2.2.5.5]: ",usesNodes,(Vector<DTSTreeNode>)parents.clone(),model,false);
			
		}				
	}
	
	
    
	
	/**
	 * Indexes 0 to 4 map to parent, definition, used-ons, URI and uses, and any other index
	 * returns null; for an unset role every index yields null because all fields are null.
	 */
	public DTSTreeNode getChild(int childIndex)
	{
		    int c = childIndex;
		    if(c==0)
		    	return parent; 
			if(--c==0)
			    return definition;		    	
			if(--c==0)
		    	return usedOns;		    
		    if(--c==0)
		    	return uri;	    
		    if(--c==0)
		    	return uses;	    	 	    
		    return null;
	}
	
	public int getChildCount()
	{
	    	if(parent==null)//role not set
	    		return 0;
	    	// Five children for any role that is set, whatever the used-on and uses sets contain.
	    	int c = 5;
	    	return c;
	 }
	
	    public int getIndexOfChild(Object child)
	    {
	    	
	        int c=0;
	        if(child==parent)//parent document
		    	return c;
	        c++;
	        if(child==definition)
	        	return c;
	        c++;
	        if(child==usedOns)
	        	return c;
	        c++;
	        if(child==uri)
	        	return c;	        
	        c++;
	        if(child==uses)
	        	return c;	        
	        return -1;
	    }
	
		@Override
	    public boolean isLeaf()
	    {
			if(parent==null)//role not set
				return true;			
	    	return false;
	    
	    }
}
