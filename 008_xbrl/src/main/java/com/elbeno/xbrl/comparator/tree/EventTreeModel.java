/*
 * Builds the flat top level of an event tree from the comparator's events. It keeps only events
 * whose type menu item is checked, can drop documented events, and can prune each event's subtree
 * to the branches that touch the selected left or right nodes. populateRoot rebuilds the root on
 * construction, on reload and whenever a filter array is set. setHideDocumented only stores the
 * flag, so it takes effect at the next rebuild.
 */
package com.elbeno.xbrl.comparator.tree;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.versioning.VlVersioningProcessor;

import java.util.Iterator;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class EventTreeModel extends DefaultTreeModel {
	private boolean bHideDocumentedEvents=false;
	private static final long serialVersionUID = -696280645483608143L;
	private VlVersioningProcessor vp;
	private JCheckBoxMenuItem[] showHide;
	private JCheckBoxMenuItem showOnlySelectedConceptMenuItem;
	/**
	 * A null array means no filter on that side, and null entries inside an array are skipped.
	 */
	private Event.EventNode[] fromTarget=null, toTarget=null;
	
	public EventTreeModel(VlVersioningProcessor vp, JCheckBoxMenuItem[] showHide, JCheckBoxMenuItem showOnlySelectedConceptMenuItem) {
		super(new DefaultMutableTreeNode("root"),false);
		this.vp=vp;
		this.showHide=showHide;
		this.showOnlySelectedConceptMenuItem=showOnlySelectedConceptMenuItem;
		populateRoot();
	}
	@SuppressWarnings("unchecked")
	private void populateRoot() {
        DefaultMutableTreeNode root=getRoot();
        root.removeAllChildren();
		// With no processor the loop never runs, so the tree stays empty and the isDocumented call
		// below is never reached.
		Iterator<Event> events=vp==null ? new EmptyIterator() : vp.getComparator().getEvents();
        while (events.hasNext()) {
        	Event event=events.next();
        	if (event==null) continue;
        	// The event type indexes showHide directly, so each type needs a menu item at that
        	// index.
        	if (!showHide[event.getType()].isSelected()) continue;
        	if (bHideDocumentedEvents && vp.isDocumented(event)) continue;
        	
        	EventTreeNode node=new EventTreeNode(null,event,showHide);
        	if (showOnlySelectedConceptMenuItem.isSelected()) {
        		node=recurseFindForObject(node);
        	}
        	if (node!=null) {
        		root.add(node);
        	}
        }
	}    	
	public DefaultMutableTreeNode getRoot() {
		return (DefaultMutableTreeNode) super.getRoot();
	}
	/**
	 * Returns the node when its own from or to node equals a target. Otherwise it keeps only the
	 * children whose subtrees match and returns null if none do, so a top-level event with no
	 * match is left out of the root.
	 */
	private EventTreeNode recurseFindForObject(EventTreeNode node) {
		if (fromTarget==null && toTarget==null) return node;
		if (fromTarget!=null) {
			for (int i=0;i<fromTarget.length;i++) {
				if (fromTarget[i]==null) continue;
				if (fromTarget[i].equals(node.getEvent().getFrom())) {
					return node;
				}
			}
		}
		if (toTarget!=null) {
			for (int i=0;i<toTarget.length;i++) {
				if (toTarget[i]==null) continue;
				if (toTarget[i].equals(node.getEvent().getTo())) {
					return node;
				}
			}
		}
		boolean found=false;
		for (int i=0;i<node.getChildCount();i++) {
			if (recurseFindForObject(node.getChildAt(i))!=null) {
				found=true;
				continue;
			}
			// Only the tree node is dropped, the comparator keeps the child event. The index
			// steps back so the slot the removal shifted into is checked next.
			node.removeChildNode(i--);
		}
		return found ? node : null;
	}
	@Override
	public void reload() {
		populateRoot();
		super.reload();
	}
	public void setHideDocumented(boolean bHideDocumentedEvents) {
		this.bHideDocumentedEvents=bHideDocumentedEvents;
		
	}
	public void setLeftFilter(Event.EventNode[] fromTarget) {
		this.fromTarget=fromTarget;
		populateRoot();
	}
	public void setRightFilter(Event.EventNode[] toTarget) {
		this.toTarget=toTarget;
		populateRoot();
	}
}
