/*
 * Presents one XBRL relationship as a tree node. It always has the role URI, node name, source,
 * target, arcrole URI, order, use, priority and attributes, and optionally previous and next
 * relationship sets. The constructor picks a node class for source and target by the runtime type
 * of each fragment. The three index methods share one layout: nine fixed children, then previous
 * and next when present. A null xml yields a leaf labelled "null", and nested relationship sets
 * make this class and DTSContainerXBRLRelationships build each other recursively.
 */
package com.elbeno.xbrl.tree.versioning;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.tree.DTSContainerAttributes;
import com.elbeno.xbrl.tree.DTSContainerOrder;
import com.elbeno.xbrl.tree.DTSContainerPriority;
import com.elbeno.xbrl.tree.DTSContainerQName;
import com.elbeno.xbrl.tree.DTSContainerURI;
import com.elbeno.xbrl.tree.DTSContainerUse;
import com.elbeno.xbrl.tree.DTSContainerXBRLItemPointer;
import com.elbeno.xbrl.tree.DTSContainerXBRLResourcePointer;
import com.elbeno.xbrl.tree.DTSContainerXBRLTuplePointer;
import com.elbeno.xbrl.tree.DTSContainerXMLDocument;
import com.elbeno.xbrl.tree.DTSTreeNode;

import java.util.Iterator;
import java.util.Vector;

/**
 * A way to see an XBRL Relationship in a tree.
 *
 */
public class DTSContainerXBRLRelationship extends DTSContainerXMLDocument {

	private static final long serialVersionUID = 8913253472325971497L;
	private DTSContainerURI roleUri;
	private DTSContainerQName type;
	private DTSContainerXMLDocument from;
	private DTSContainerXMLDocument to;
	private DTSContainerURI arcroleUri;
	private DTSContainerOrder order;
	private DTSContainerXBRLRelationships previous;
	private DTSContainerXBRLRelationships next;
	private DTSContainerUse use;
	private DTSContainerPriority priority;
	private DTSContainerAttributes attributes;
	
	/**
	 * @param label The name of the node as it should be presented in a tree
	 * @param xml The XML representation that has to be decorated.
	 * @param parents The parents of {@code this}.
	 */
	public DTSContainerXBRLRelationship (String label, Event.EventNode xml, Vector<DTSTreeNode> parents, DTSTreeModel model ) {
		super(label==null?"[Relationship"+(model.isAdvancedGUI()?" 2.2.14":"")+"]: ":label,xml,false,parents,model);
		// With no XML node, every field stays null; getChildCount and isLeaf detect this state by
		// roleUri being null.
		if ( xml == null ) {
			// Caution: don't set label before super is called!
			this.label += "null";
			roleUri = null;
			type = null;
			from = null;
			to = null;
			arcroleUri = null;
			order = null;
			previous = null;
			next = null;
			use = null;
			priority = null;
			attributes = null;
			return;
		}
		XBRLRelationship frag = (XBRLRelationship)((Event.EventNodeXMLFragment)xml).getFragment();
		// Strips the prefix held in arcroleLinkrole for the label only, so a URI made of that
		// prefix plus parent-child shows as parent-child; other URIs stay whole, and arcroleUri
		// below keeps the full URI.
		String s = frag.getArcroleType().getRoleAndArcroleURI();
		String arcroleLinkrole = "http://www.xbrl.org/2003/arcrole/";
		if ( s.startsWith(arcroleLinkrole) ) {
			s = s.substring(arcroleLinkrole.length());
		}
		// Replaces the whole label, so a label passed by the caller survives only when xml is
		// null. For example, from text A, to text B and arcrole parent-child give "[Relationship]:
		// (A)->(B) parent-child" with the advanced flag off.
		this.label = "[Relationship"+(model.isAdvancedGUI()?" 2.2.14":"")+"]: ("+ frag.getFromTxt()+")->("+ frag.getToTxt() + ") " + s; 
		roleUri = new DTSContainerURI("[URI"+(model.isAdvancedGUI()?" 2.2.5.4":"")+"]: ", 
					frag.getParentXBRL().getRoleType().getRoleAndArcroleURI());
		type = new DTSContainerQName("[Type"+(model.isAdvancedGUI()?" 2.2.14.2":"")+"]: ", frag.getNodeName());
		// This local variable shadows the field, which is why the field is assigned through
		// this.from; the same holds for to below.
		XMLFragment from = frag.getFrom();
		Event.EventNode n = new Event.EventNodeXMLFragment(from);
	
		// Resources, items and tuples each get their own pointer node class, tested in that order;
		// any other fragment falls back to a plain XML document node.
		if ( from instanceof XBRLResource ) {
			this.from = new DTSContainerXBRLResourcePointer ("[From"+(model.isAdvancedGUI()?" 2.2.14.3":"")+"]: ", n, (Vector<DTSTreeNode>)parents.clone(),model);
		} else if ( from instanceof XBRLItem ) {
			this.from = new DTSContainerXBRLItemPointer ("[From"+(model.isAdvancedGUI()?" 2.2.14.3":"")+"]: ", n, (Vector<DTSTreeNode>)parents.clone(),model);
		} else if ( from instanceof XBRLTuple ) {
			this.from = new DTSContainerXBRLTuplePointer ("[From"+(model.isAdvancedGUI()?" 2.2.14.3":"")+"]: ", n, (Vector<DTSTreeNode>)parents.clone(),model);
		} else {
			this.from = new DTSContainerXMLDocument ("[From"+(model.isAdvancedGUI()?" 2.2.14.3":"")+"]: ", n, true,(Vector<DTSTreeNode>)parents.clone(),model);
		}
		
		XMLFragment to = frag.getTo();
		n = new Event.EventNodeXMLFragment(to);
		if ( to instanceof XBRLResource ) {
			this.to = new DTSContainerXBRLResourcePointer ("[To"+(model.isAdvancedGUI()?" 2.2.14.4":"")+"]: ", n, (Vector<DTSTreeNode>)parents.clone(),model);
		} else if ( to instanceof XBRLItem ) {
			this.to = new DTSContainerXBRLItemPointer ("[To"+(model.isAdvancedGUI()?" 2.2.14.4":"")+"]: ", n, (Vector<DTSTreeNode>)parents.clone(),model);
		} else if ( to instanceof XBRLTuple ) {
			this.to = new DTSContainerXBRLTuplePointer ("[To"+(model.isAdvancedGUI()?" 2.2.14.4":"")+"]: ", n, (Vector<DTSTreeNode>)parents.clone(),model);
		} else {
			this.to = new DTSContainerXMLDocument ("[To"+(model.isAdvancedGUI()?" 2.2.14.4":"")+"]: ", n, true,(Vector<DTSTreeNode>)parents.clone(),model);
		}
		
		arcroleUri = new DTSContainerURI("[URI"+(model.isAdvancedGUI()?" 2.2.6.4":"")+"]: ", frag.getArcroleType().getRoleAndArcroleURI());
		order = new DTSContainerOrder("[Order"+(model.isAdvancedGUI()?" 2.2.14.6":"")+"]: ", frag.getOrder());
		
		// getPrevious and getNext may return null, in which case the field stays null and that
		// child is left out of the count and the indices.
		Iterator i = frag.getPrevious();
		if ( i != null ) {
			previous = new DTSContainerXBRLRelationships ("[Previous" +(model.isAdvancedGUI()?" XVS":"")+"]: ", i, (Vector<DTSTreeNode>)parents.clone(),model);
		}
		
		i = frag.getNext();
		if ( i != null ) {
			next = new DTSContainerXBRLRelationships ("[Next" +(model.isAdvancedGUI()?" XVS":"")+"]: ", i, (Vector<DTSTreeNode>)parents.clone(),model);
		}
		
		use = new DTSContainerUse("[Use"+(model.isAdvancedGUI()?" 2.2.14.9":"")+"]: ", frag.getUse());
		priority = new DTSContainerPriority("[Priority"+(model.isAdvancedGUI()?" 2.2.14.10":"")+"]: ", frag.getPriority());
		attributes = new DTSContainerAttributes("[Attributes"+(model.isAdvancedGUI()?" 2.2.14.11":"")+"]: ",xml.getAttributes(),(Vector<DTSTreeNode>)parents.clone(),model);
	}
	
