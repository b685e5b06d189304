/*
 * Node for one arcrole type, labelled with its arcrole URI, with six fixed children: parent,
 * definition, usedOns, URI, the relationships that use it, and the cycles-allowed setting. The
 * constructor reads everything from the XBRLArcroleType fragment inside the event node. Each child
 * container gets its own clone of the path vector. UsedOn and relationship fragments are wrapped
 * as event nodes and collected in hash sets. This drops duplicates, as judged by
 * EventNodeXMLFragment equality, but loses source order. The set containers consume the resulting
 * iterators lazily.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;
import com.elbeno.xbrl.comparator.Event.EventNodeXMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLUsedOn;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class DTSContainerXBRLArcroleType extends DTSContainerXBRLRoleTypeAndArcroleTypes {

	private static final long serialVersionUID = 4535144506017016304L;

	private DTSContainerXMLDocument parent;
	private DTSContainerDefinition definition;
	private DTSContainerUsedOns usedOns;
	private DTSContainerURI uri;
	private DTSContainerXMLDocumentSet uses;
	private DTSContainerCyclesAllowed cycles;

	public DTSContainerXBRLArcroleType(String prefix,EventNode arcroleType,Vector<DTSTreeNode> parents,DTSTreeModelI model) {
		super((prefix == null?"[Arcrole Type 2.2.6]: ":prefix),arcroleType,parents,model);
		XBRLArcroleType ar = (XBRLArcroleType)((EventNodeXMLFragment)arcroleType).getFragment();
		this.label += ar.getRoleAndArcroleURI();
		// For a static arcrole type the parent is a placeholder document node with a fixed caption
		// and no event node; otherwise it is the taxonomy node of the declaring document.
		if(ar.isStatic())
			this.parent = new DTSContainerXMLDocument("[Parent 2.2.6.1]: Static arcrole type", (EventNode)null, false,(Vector<DTSTreeNode>)parents.clone(), model);
		else
			this.parent = new DTSContainerXBRLTaxonomy("[Parent 2.2.6.1]: ",ar.getParentDocument(), (Vector<DTSTreeNode>) parents.clone(),model);

		this.definition = new DTSContainerDefinition("[Definition 2.2.6.2]: ",ar.getDefinition());
		
		Iterator<XBRLUsedOn> usedOnFragments = ar.getUsedOn();
		HashSet<EventNode> uses = new HashSet<EventNode>();
		while(usedOnFragments.hasNext()){
			XBRLUsedOn f = usedOnFragments.next();
			uses.add(new EventNodeXMLFragment(f));
		}
		
		Iterator<EventNode> usesNodes = uses.iterator();
		this.usedOns = new DTSContainerUsedOns("[UsedOn 2.2.6.3]: ", usesNodes,(Vector<DTSTreeNode>)parents.clone(), model);
		this.uri = new DTSContainerURI("[URI 2.2.6.4]: ",ar.getRoleAndArcroleURI());
		this.cycles = new DTSContainerCyclesAllowed("[Cycles 2.2.6.5]: ",ar.getCyclesAllowed());
		
		Iterator<XBRLRelationship> uses2 = ar.getUses();
		HashSet<EventNode> uses3 = new HashSet<EventNode>();
		while(uses2.hasNext()){
			XBRLRelationship r = uses2.next();
			uses3.add(new EventNodeXMLFragment(r));
		}
		Iterator<EventNode> usesNodes2 = uses3.iterator();
		this.uses = new DTSContainerXMLDocumentSet("[Uses 2.2.6.6]: ", usesNodes2, (Vector<DTSTreeNode>) parents.clone(), model, false);
	}

	/**
	 * The order here (parent, definition, usedOns, uri, uses, cycles) must match getIndexOfChild;
	 * cycles is at position 5, after uses, although the constructor builds it earlier.
	 */
	@Override
	public DTSTreeNode getChild(int pos) {
		if(pos == 0)
			return this.parent;
		if(--pos == 0)
			return this.definition;
		if(--pos == 0)
			return this.usedOns;
		if(--pos == 0)
			return this.uri;
		if(--pos == 0)
			return this.uses;
		if(--pos == 0)
			return this.cycles;
		if(--pos == 0)
			return null;
		return null;
	}

	@Override
	public int getChildCount() {
		return 6;
	}

	@Override
	public int getIndexOfChild(Object child) {
		if(child == parent)
			return 0;
		if(child == definition)
			return 1;
		if(child == usedOns)
			return 2;
		if(child == uri)
			return 3;
		if(child == uses)
			return 4;
		if(child == cycles)
			return 5;
		return -1;
	}
	
	@Override
	public boolean isLeaf() {
		return false;
	}
}
