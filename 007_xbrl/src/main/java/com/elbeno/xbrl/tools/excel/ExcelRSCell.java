/*
 * Wraps an Apache POI cell as an RSCell, exposing the raw cell and passing date reads straight to
 * it.
 */
package com.elbeno.xbrl.tools.excel;

import com.elbeno.xbrl.util.workbooks.RSCell;

import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;

public class ExcelRSCell implements RSCell {

	private Cell cell;

	public ExcelRSCell(Cell cell) {
		super();
		this.cell = cell;
	}

	public Cell getCell() {
		return cell;
	}

	public Date getDateCellValue() {
		return cell.getDateCellValue();
	}

}
