/*
 * Presents one XBRL item as a tree node with sixteen children built at construction. Scalar
 * property nodes are read from the item fragment, two relationship sets hold the relationships
 * from and to it, and the last two children hold its XML attributes and XML children. getChild and
 * getIndexOfChild must list the children in the same order, and getChildCount fixes their number
 * at 16. Every child label gains a numeric suffix only when the model's advanced GUI flag is set.
 */
package com.elbeno.xbrl.tree.versioning;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.comparator.OrderedFragmentsList;
import com.elbeno.xbrl.comparator.XMLFragmentIterator;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.tree.DTSContainerAbstract;
import com.elbeno.xbrl.tree.DTSContainerAttributes;
import com.elbeno.xbrl.tree.DTSContainerBalance;
import com.elbeno.xbrl.tree.DTSContainerBlock;
import com.elbeno.xbrl.tree.DTSContainerDefault;
import com.elbeno.xbrl.tree.DTSContainerFinal;
import com.elbeno.xbrl.tree.DTSContainerFixed;
import com.elbeno.xbrl.tree.DTSContainerName;
import com.elbeno.xbrl.tree.DTSContainerNamespace;
import com.elbeno.xbrl.tree.DTSContainerNillable;
import com.elbeno.xbrl.tree.DTSContainerPeriodType;
import com.elbeno.xbrl.tree.DTSContainerSubstitutionGroup;
import com.elbeno.xbrl.tree.DTSContainerType;
import com.elbeno.xbrl.tree.DTSContainerXMLDocument;
import com.elbeno.xbrl.tree.DTSContainerXMLDocumentSet;
import com.elbeno.xbrl.tree.DTSTreeNode;

import java.util.Vector;

import javax.swing.Icon;

/**
 * A way to see an XBRL Item in a tree.
 *
 */
public class DTSContainerXBRLItem extends DTSContainerXMLDocument {

	private static final long serialVersionUID = 1186874314679152572L;
	/**
	 * Fields are declared in display order, and their position here equals the index used by
	 * getChild and getIndexOfChild, so a new child must be added to both methods and to
	 * getChildCount.
	 */
	private DTSContainerNamespace namespace;
	private DTSContainerName name;
	private DTSContainerType type;
	private DTSContainerSubstitutionGroup substitutionGroup;
	private DTSContainerPeriodType periodType;
	private DTSContainerBalance balance;
	private DTSContainerNillable nillable;
	private DTSContainerAbstract abs;
	private DTSContainerBlock block;
	private DTSContainerDefault defaultValue;
	private DTSContainerFixed fixed;
	private DTSContainerFinal fin;
	private DTSContainerXBRLRelationships from;
	private DTSContainerXBRLRelationships to;
	private DTSContainerAttributes attributes;
	private DTSContainerXMLDocumentSet children; 
	
