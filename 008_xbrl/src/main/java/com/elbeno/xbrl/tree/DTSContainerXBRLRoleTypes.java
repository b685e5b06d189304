/*
 * Collects role type nodes into a set, reusing the container at the end of the model's first path
 * for each registered node and building a new role type container otherwise. Unlike the
 * relationship set, registered entries are shared instances rather than pointers.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;

import java.util.Iterator;
import java.util.Vector;

public class DTSContainerXBRLRoleTypes extends DTSContainerSet{
    private static final long serialVersionUID = -4866928067351964527L;
    private Vector<DTSTreeNode> parents;
    private DTSTreeModelI model;
    public DTSContainerXBRLRoleTypes(String title, Iterator<EventNode> iter, Vector<DTSTreeNode> parents, DTSTreeModelI model) {
    	super((title==null)?"Roles: ":title,iter);
    	parents.add(this);
    	this.parents=parents;
    	this.model= model;    	
    }
	@Override
	protected void readIter() {
		while(this.iter.hasNext()){
			EventNode node = this.iter.next();
			if(model.isRegistered(node)){
				this.objects.add((DTSContainerXBRLRoleType)model.getPathsTo(node)[0].getLastPathComponent());
			}else{
				this.objects.add(new DTSContainerXBRLRoleType("[Role 2.2.5]: ",node,(Vector<DTSTreeNode>)parents.clone(),model));
			}			
		}		
	}	
	
    
}
