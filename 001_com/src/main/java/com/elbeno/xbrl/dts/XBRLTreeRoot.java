/*
 * Gives a tree a root whose children come from a collection of tree walkers, each child being one
 * walker's target node, in the collection's iteration order. Walkers are set in bulk or added one
 * by one, and one of these must happen before getWalkers or getChildren is called.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Root node of a tree whose children are the targets of a set of tree walkers.
 */


public class XBRLTreeRoot extends XBRLTreeNode {

	private Collection<XBRLTreeWalker> colTw=null;
	public XBRLTreeRoot(XMLFragment nodeInit, XBRLRoleType labelRoleInit, XBRLTreeWalker twInit) {
		super(null,nodeInit,twInit,labelRoleInit, null);
	}
	
	public void setWalkers(Collection<XBRLTreeWalker> col ){
		colTw=col;
	}

	public Iterator<XBRLTreeWalker>  getWalkers() {
		return colTw.iterator();
	}
	public void addWalker(XBRLTreeWalker tw) {
		if (colTw==null) colTw=new LinkedList<XBRLTreeWalker>();
		colTw.add(tw);
	}
	
	 /**
	  * The array is rebuilt on every call, so it follows later changes to the walker collection.
	  */
	 public XBRLTreeNode[] getChildren(){
		XBRLTreeNode[] childList=new XBRLTreeNode[colTw.size()];
		
		   Iterator<XBRLTreeWalker> itTw=colTw.iterator();
		   int cont=0;
		   while (itTw.hasNext()){
		   	XBRLTreeWalker tmpTw=itTw.next();
		   	childList[cont]=tmpTw.getTarget();
		   	cont++;
		   }
	return childList;
	}
}