	@Override
	public DTSTreeNode getChild(int index) {
		if ( index == 0 ) {
			return roleUri;
		} 
		index--;
		if ( index == 0 ) {
			return type;
		}
		index--;
		if ( index == 0 ) {
			return from;
		}
		index--;
		if ( index == 0 ) {
			return to;
		}
		index--;
		if ( index == 0 ) {
			return arcroleUri;
		}
		index--;
		if ( index == 0 ) {
			return order;
		}
		index--;
		if ( index == 0 ) {
			return use;
		}
		index--;
		if ( index == 0 ) {
			return priority;
		}
		index--;
		if ( index == 0) {
			return attributes;
		}
		index--;
		if ( previous != null ) {
			if ( index == 0 ) {
				return previous;
			}
			index--;
		}
		if ( next != null ) {
			if ( index == 0 ) {
				return next;
			}
			index--;
		}
		
		return null;
	}

	@Override
	public int getChildCount() {
		// A relationship built from a null xml has no children.
		if ( roleUri == null ) {
			return 0;
		}
		// Nine fixed children plus one for each of previous and next that exists, giving 9 to 11.
		int size = 9;
		if ( previous != null) {
			size++;
		}
		if ( next != null ) {
			size++;
		}
		return size;
	}

	@Override
	public int getIndexOfChild(Object child) {
		int index = 0;
		if ( child == roleUri ) {
			return index;
		} 
		index++;
		if ( child == type ) {
			return index;
		}
		index++;
		if ( child == from ) {
			return index;
		}
		index++;
		if ( child == to ) {
			return index;
		}
		index++;
		if ( child == arcroleUri ) {
			return index;
		}
		index++;
		if ( child == order ) {
			return index;
		}
		index++;
		if ( child == use ) {
			return index;
		}
		index++;
		if ( child == priority ) {
			return index;
		}
		index++;
		if ( child == attributes ) {
			return index;
		}
		index++;
		if ( child == previous ) {
			return index;
		}
		if ( previous != null ) {
			index++;
		}
		if ( child == next ) {
			return index;
		}
		if ( next != null ) {
			index++;
		}
		return -1;
	}

	@Override
	public boolean isLeaf() {
		if ( roleUri == null ) {
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return label;
	}
}
