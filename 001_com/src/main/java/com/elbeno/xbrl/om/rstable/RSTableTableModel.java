package com.elbeno.xbrl.om.rstable;

import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.table.layout.XBRLTableLayout;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.s9api.XdmValue;

/**
 * The table model an RSTableManager works on: the cells of a laid out table, addressed as the
 * layout addresses them (rows and columns from 1, on the layout's current z level). Facts shown in a
 * cell are deleted from their instance; the views of the layout are told about every change. The
 * layout is read only, so no fact is created in an empty cell.
 */
public class RSTableTableModel implements IRSTableTableModel {

	private final XBRLTableLayout layout;

	public RSTableTableModel(XBRLTableLayout layout) {
		this.layout = layout;
	}

	@Override
	public XBRLFactItem createFactAt(int row, int col, XdmValue xdmValue) throws RSTableActionException {
		throw new RSTableActionException(String.format(
				"The cell at row %d, column %d has no fact, and the table layout creates none for the value %s", row, col, xdmValue));
	}

	/**
	 * @return true when the cell showed at least one fact, now removed from its instance
	 */
	@Override
	public boolean deleteFactAt(int row, int col) throws RSTableActionException {
		// copied first: the cell's collection is not to change while its facts go
		List<XBRLFact> facts = new ArrayList<XBRLFact>(layout.getValueAt(row, col));
		boolean deleted = false;
		for (XBRLFact fact : facts) {
			XBRLFactsList parent = fact.getParentXBRLFactsList();
			if (parent != null)
				deleted |= parent.remove(fact);
		}
		return deleted;
	}

	@Override
	public void fireTableDataChangedOnEvent(String source, int row, int col, int eventID) {
		layout.fireTableDataChanged();
	}

	@Override
	public void fireFormTableCellUpdated(int row, int col) {
		layout.fireTableCellUpdated(row, col);
	}

	/**
	 * The cell is shown again as its manager now tells (RSTableManager.isDisabled)
	 */
	@Override
	public void enableFactAt(int row, int col) {
		layout.fireTableCellUpdated(row, col);
	}

	@Override
	public void disableFactAt(int row, int col) {
		layout.fireTableCellUpdated(row, col);
	}

}
