/*
 * TransferHandler for the actions tree. As a drop target it accepts Path[] data in
 * EventPathTransferHandler's flavor and adds events under the event group at the drop point. As a
 * drag source it exports the selected ActionTreeNode's Action, copy only. importData calls
 * canImport before reading any data.
 */
package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.comparator.Path;
import com.elbeno.xbrl.comparator.tree.EventTreeModel;
import com.elbeno.xbrl.comparator.tree.EventTreeNode;
import com.elbeno.xbrl.versioning.Action;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ActionTransferHandler extends TransferHandler {
	private CompareDTS app;
	private static final long serialVersionUID = 3106906859715771754L;
	/**
	 * Flavor for a JVM-local reference to an Action, so the Action object itself is handed over,
	 * not a serialized copy. If the Action class cannot be loaded, the ClassNotFoundException
	 * becomes a RuntimeException and this class fails to initialize.
	 */
	public static DataFlavor actionFlavor = null;
	static {
		try {
			actionFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=com.elbeno.xbrl.versioning.Action");
		}
		catch (ClassNotFoundException e) {
			throw new RuntimeException("Unable to create static references", e);
		}
	}

	public ActionTransferHandler(CompareDTS app) {
		this.app = app;
	}

	public boolean importData(TransferHandler.TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}

		Object transferData = null;

		try {
			// Both read failures are treated as a refused drop, not an error.
			transferData = support.getTransferable().getTransferData(EventPathTransferHandler.actionFlavor);
		}
		catch (UnsupportedFlavorException ufe) {
			return false;
		}
		catch (IOException ioe) {
			return false;
		}

		if (transferData instanceof Path[]) {
			Path[] pta = (Path[]) transferData;
			Component comp = support.getComponent();
			if (comp instanceof JTree) {
				JTree tree = (JTree) comp;
				TransferHandler.DropLocation dl = support.getDropLocation();
				
				// The drop point is mapped to a tree row; a point below or beside every row gives
				// null.
				TreePath tp = tree.getPathForLocation(dl.getDropPoint().x, dl.getDropPoint().y);
				if (tp == null) {
					return false;
				}

				// Scans from the root down and stops at the first EventGroupTreeNode on the path;
				// canImport has already required the path to end at one.
				for (int i=0; i< tp.getPathCount(); i++) {
					Object o = tp.getPathComponent(i);
					if (o instanceof EventGroupTreeNode) {
						TreeModel tm = tree.getModel();
						if (tm instanceof ActionsTreeModel) {
							ActionsTreeModel atm = (ActionsTreeModel) tm;
							EventGroupTreeNode egtn = (EventGroupTreeNode) o;

							// Each dropped path adds at most one node, holding its first event,
							// appended as the group's last child; an empty path adds nothing.
							for (int j = 0; j < pta.length; j++) {
								Path p = pta[j];
								// only the first event of each path is added
								for (Iterator k = p.iterator(); k.hasNext();) {
									Event e = (Event) k.next();
									atm.insertNodeInto(new EventTreeNode(egtn, e, null), egtn, egtn.getChildCount());
									break;
								}
							}
						}
						((EventTreeModel) app.getJDiffTree().getModel()).reload();
						return true;
					}
				}
				return false;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * For a JTree, the drop must land on an EventGroupTreeNode of an ActionsTreeModel and must be
	 * a drop, not a paste. Other components skip these checks. In every case the offered flavors
	 * must include EventPathTransferHandler's flavor.
	 */
	public boolean canImport(TransferHandler.TransferSupport support) {
		if (support.getComponent() instanceof JTree) {
			JTree jt = (JTree)support.getComponent();
			if(!(jt.getModel() instanceof ActionsTreeModel)){
				return false;
			}
			if(!support.isDrop()){
				return false;
			}
			TransferHandler.DropLocation dl = support.getDropLocation();
			TreePath tp = jt.getPathForLocation(dl.getDropPoint().x, dl.getDropPoint().y);
			if (tp == null) {
				return false;
			}
			if(tp.getPathCount() <= 0){
				return false;
			}
			if(!(tp.getLastPathComponent() instanceof EventGroupTreeNode)){
				return false;
			}
		}
		for (int i = 0; i < support.getDataFlavors().length; i++) {
			if (EventPathTransferHandler.actionFlavor.equals(support.getDataFlavors()[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A drag starts only when the last selected node is an ActionTreeNode; returning null means
	 * nothing is exported.
	 */
	protected Transferable createTransferable(JComponent c) {
		if (c instanceof JTree) {
			JTree jt = (JTree) c;
			TreePath sp = jt.getSelectionPath();
			if (sp == null) {
				return null;
			}
			TreeNode tn = (TreeNode) sp.getLastPathComponent();
			if (tn instanceof ActionTreeNode) {
				Action a = ((ActionTreeNode) tn).getAction();
				return new ActionTransferable(a);
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}

	public int getSourceActions(JComponent c) {
		return COPY;
	}
}
