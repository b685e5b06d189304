/*
 * Workbook abstraction that supplies the factory for its sheet points.
 */
package com.elbeno.xbrl.util.workbooks;

public interface RSWorkbook {
	public SheetPointFactory getSheetPointFactory();
}
