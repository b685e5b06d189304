/*
 * Abstract node whose children are read lazily from an iterator of event nodes. Each tree query
 * (getChild, getChildCount, getIndexOfChild, isLeaf, toString) first lets the subclass's readIter
 * drain any unread items into objects. Children are therefore built only when the tree first asks
 * about this node. After the iterator is exhausted, later queries only read the list.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;

public abstract class DTSContainerSet extends DTSContainerSimple {

	private static final long serialVersionUID = -1027103230694909895L;

	protected Iterator<EventNode> iter;
	protected Vector<DTSTreeNode> objects;
	public DTSContainerSet(String prefix, Iterator<EventNode> it) {
		super("Objects: ", prefix);
		objects = new Vector<DTSTreeNode>();
		this.iter = it;
	}
	
	// Consumes the remaining nodes of the iterator into the child list.
	protected abstract void readIter();
	
	@Override
	public DTSTreeNode getChild(int pos){
		if(this.iter.hasNext()){
			this.readIter();
		}
		// An out-of-range pos makes elementAt throw ArrayIndexOutOfBoundsException.
		return objects.elementAt(pos);
	}

	@Override
	public int getChildCount() {
		if(this.iter.hasNext()){
			this.readIter();
		}
		return objects.size();
	}
	@Override
	public int getIndexOfChild(Object child){
		if(this.iter.hasNext()){
			this.readIter();
		}
		return objects.indexOf(child);
	}	
	@Override
	public boolean isLeaf() {
		if(this.iter.hasNext()){
			this.readIter();
		}
		return objects.size() == 0;
	}
	@Override
	public String toString(){
		if(this.iter.hasNext()){
			this.readIter();
		}
		// With a null prefix and three children the text reads "Objects: (3)".
		return label +"("+ objects.size()+")";
	}
	
	@Override
	public Icon selectIcon(boolean isExpanded, boolean isleaf) {
		return null;
	}


}
