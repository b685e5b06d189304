/*
 * Wraps a SpreadsheetEntry as a sheet; getWorkbook returns a new GoogleRSWorkbook around the same
 * entry on every call.
 */
package com.elbeno.xbrl.tools.google;

import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.elbeno.xbrl.util.workbooks.RSSheet;

public class GoogleRSSheet implements RSSheet {
	private SpreadsheetEntry sh;

	public GoogleRSSheet(SpreadsheetEntry sh) {
		this.sh = sh;
	}

	public SpreadsheetEntry getSheet() {
		return sh;
	}
 	public GoogleRSWorkbook getWorkbook() {
 		return new GoogleRSWorkbook(sh);
 	}
}
