/*
 * Wraps an Apache POI workbook as a closeable RSWorkbook and supplies the Excel factory for sheet
 * points.
 */
package com.elbeno.xbrl.tools.excel;

import com.elbeno.xbrl.util.workbooks.RSWorkbook;
import com.elbeno.xbrl.util.workbooks.SheetPointFactory;

import java.io.Closeable;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Workbook;

public class ExcelRSWorkbook implements RSWorkbook, Closeable {

	private Workbook wb;

	public ExcelRSWorkbook(Workbook wb) {
		this.wb = wb;
	}

	public Workbook getWorkbook() {
		return wb;
	}

	/**
	 * Each call returns a new factory instance.
	 */
	public SheetPointFactory getSheetPointFactory() {
		return new ExcelSheetPointFactory();
	}

	/**
	 * Closes the wrapped POI workbook, which the sheet wrappers made from it also use.
	 */
	@Override
	public void close() throws IOException {
		wb.close();
	}
}
