package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.Path;
import com.elbeno.xbrl.comparator.tree.EventTreeNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * Drag source for the events tree. It exports the paths of the selected events as a Path[]; the
 * actions tree (ActionTransferHandler) accepts them on an events group. Nothing is imported here.
 */
public class EventPathTransferHandler extends TransferHandler {
	private static final long serialVersionUID = -2412180964339101385L;
	public static DataFlavor actionFlavor = null;
	static {
		try {
			actionFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=\"[Lcom.elbeno.xbrl.comparator.Path;\"");
		}
		catch (ClassNotFoundException e) {
			throw new RuntimeException("Unable to create static references", e);
		}
	}

	public EventPathTransferHandler() {
		super();
	}

	protected Transferable createTransferable(JComponent c) {
		if (c instanceof JTree) {
			JTree jt = (JTree) c;
			TreePath[] selected = jt.getSelectionPaths();
			if (selected == null) {
				return null;
			}
			// One path per selected event node, in selection order. Other rows are skipped.
			Vector<Path> paths = new Vector<Path>();
			for (TreePath tp : selected) {
				if (tp.getLastPathComponent() instanceof EventTreeNode) {
					paths.add(((EventTreeNode) tp.getLastPathComponent()).getEvent().getPath());
				}
			}
			if (paths.size() == 0) {
				return null;
			}
			return new EventTransferrable(paths.toArray(new Path[paths.size()]));
		}
		else {
			return null;
		}
	}

	public int getSourceActions(JComponent c) {
		// Only copy is offered, so the events stay in the events tree.
		return COPY;
	}
}
