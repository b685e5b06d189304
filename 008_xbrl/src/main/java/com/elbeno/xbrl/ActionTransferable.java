/*
 * Transferable that carries one Action under ActionTransferHandler.actionFlavor, the only flavor
 * it accepts.
 */
package com.elbeno.xbrl;

import com.elbeno.xbrl.versioning.Action;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ActionTransferable implements Transferable {

	private Action action;

	public ActionTransferable(Action action) {
		this.action = action;
	}

	/**
	 * Returns the Action it holds, not a copy, so the receiver shares the same Action as the
	 * source tree node.
	 */
	public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException {
		if (isDataFlavorSupported(df)) {
			return action;
		} else {
			throw new UnsupportedFlavorException(df);
		}
	}

	/**
	 * A new one-element array is built on each call, so callers cannot change a shared list.
	 */
	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] dfa = { ActionTransferHandler.actionFlavor };
		return dfa;
	}

	public boolean isDataFlavorSupported(DataFlavor df) {
		if (ActionTransferHandler.actionFlavor.equals(df)) {
			return true;
		} else {
			return false;
		}
	}
}
