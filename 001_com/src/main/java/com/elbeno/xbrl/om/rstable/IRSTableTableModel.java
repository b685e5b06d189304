/*
 * Operations on a table model addressed by row and column; only createFactAt and deleteFactAt
 * declare RSTableActionException, while the notification and enable/disable methods declare none.
 */
package com.elbeno.xbrl.om.rstable;

import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.s9api.XdmValue;

public interface IRSTableTableModel {

	XBRLFactItem createFactAt(int row, int col, XdmValue xdmValue) throws RSTableActionException;
	boolean deleteFactAt(int row, int col) throws RSTableActionException;
	void fireTableDataChangedOnEvent(String source, int row, int col, int eventID);
	void fireFormTableCellUpdated(int row, int col);
	void enableFactAt(int row, int col);
	void disableFactAt(int row, int col);

}
