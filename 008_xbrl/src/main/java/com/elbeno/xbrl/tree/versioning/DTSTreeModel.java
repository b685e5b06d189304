package com.elbeno.xbrl.tree.versioning;

import com.elbeno.xbrl.tree.DTSContainerAttribute;
import com.elbeno.xbrl.tree.DTSTreeModelI;
import com.elbeno.xbrl.tree.DTSTreeNode;

public class DTSTreeModel extends javax.swing.tree.DefaultTreeModel implements DTSTreeModelI {
	// serial
	private static final long	serialVersionUID= 2791791728448909960l;
	// hashtable for paths
	private java.util.Hashtable<com.elbeno.xbrl.comparator.Event.EventNode, java.util.ArrayList<javax.swing.tree.TreePath>>	htPaths= new java.util.Hashtable<com.elbeno.xbrl.comparator.Event.EventNode, java.util.ArrayList<javax.swing.tree.TreePath>>();
	// menu item gui
	private javax.swing.JMenuItem	jMenuGUI= null;
	// type
	private int	type= -1;
	// versioning processor
	private com.elbeno.xbrl.versioning.VlVersioningProcessor	vp= null;
	/**
	 * Constructor
	 * @param vp  the versioning processor from which the tree data is derived
	 * @param type  the type of the document (0 for the from DTS, 1 for the to DTS)
	 * @param jMenuAdvancedGUI  the menu item to determine if the GUI is advanced
	 */
	public DTSTreeModel(com.elbeno.xbrl.versioning.VlVersioningProcessor vp, int type, javax.swing.JMenuItem jMenuAdvancedGUI) {
		// The empty placeholder root is replaced as soon as populate runs.
		super(new javax.swing.tree.DefaultMutableTreeNode(), false);
		jMenuGUI= jMenuAdvancedGUI;	// save the menu gui
		this.vp= vp;	// save vp
		this.type= type;	// save type
		// populate reads vp and type, so both must be assigned before this call. htPaths is
		// already created by its field initializer at this point.
		populate();	// populate
	}
	/**
	 * Populates the model with a new data
	 */
	private void populate() {
		com.elbeno.xbrl.om.DTSContainer dts= null;
		// A null vp, or a type other than 0 or 1, leaves dts null, and the root is built over
		// null.
		if (type == 0) {	// from dts
			dts= (vp == null ? null : vp.getComparator().getFromDTS());
		}
		if (type == 1) {	// to dts
			dts= (vp == null ? null : vp.getComparator().getToDTS());
		}
		// Clearing first drops paths that point into the replaced tree, so lookups never return
		// nodes from an earlier build.
		htPaths.clear();	// empty table
		// Assigning root directly fires no event; reload notifies listeners afterwards.
		root= new DTSContainerRoot(dts, new java.util.Vector<>(), this);	// root node
	}
	/**
	 * Determines if the GUI should be advanced
	 * @return  true if gui is advanced otherwise false
	 */
	public boolean isAdvancedGUI() {
		// Without a menu item the GUI is always treated as not advanced.
		if (jMenuGUI == null)
			return false;
		return jMenuGUI.isSelected();	// return true if selected and vice versa
	}
	/**
	 * Registers a path for an EVENT Node
	 * @param eNode  the event node
	 * @param path  the tree path as a result of the event
	 */
	public void registerPath(com.elbeno.xbrl.comparator.Event.EventNode eNode, javax.swing.tree.TreePath path) {
		// Hashtable rejects a null key, so a null eNode throws NullPointerException. The same path
		// added twice is stored twice.
		java.util.ArrayList<javax.swing.tree.TreePath> array= htPaths.get(eNode);	// get array
		if (array == null)
			array= new java.util.ArrayList<javax.swing.tree.TreePath>();
		array.add(path);	// add the new path
		// The put is needed only when the list is new, because an existing list is changed in
		// place.
		htPaths.put(eNode, array);	// save object
	}
	/** @see DTSTreeModelI.getChild */
	public Object getChild(Object parent, int index) {
		// Objects that are not DTSTreeNode have no children, give index 0 and count as leaves.
		if (parent instanceof DTSTreeNode)	// if parent is a tree node
			return ((DTSTreeNode)parent).getChild(index);	// return the child
		return null;
	}
	/** @see DTSTreeModelI.getChildCount */
	public int getChildCount(Object parent) {
		if (parent instanceof DTSTreeNode)	// if parent is a tree node
			return ((DTSTreeNode)parent).getChildCount();	// return child count
		return 0;
	}
	/** @see DTSTreeModelI.getIndexOfChild */
	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof DTSTreeNode)	// if parent is a tree node
			return ((DTSTreeNode)parent).getIndexOfChild(child);	// return the index of child
		return 0;
	}
	/** @see DTSTreeModelI.isLeaf */
	public boolean isLeaf(Object node) {
		if (node instanceof DTSTreeNode)	// if it is a tree node
			return ((DTSTreeNode)node).isLeaf();	// return leaf state
		return true;
	}
	/** @see DTSTreeModelI.reload */
	public void reload() {
		// The new root must exist before super.reload, which reports a structure change from the
		// current root.
		populate();	// populate the model
		super.reload();	// reload the super class
	}
	/** @see DTSTreeModelI.isRegistered */
	public boolean isRegistered(com.elbeno.xbrl.comparator.Event.EventNode eNode) {
		return htPaths.containsKey(eNode);	// return true if eNode is registed in the hashtable
	}
	/**
	 * Returns an array of paths that leads to the specified event node
	 * @param enode  the event node
	 * @return  the tree path leading to the event OR null if eNode is not yet available in the tree
	 */
	public javax.swing.tree.TreePath[] getPathsTo(com.elbeno.xbrl.comparator.Event.EventNode enode) {
		java.util.ArrayList<javax.swing.tree.TreePath> array= htPaths.get(enode);	// get array
		// Every stored list holds at least one path, so the result is either null or a non-empty
		// array.
		if (array == null)
			return null;	// no paths OR enode is filtered
		javax.swing.tree.TreePath[] paths= new javax.swing.tree.TreePath[0];
		// Returning a copy stops later registerPath calls from changing an array already handed
		// out.
		java.util.ArrayList<javax.swing.tree.TreePath> clone= (java.util.ArrayList<javax.swing.tree.TreePath>)array.clone();
		return clone.toArray(paths);
	}
	/**
	 * Returns the paths to the node of an event, extended by the child node that the event type points to
	 * @param event  the event
	 * @param eventType  0 to use the from node of the event, 1 to use the to node
	 * @return  the tree paths OR null if the event or its node is not available in the tree
	 */
	public javax.swing.tree.TreePath[] getPathTo(com.elbeno.xbrl.comparator.Event event, int eventType) {
		// A null event, or an eventType other than 0 or 1, gives null.
		if (event == null)	// if event is null
			return null;	// return null
		com.elbeno.xbrl.comparator.Event.EventNode eNode= null;	// baseline
		switch (eventType) {	// get the baseline
			case 0:	// from dts
				eNode= event.getFrom();	// get from node
				break;
			case 1:	// to dts
				eNode= event.getTo();
				break;
			default:
				break;
		}
		if (eNode == null)	// if baseline is null
			return null;	// return null
		java.util.ArrayList<javax.swing.tree.TreePath> array= htPaths.get(eNode);	// get array
		if (array == null)	// if paths are null
			return null;	// return null
		// Each registered path is replaced by an extended copy, so the clone keeps the paths
		// stored in htPaths unchanged for later calls.
		java.util.ArrayList<javax.swing.tree.TreePath> paths= (java.util.ArrayList<javax.swing.tree.TreePath>)array.clone();	// clone the array
		if (paths == null)	// if paths are null
			return null;	// return null
		// A null registered path leaves childTo null, so no instanceof check matches and the entry
		// stays null.
		for (int i= 0; i < paths.size(); i++) {	// loop through all paths
			javax.swing.tree.TreePath path= paths.get(i);	// get path
			Object childTo= null;	// set to null as base value
			if (path != null)	// if path is NOT null
				childTo= path.getLastPathComponent();	// get last path component of the path
			// The event type and the class of the last node together pick the child to append.
			// Items and tuples use different indexes for the same type; for example, type 9
			// appends item child 6 but tuple child 4. Types not listed keep the registered path as
			// it is.
			switch (event.getType()) {	// the event type selects the child node that shows the change
				case 5:
					if (childTo instanceof DTSContainerXBRLItem)	// if component is an item
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(2)));
					if (childTo instanceof DTSContainerXBRLTuple)	// if component is a tuple
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLTuple)childTo).getChild(2)));
					break;
				case 6:
					if (childTo instanceof DTSContainerXBRLItem)	// if component is an item
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(3)));
					if (childTo instanceof DTSContainerXBRLTuple)	// if component is a tuple
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLTuple)childTo).getChild(3)));
					break;
				case 7:
					// This case casts without a check, so the last node must be an item here.
					// Cases 8 and 12 need the same. Cases 23 and 26 to 30 need a relationship, and
					// 33 to 39 need a resource.
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(4)));
					break;
				case 8:
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(5)));
					break;
				case 9:
					if (childTo instanceof DTSContainerXBRLItem)	// if component is an item
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(6)));
					if (childTo instanceof DTSContainerXBRLTuple)	// if component is a tuple
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLTuple)childTo).getChild(4)));
					break;
				case 10:
					if (childTo instanceof DTSContainerXBRLItem)	// if component is an item
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(7)));
					if (childTo instanceof DTSContainerXBRLTuple)	// if component is a tuple
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLTuple)childTo).getChild(5)));
					break;
				case 11:
					if (childTo instanceof DTSContainerXBRLItem)	// if component is an item
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(8)));
					if (childTo instanceof DTSContainerXBRLTuple)	// if component is a tuple
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLTuple)childTo).getChild(6)));
					break;
				case 12:
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(9)));
					break;
				case 13:
					if (childTo instanceof DTSContainerXBRLItem)	// if component is an item
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(10)));
					if (childTo instanceof DTSContainerXBRLTuple)	// if component is a tuple
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLTuple)childTo).getChild(7)));
					break;
				case 14:
					if (childTo instanceof DTSContainerXBRLItem)	// if component is an item
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(11)));
					if (childTo instanceof DTSContainerXBRLTuple)	// if component is a tuple
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLTuple)childTo).getChild(8)));
					break;
				case 15:
					if (childTo instanceof DTSContainerXBRLItem)	// if component is an item
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(12)));
					if (childTo instanceof DTSContainerXBRLTuple)	// if component is a tuple
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLTuple)childTo).getChild(9)));
					break;
				case 16:
					if (childTo instanceof DTSContainerXBRLItem)	// if component is an item
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(13)));
					if (childTo instanceof DTSContainerXBRLTuple)	// if component is a tuple
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLTuple)childTo).getChild(10)));
					break;
				case 17:
					// An attribute node has no child for this change, so the first path of the
					// parent event is extended instead. The item and tuple checks below do not
					// match an attribute node.
					if (childTo instanceof DTSContainerAttribute) {	// if component is an attribute, use the path to the parent event
						// This recursion uses the same from/to side as the outer call. A non-null
						// parentPaths holds at least one entry; null (no parent event, or its node is
						// not in this tree) keeps the registered path of the attribute.
						javax.swing.tree.TreePath[] parentPaths= getPathTo(event.getParent(), eventType);	// path to the parent event
						// The loop runs only for j = 0, so any further parent paths are ignored.
						for (int j= 0; parentPaths != null && j < 1; j++) {	// only the first path is used
							javax.swing.tree.TreePath top= parentPaths[j];	// get the current tree path
							Object component= top.getLastPathComponent();	// get last path component
							if (component instanceof DTSContainerXBRLItem)	// if component is an item
								paths.set(i, top.pathByAddingChild(((DTSContainerXBRLItem)component).getChild(14)));
							if (component instanceof DTSContainerXBRLTuple)	// if component is a tuple
								paths.set(i, top.pathByAddingChild(((DTSContainerXBRLTuple)component).getChild(11)));
						}
					}
					if (childTo instanceof DTSContainerXBRLItem)	// if component is an item
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(14)));
					if (childTo instanceof DTSContainerXBRLTuple)	// if component is a tuple
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLTuple)childTo).getChild(11)));
					break;
				case 18:
					if (childTo instanceof DTSContainerXBRLItem)	// if component is an item
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(15)));
					if (childTo instanceof DTSContainerXBRLTuple)	// if component is a tuple
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLTuple)childTo).getChild(12)));
					break;
				case 23:
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLRelationship)childTo).getChild(1)));
					break;
				case 24:
					if (childTo instanceof DTSContainerXBRLRelationship)	// if containing node is a relationship
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLRelationship)childTo).getChild(2)));
					if (childTo instanceof DTSContainerXBRLItem)	// if component is an item
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(12)));
					if (childTo instanceof DTSContainerXBRLTuple)	// if component is a tuple
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLTuple)childTo).getChild(9)));
					break;
				case 25:
					if (childTo instanceof DTSContainerXBRLRelationship)	// if containing node is a relationship
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLRelationship)childTo).getChild(3)));
					if (childTo instanceof DTSContainerXBRLItem)	// if component is an item
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLItem)childTo).getChild(13)));
					if (childTo instanceof DTSContainerXBRLTuple)	// if component is a tuple
						paths.set(i, path.pathByAddingChild(((DTSContainerXBRLTuple)childTo).getChild(10)));
					break;
				case 26:
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLRelationship)childTo).getChild(4)));
					break;
				case 27:
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLRelationship)childTo).getChild(9)));
					break;
				case 28:
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLRelationship)childTo).getChild(10)));
					break;
				case 29:
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLRelationship)childTo).getChild(7)));
					break;
				case 30:
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLRelationship)childTo).getChild(8)));
					break;
				case 33:
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLResource)childTo).getChild(1)));
					break;
				case 34:
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLResource)childTo).getChild(2)));
					break;
				case 35:
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLResource)childTo).getChild(3)));
					break;
				case 36:
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLResource)childTo).getChild(4)));
					break;
				case 37:
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLResource)childTo).getChild(5)));
					break;
				case 38:
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLResource)childTo).getChild(6)));
					break;
				// Types 38 and 39 both append resource child 6.
				case 39:
					paths.set(i, path.pathByAddingChild(((DTSContainerXBRLResource)childTo).getChild(6)));
					break;
				default:
					break;
			}
		}
		// The result has one entry per registered path, in registration order.
		return paths.toArray(new javax.swing.tree.TreePath[0]);
	}
}
