package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A primary item with its domain-member children within one base, built eagerly as a tree.
 */
public class XDTPrimaryItemUse {
	private XDTPrimaryItem item;
	private List<XDTPrimaryItemUse> children = new LinkedList<XDTPrimaryItemUse>();
	
	public XDTPrimaryItemUse(XDTProcessor processor, XDTPrimaryItem item, DTSBase base) {
		this.item = item;
		// The visited set belongs to this node only. It holds the item itself and the children
		// already added, so a self-loop or a duplicate child is skipped.
		Set<QName> visited =new HashSet<QName>(); 
		visited.add(item.getItem().getQName()) ;
		this.createChildrenRecursively(processor, item, base,visited);
	}

	
	/**
	 * @param processor
	 * @param source
	 * @param base
	 * @param visited
	 */
	private void createChildrenRecursively(XDTProcessor processor, XDTPrimaryItem source, DTSBase base, Set<QName> visited) {
		// get domain-member relationships
		Iterator<XBRLRelationship> i = source.getItem().getFromRelationships(processor.getArcroleTypeDomainMember(), base);
		while (i.hasNext()) {
			XBRLRelationship dm = i.next();
			// Each child is resolved in the target role base of its relationship, not necessarily
			// the parent's base.
			DTSBase roleBase = XDTProcessor.getTargetRoleBase(processor.getContainer(), dm, base);
			// get item from reference cache
			XDTPrimaryItem child = processor.createOrGetPrimaryItem(dm.getTo()); 
			QName childQName =child.getItem().getQName();
			
			if(!visited.contains(childQName))
			{
				visited.add(childQName);
				XDTPrimaryItemUse ui = new XDTPrimaryItemUse(processor, child, roleBase);
				this.children.add(ui);
			}
		}
	}



	public Iterator<XDTPrimaryItemUse> getChildren() {
		return this.children.iterator();
	}


	public XDTPrimaryItem getItem() {
		return this.item;
	}

	
	public void clear() {
		this.item =null;
		if(this.children != null) {
			Iterator<XDTPrimaryItemUse> i = this.children.iterator();
			while(i.hasNext()) {
				XDTPrimaryItemUse XDTPrimaryItemUse =i.next();
				XDTPrimaryItemUse.clear();
			}
			this.children.clear();
			this.children =null;
		}
	}
}
