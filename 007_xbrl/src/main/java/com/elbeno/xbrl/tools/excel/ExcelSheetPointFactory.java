/*
 * Builds Excel sheet points from text references or coordinates, and unwraps only the Excel
 * wrapper types to reach the POI workbook or sheet.
 */
package com.elbeno.xbrl.tools.excel;

import com.elbeno.xbrl.util.workbooks.InvalidSheetPointException;
import com.elbeno.xbrl.util.workbooks.RSSheet;
import com.elbeno.xbrl.util.workbooks.RSWorkbook;
import com.elbeno.xbrl.util.workbooks.SheetPoint;
import com.elbeno.xbrl.util.workbooks.SheetPointFactory;

public class ExcelSheetPointFactory extends SheetPointFactory {
	
	/**
	 * Without a workbook no sheet is looked up, so the point's sheet stays null.
	 */
	@Override
	public ExcelSheetPoint makeSheetPoint(String point) throws InvalidSheetPointException {
		return new ExcelSheetPoint(point);
	}

	@Override
	public ExcelSheetPoint makeSheetPoint(String point, RSWorkbook workbook) throws InvalidSheetPointException {
		// A non-Excel workbook fails with an unchecked exception.
		if (!(workbook instanceof ExcelRSWorkbook)) {
			throw new IllegalArgumentException("Cannot create SheetPoint, Workbook parameter is not an ExcelRSWorkbook");
		}
		// Here the sheet must exist, and a defined name after '!' is followed.
		return new ExcelSheetPoint(point, ((ExcelRSWorkbook)workbook).getWorkbook());
	}

	/**
	 * Row and column are zero-based and are not checked.
	 */
	@Override
	public ExcelSheetPoint makeSheetPoint(String sheetName, RSSheet sheet, int row, short col) {
		if (!(sheet instanceof ExcelRSSheet)) {
			throw new IllegalArgumentException("Cannot create SheetPoint, Sheet parameter is not an ExcelRSSheet");
		}
		return new ExcelSheetPoint(sheetName,((ExcelRSSheet)sheet).getSheet(), row, col);
	}
	
	public Class<? extends SheetPoint> getSheetPointClass() {
		return ExcelSheetPoint.class;
	}	

}
