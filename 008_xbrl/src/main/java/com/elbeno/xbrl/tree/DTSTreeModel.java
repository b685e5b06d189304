/*
 * Swing tree model for a DTS: it builds the node hierarchy from a root container and delegates
 * structural queries to the nodes. It also keeps a registry mapping each event node to every path
 * where it was built. Nodes register during construction and call isRegistered and getPathsTo to
 * choose between a full node and a pointer to an existing one.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.comparator.Event.EventNode;
import com.elbeno.xbrl.comparator.Event.EventNodeXMLFragment;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 *
 * 
 * Tree model for XBRL taxonomies
 * 
 */
public class DTSTreeModel 
  extends DefaultTreeModel
    implements DTSTreeModelI
{

  private static final long                             serialVersionUID = 493317351269106095L;
  private DTSContainerRoot                              root;
  /**
   * Field initialisers run before the constructor body, so the registry exists once root
   * construction starts registering paths. Hashtable rejects null keys.
   */
  private Hashtable<EventNode, ArrayList<TreePath>> htPaths = new Hashtable<EventNode, ArrayList<TreePath>>();
           
  public DTSTreeModel(final DTSContainer d)
  {
    // The placeholder root satisfies the superclass constructor and is replaced once the real root
    // is built.
    super(new DefaultMutableTreeNode());
    final Vector<DTSTreeNode> n = new Vector<DTSTreeNode>();
    this.root = new DTSContainerRoot(d, n, this);
    this.setRoot(this.root);
  }
  
  /**
   * Listeners are not stored, so no change events are ever delivered.
   */
  public void addTreeModelListener(TreeModelListener p0)
  {}
  
  public void registerPath(XMLFragment tp, TreePath p)
  {  
    // Each call wraps a fresh EventNodeXMLFragment, so lookups depend on EventNode's equals and
    // hashCode.
    registerPath(new EventNodeXMLFragment(tp), p);
  }

  @Override
  public void registerPath(EventNode tp, TreePath p)
  {  
    // Paths accumulate per node in registration order, so element 0 of getPathsTo is the first
    // place the node was built.
    ArrayList<TreePath> ots = this.htPaths.get(tp);
    if(ots == null) ots = new ArrayList<TreePath>(1);
    ots.add(p);
    this.htPaths.put(tp, ots);
  }
  
  public Object getChild(Object p0, int p1)
  {
    if(p0 instanceof DTSTreeNode) return ((DTSTreeNode) p0).getChild(p1);
    else return null;
  }
  
  public int getChildCount(Object p0)
  {
    if(p0 instanceof DTSTreeNode) return ((DTSTreeNode) p0).getChildCount();
    else return 0; // Not possible actually
  }
  
  public int getIndexOfChild(Object p0, Object p1)
  {
    if(p0 instanceof DTSTreeNode) return ((DTSTreeNode) p0).getIndexOfChild(p1);
    else return 0; // Not possible actually
  }
  
  public DTSContainerRoot getRoot()
  {
    return this.root;
  }
  
  public boolean isLeaf(final Object o)
  {
    // Objects that are not DTSTreeNode are treated as leaves, with no children.
    if(o instanceof DTSTreeNode) return ((DTSTreeNode)o).isLeaf();
    else return true;
  }
  
  public void removeTreeModelListener(TreeModelListener p0)
  {}
  
  public void valueForPathChanged(TreePath p0, Object p1)
  {}

  public boolean isRegistered(XMLFragment tp)
  {
    return isRegistered(new EventNodeXMLFragment(tp));
  }
  
  @Override
  public boolean isRegistered(EventNode n)
  {
    return this.htPaths.containsKey(n);
  }

  @Override
  public TreePath[] getPathsTo(EventNode tp)
  {
    final ArrayList<TreePath> tps = this.htPaths.get(tp);
    // Unregistered nodes give null; otherwise a fresh array is returned, so callers cannot alter
    // the stored list.
    if(tps == null) return null;
    else
    {
      final TreePath[] arp      = new TreePath[0];
      final ArrayList<TreePath> oth = (ArrayList<TreePath>) tps.clone();
      return oth.toArray(arp);
    }    
  }  
}
