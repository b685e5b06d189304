/*
 * Wraps an array of event paths so Swing drag-and-drop or clipboard code can carry it. It offers
 * the single flavor EventPathTransferHandler.actionFlavor and hands back the array itself.
 */
package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.Path;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class EventTransferrable implements Transferable {

	private Path[]	eventPaths;


	public EventTransferrable(Path[] eventPaths) {
		this.eventPaths = eventPaths;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return this.eventPaths;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { EventPathTransferHandler.actionFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (EventPathTransferHandler.actionFlavor.equals(flavor)) {
			return true;
		}
		return false;
	}

}
