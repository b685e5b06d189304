/*
 * Checks that the loader engine, built from a loader definition on the test class path, turns one
 * XBRL instance into one POI workbook whose Report sheet holds fact values in fixed cells. Both
 * tests follow the same order: build the engine, open a new loader context, load the instance as a
 * StreamSource, then read cells back. One test uses the template set under loader-excel and the
 * other the set under loader-xls, with a text fact.
 */
package com.elbeno.xbrl.transform.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.dataloader.LoaderEngine;
import com.rs.lic.TestLicence;

/**
 * Loading an instance of the F0 taxonomy into an Excel template through the loader and the Excel driver.
 */
public class ExcelReportFactHandlerTest {

	/**
	 * Licence features are granted once for the class, before any engine is built, and revoked
	 * after all tests.
	 */
	@BeforeClass
	public static void licence() {
		TestLicence.grant("API", "XBRL21", "MAP");
	}

	@AfterClass
	public static void revoke() {
		TestLicence.revoke();
	}

	@Test
	public void instanceLoadsIntoExcelTemplate() throws Exception {
		// getResource gives null when the definition is not on the class path, and the chained
		// toURI call then throws before the engine is built.
		LoaderEngine engine = new LoaderEngine(ExcelReportFactHandlerTest.class.getResource("/loader-excel/loader.xbrle").toURI(), 0, true, null);
		File inst = new File(ExcelReportFactHandlerTest.class.getResource("/loader-excel/ok.xbrl").toURI());
		Object[] result = engine.newLoaderContext().load(new StreamSource(inst));
		// One load yields a single result, the workbook filled from the template.
		assertEquals(1, result.length);
		assertTrue(String.valueOf(result[0]), result[0] instanceof Workbook);
		Sheet s = ((Workbook) result[0]).getSheet("Report");
		assertEquals("Part A", s.getRow(1).getCell(0).getStringCellValue());
		// A delta of 0 demands the exact value: row 1 holds Part A's label and its value 60, and
		// row 2 holds the value 40.
		assertEquals(60.0, s.getRow(1).getCell(1).getNumericCellValue(), 0);
		assertEquals(40.0, s.getRow(2).getCell(1).getNumericCellValue(), 0);
		// the total is scaled by its mult factor
		assertEquals(0.1, s.getRow(3).getCell(1).getNumericCellValue(), 1e-9);
	}

	@Test
	public void textFactLoadsIntoOldFormatTemplate() throws Exception {
		LoaderEngine engine = new LoaderEngine(ExcelReportFactHandlerTest.class.getResource("/loader-xls/loader.xbrle").toURI(), 0, true, null);
		File inst = new File(ExcelReportFactHandlerTest.class.getResource("/loader-xls/note.xbrl").toURI());
		Object[] result = engine.newLoaderContext().load(new StreamSource(inst));
		// The cast is unchecked here, so a non-Workbook result fails with a ClassCastException
		// rather than an assertion message.
		assertEquals(1, result.length);
		Sheet s = ((Workbook) result[0]).getSheet("Report");
		assertEquals("Audited", s.getRow(0).getCell(1).getStringCellValue());
	}
}
