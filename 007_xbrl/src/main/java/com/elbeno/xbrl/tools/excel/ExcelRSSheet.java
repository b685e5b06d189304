/*
 * Wraps an Apache POI sheet as an RSSheet.
 */
package com.elbeno.xbrl.tools.excel;

import com.elbeno.xbrl.util.workbooks.RSSheet;

import org.apache.poi.ss.usermodel.Sheet;

public class ExcelRSSheet implements RSSheet {

	private Sheet sh;

	public ExcelRSSheet(Sheet sh) {
		this.sh = sh;
	}

	public Sheet getSheet() {
		return sh;
	}

	/**
	 * Each call builds a new wrapper around the sheet's parent workbook.
	 */
	@Override
	public ExcelRSWorkbook getWorkbook() {
		return new ExcelRSWorkbook(sh.getWorkbook());
	}

}
