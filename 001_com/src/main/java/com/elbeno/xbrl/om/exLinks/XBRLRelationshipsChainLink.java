package com.elbeno.xbrl.om.exLinks;

import java.util.ArrayList;

/**
 * Link of a chain of 
 * relationships. Each link 
 * holds a list of relationships 
 * and is doubly linked to its 
 * neighbours in the chain
 */
public class XBRLRelationshipsChainLink extends ArrayList<XBRLRelationship>{
	
	private static final long serialVersionUID = 694823019572788637L;
	private double orderValue = 0;
	private int index = 0;
	
	/**
	 * Sentinel that marks the absence of a neighbouring link
	 */
	public static XBRLRelationshipsChainLink NULLREL = new XBRLRelationshipsChainLink();
	/**
	 * New links start detached. Both neighbours are the shared NULLREL sentinel, never null.
	 */
	private XBRLRelationshipsChainLink next = NULLREL; 
	private XBRLRelationshipsChainLink prev = NULLREL;

	public XBRLRelationshipsChainLink(){		
	}
	
	/**
	 * Inserts target just before this link and renumbers the chain
	 */
	public void insertBefore(XBRLRelationshipsChainLink target){
		// Inserting the link that is already the neighbour does nothing and skips renumbering.
		if (prev != target) {
			XBRLRelationshipsChainLink oldPrev = setPrev(target);
			target.setNext(this);
			// When this link had a predecessor, target is spliced between them. Otherwise target
			// becomes the new head.
			if (oldPrev != NULLREL) {
				oldPrev.setNext(target);
				target.setPrev(oldPrev);
			}
			reindex();
		}
	}
	
	/**
	 * Inserts target just after this link and renumbers the chain
	 */
	public void insertAfter(XBRLRelationshipsChainLink target){
		if (next != target) {
			XBRLRelationshipsChainLink oldNext = setNext(target);
			target.setPrev(this);
			if (oldNext != NULLREL) {
				oldNext.setPrev(target);
				target.setNext(oldNext);
			}
			reindex();
		}
	}
	
	/**
	 * Sets the next link, except on the sentinel, and returns the previous value
	 */
	private XBRLRelationshipsChainLink setNext(XBRLRelationshipsChainLink target){
		XBRLRelationshipsChainLink old = next;
		// NULLREL is shared by every chain, so its own neighbour fields are never changed.
		if (this != NULLREL)
			next = target;
		return old;
	}
	
	/**
	 * Sets the previous link, except on the sentinel, and returns the previous value
	 */
	private XBRLRelationshipsChainLink setPrev(XBRLRelationshipsChainLink target){
		XBRLRelationshipsChainLink old = prev;
		if (this != NULLREL)
			prev = target;
		return old;
	}
	
	/**
	 * Numbers the links of the chain starting with 1 at its head
	 */
	private void reindex(){
		XBRLRelationshipsChainLink link;
		// The walk goes back to the head, then numbers forward, so indexes run 1, 2, 3 from head
		// to tail whichever link starts it. A chain of n links costs about 2n steps per insert.
		for (link = this; link.getPrev() != NULLREL; link = link.getPrev()) {
		}
		link.index = 1;
		for (; link.getNext() != NULLREL; link = link.getNext()) {
			link.getNext().index = link.index + 1;
		}
	}
	
	public double getOrderValue(){
		return orderValue;
	}
	
	public int getIndex(){
		return index;
	}
	
	/**
	 * Returns a reference to the next link of the chain
	 */
	public XBRLRelationshipsChainLink getNext(){
		return next;
	}
	
	/**
	 * Returns a reference to the previous link of the chain  
	 */
	public XBRLRelationshipsChainLink getPrev(){
		return prev;
	}
	
}
