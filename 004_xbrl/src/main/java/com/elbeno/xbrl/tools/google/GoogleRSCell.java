package com.elbeno.xbrl.tools.google;

import com.google.gdata.data.spreadsheet.Cell;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.util.workbooks.RSCell;

import java.util.Date;

public class GoogleRSCell implements RSCell {
	private Cell cell;

	public GoogleRSCell(Cell cell) {
		this.cell = cell;
	}

	public Cell getCell() {
		return cell;
	}

	/**
	 * Reads the cell value as an ISO 8601 date.
	 *
	 * @return corresponding java Date
	 */
	public Date getDateCellValue() {
		return XBRLPeriod.iso8601(cell.getValue(), false).getTime();
	}
}
