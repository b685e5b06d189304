package com.elbeno.xbrl.util.workbooks;

import java.util.Date;

/**
 * This class give a unique interface to access the content of a cell regardless of the format of the workbook.
 */
public interface RSCell {
	/**
	 * Returns the cell content read as a date.
	 */
	public Date getDateCellValue();
}