	/**
	 * @param label The name of the node as it should be presented in a tree
	 * @param xml The XML representation that has to be decorated.
	 * @param parents The parents of {@code this}.
	 */
	public DTSContainerXBRLItem (String label, Event.EventNode xml, Vector<DTSTreeNode> parents, DTSTreeModel model ) {
		// With a null label and the advanced flag off, the node starts as "[Item]: " and the item
		// name is appended below, e.g. "[Item]: Assets".
		super(label==null?"[Item"+(model.isAdvancedGUI()?" 2.2.9":"")+"]: ":label,xml,false,parents,model); 
		// xml must be an Event.EventNodeXMLFragment whose fragment is an XBRLItem; any other node
		// type fails the cast, and a null xml makes the getFragment call throw.
		XBRLItem frag = (XBRLItem)((Event.EventNodeXMLFragment)xml).getFragment();
		
		// Caution: don't set label before super is called!
		this.label += frag.getName();
		
		namespace = new DTSContainerNamespace ("[Namespace"+(model.isAdvancedGUI()?" 2.2.3.2":"")+"]: ", 
				frag.getParentDocument().getTargetNamespace());
		// The namespace above comes from the target namespace of the item's parent document, while
		// this and the following scalar nodes read the item fragment directly.
		name = new DTSContainerName ("[Name"+(model.isAdvancedGUI()?" 2.2.8.2":"")+"]: ", frag.getName() );
		type = new DTSContainerType ("[Type"+(model.isAdvancedGUI()?" 2.2.8.3":"")+"]: ", frag.getType() );
		substitutionGroup = new DTSContainerSubstitutionGroup ("[SubstitutionGroup"+(model.isAdvancedGUI()?" 2.2.8.4":"")+"]: ", frag.getSubstitutionGroup() );
		periodType = new DTSContainerPeriodType ("[PeriodType"+(model.isAdvancedGUI()?" 2.2.9.2":"")+"]: ", frag.getPeriodType() );
		balance = new DTSContainerBalance ("[Balance"+(model.isAdvancedGUI()?" 2.2.9.3":"")+"]: ", frag.getBalance() );
		nillable = new DTSContainerNillable ("[Nillable"+(model.isAdvancedGUI()?" 2.2.8.5":"")+"]: ", frag.getNillable() );
		abs = new DTSContainerAbstract ("[Abstract"+(model.isAdvancedGUI()?" 2.2.8.6":"")+"]: ", frag.isAbstract() );
		block = new DTSContainerBlock ("[Block"+(model.isAdvancedGUI()?" 2.2.8.7":"")+"]: ", frag.getBlock() );
		defaultValue = new DTSContainerDefault ("[Default"+(model.isAdvancedGUI()?" 2.2.9.4":"")+"]: ", frag.getDefault() );
		fixed = new DTSContainerFixed ("[Fixed"+(model.isAdvancedGUI()?" 2.2.8.8":"")+"]: ", frag.getFixed() );
		fin = new DTSContainerFinal ("[Final"+(model.isAdvancedGUI()?" 2.2.8.9":"")+"]: ", frag.getFinal() );
		// Each relationship collection is ordered through OrderedFragmentsList and iterated as XML
		// fragments. The set node gets its own clone of the parents chain because it appends
		// itself to the vector it is given.
		from = new DTSContainerXBRLRelationships ("[From"+(model.isAdvancedGUI()?" 2.2.8.10":"")+"]: ", new XMLFragmentIterator(new OrderedFragmentsList(frag.getFromRelationships(), null)),(Vector<DTSTreeNode>)parents.clone(),model);
		to = new DTSContainerXBRLRelationships ("[To"+(model.isAdvancedGUI()?" 2.2.8.11":"")+"]: ", new XMLFragmentIterator(new OrderedFragmentsList(frag.getToRelationships(), null)),(Vector<DTSTreeNode>)parents.clone(),model);
		// Attributes and children come from the event node xml rather than from the item fragment.
		attributes = new DTSContainerAttributes("[Attributes"+(model.isAdvancedGUI()?" 2.2.8.12":"")+"]: ",xml.getAttributes(),(Vector<DTSTreeNode>)parents.clone(),model);
		children = new DTSContainerXMLDocumentSet("[Children"+(model.isAdvancedGUI()?" 2.2.8.13":"")+"]: ", xml.getChildren(), (Vector<DTSTreeNode>)parents.clone(),model,true);
	}
	
	@Override
	public DTSTreeNode getChild(int index) {
		if ( index == 0 ) {
			return namespace;
		} 
		index--;
		if ( index == 0 ) {
			return name;
		}
		index--;
		if ( index == 0 ) {
			return type;
		}
		index--;
		if ( index == 0 ) {
			return substitutionGroup;
		}
		index--;
		if ( index == 0 ) {
			return periodType;
		}
		index--;
		if ( index == 0 ) {
			return balance;
		}
		index--;
		if ( index == 0 ) {
			return nillable;
		}
		index--;
		if ( index == 0 ) {
			return abs;
		}
		index--;
		if ( index == 0 ) {
			return block;
		}
		index--;
		if ( index == 0 ) {
			return defaultValue;
		}
		index--;
		if ( index == 0 ) {
			return fixed;
		}
		index--;
		if ( index == 0 ) {
			return fin;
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
			return attributes;
		}
		index--;
		if ( index == 0 ) {
			return children;
		}
		index--;
		return null;
	}

	@Override
	public int getChildCount() {
		// Matches the sixteen branches in getChild and does not depend on whether any child
		// carries a value.
		return 16;
	}

	@Override
	public int getIndexOfChild(Object child) {
		int index = 0;
		
		if ( child == namespace ) {
			return index;
		} 
		index++;
		if ( child == name ) {
			return index;
		}
		index++;
		if ( child == type ) {
			return index;
		}
		index++;
		if ( child == substitutionGroup ) {
			return index;
		}
		index++;
		if ( child == periodType ) {
			return index;
		}
		index++;
		if ( child == balance ) {
			return index;
		}
		index++;
		if ( child == nillable ) {
			return index;
		}
		index++;
		if ( child == abs ) {
			return index;
		}
		index++;
		if ( child == block ) {
			return index;
		}
		index++;
		if ( child == defaultValue ) {
			return index;
		}
		index++;
		if ( child == fixed ) {
			return index;
		}
		index++;
		if ( child == fin ) {
			return index;
		}
		index++;
		if ( child == from) {
			return index;
		}
		index++;
		if ( child == to ) {
			return index;
		}
		index++;
		if ( child == attributes ) {
			return index;
		}
		index++;
		if ( child == children ) {
			return index;
		}
		index++;
		return -1;
	}

	@Override
	public boolean isLeaf() {
		// The node always has its sixteen children, so it is never a leaf.
		return false;
	}
	
	@Override
	public String toString() {
		// Holds the prefix chosen in the constructor plus the item name.
		return label;
	}
	
	@Override
	public Icon selectIcon(boolean selected, boolean leaf) {
		return null;
	}
}
