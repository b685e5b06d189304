/*
 * Accepts drops of Action objects, carried in ActionTransferHandler's flavor, onto the assignments
 * tree. canImport refuses drops onto the actions tree itself and onto any row that is not an
 * assignment node. importData then wraps the dropped action in an ActionTreeNode and appends it
 * under the assignment found on the drop path. It does this through insertNodeInto, which calls
 * the assignment node's insert and so also adds the action to the assignment.
 */
package com.elbeno.xbrl;

import com.elbeno.xbrl.versioning.Action;

import java.awt.Component;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class AssignmentTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 4962659501215120196L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.TransferHandler#importData(javax.swing.TransferHandler.TransferSupport)
	 */
	public boolean importData(TransferHandler.TransferSupport ts) {
		// Check the drop target and the data flavor
		if (!canImport(ts)) {
			return false;
		}
		Object sNode = null;
		try {
			// Get the transferd data
			sNode = ts.getTransferable().getTransferData(
					ActionTransferHandler.actionFlavor);
		} catch (UnsupportedFlavorException ufe) {
			return false;
		} catch (IOException ioe) {
			return false;
		}
		if (sNode instanceof Action) {
			Action a = (Action) sNode;
			Component c = ts.getComponent();
			if (c instanceof JTree) {
				JTree tree = (JTree) c;
				TransferHandler.DropLocation tdl = ts.getDropLocation();
				if (tdl instanceof JTree.DropLocation) {
					// A null path means the drop falls outside every row.
					TreePath tp = ((JTree.DropLocation) tdl).getPath();
					if (tp == null) {
						return false;
					}
					// iterate over the path nodes to find the assignment node
					for (int i = 0; i < tp.getPathCount(); i++) {
						Object o = tp.getPathComponent(i);
							if (o instanceof AssignmentTreeNode) {
								TreeModel tm =tree.getModel();
								if (tm instanceof AssignmentTreeModel) {
									ActionTreeNode atn = new ActionTreeNode(a);
									AssignmentTreeModel atm = (AssignmentTreeModel) tm;
									// Appending at the current child count puts the action last,
									// both among the node's children and in the assignment's
									// action list.
									atm.insertNodeInto(atn, (AssignmentTreeNode)o, ((AssignmentTreeNode)o).getChildCount());
								}
								return true;
							}
						
					}
				}
			}

		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.TransferHandler#canImport(javax.swing.TransferHandler.TransferSupport)
	 */
	public boolean canImport(TransferHandler.TransferSupport ts) {
		// If the component is a JTree, it must not hold the actions model
		// and the location should be an AssignmentTreeNode
		if (ts.getComponent() instanceof JTree) {
			JTree tree = (JTree) ts.getComponent();
			// The tree that lists the available actions is never a valid target.
			if (tree.getModel() instanceof ActionsTreeModel) {
				return false;
			}
			if (!ts.isDrop()) {
				return false;
			}
			TransferHandler.DropLocation dropLocation = ts.getDropLocation();
			// The target row is looked up at the drop point's pixel coordinates, so a point
			// between rows or beyond them gives a null path.
			TreePath destPath = tree.getPathForLocation(dropLocation
					.getDropPoint().x, dropLocation.getDropPoint().y);
			if (destPath == null) {
				return false;
			}
			if (destPath.getPathCount() <= 0) {
				return false;
			}
			if (!(destPath.getLastPathComponent() instanceof AssignmentTreeNode)) {
				return false;
			}
		}

		// The flavor check runs for every component; a target that is not a tree passes or fails
		// on this check alone.
		for (int i = 0; i < ts.getDataFlavors().length; i++) {
			if (ActionTransferHandler.actionFlavor
					.equals(ts.getDataFlavors()[i])) {
				return true;
			}
		}
		return false;
	}

}
