/*
 * Adapts a SpreadsheetEntry to the workbook interface, holding it unchanged; each
 * getSheetPointFactory call returns a new GoogleSheetPointFactory.
 */
package com.elbeno.xbrl.tools.google;

import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.elbeno.xbrl.util.workbooks.RSWorkbook;
import com.elbeno.xbrl.util.workbooks.SheetPointFactory;

public class GoogleRSWorkbook implements RSWorkbook {
	private SpreadsheetEntry workbook;

	public GoogleRSWorkbook(SpreadsheetEntry workbook) {
		this.workbook = workbook;
	}

	public SpreadsheetEntry getWorkbook() {
		return workbook;
	}

	public SheetPointFactory getSheetPointFactory() {
		return new GoogleSheetPointFactory();
	}

}
