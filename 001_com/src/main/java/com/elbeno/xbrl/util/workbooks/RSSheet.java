package com.elbeno.xbrl.util.workbooks;

/**
 * Generic wrapper for sheets
 *
 */
public interface RSSheet {
	/**
	 * Returns the workbook that owns this sheet.
	 */
	public RSWorkbook getWorkbook();
}
