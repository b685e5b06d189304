/*
 * Maps a two-sheet xlsx workbook through MapEngine with the google.xbrlt mapping. The workbook is
 * built with Apache POI in a temporary folder and opened through LocalSpreadsheetService, whose
 * spreadsheet entry is the single data source. The first test expects PartA, PartB and Total in
 * context c2023 with unit EUR. The second test points the mapping at a cell the workbook lacks and
 * expects a MapException naming that cell.
 */
package com.elbeno.xbrl.google.mapper.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elbeno.gdata.standin.LocalSpreadsheetService;
import com.elbeno.xbrl.mapper.MapEngine;
import com.elbeno.xbrl.mapper.MapException;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.rs.lic.TestLicence;

/**
 * Mapping a two-sheet spreadsheet, served by the spreadsheet-server stand-in, through GoogleDataSource.
 */
public class GoogleDataSourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licence() {
		TestLicence.grant("API", "XBRL21", "MAP");
	}

	@AfterClass
	public static void revoke() {
		TestLicence.revoke();
	}

	private File spreadsheet() throws Exception {
		File f = tmp.newFile("data.xlsx");
		try (Workbook wb = new XSSFWorkbook()) {
			Sheet parts = wb.createSheet("Parts");
			// POI counts rows from 0, so rows 1 and 2 are spreadsheet rows 2 and 3, and the
			// amounts land in B2 and B3.
			Row r = parts.createRow(1);
			r.createCell(0).setCellValue("A");
			r.createCell(1).setCellValue(60);
			r = parts.createRow(2);
			r.createCell(0).setCellValue("B");
			r.createCell(1).setCellValue(40);
			Sheet totals = wb.createSheet("Totals");
			r = totals.createRow(1);
			r.createCell(0).setCellValue("Total");
			// Totals!B2 holds a formula over those cells: 60 + 40 = 100, the Total expected below.
			r.createCell(1).setCellFormula("Parts!B2+Parts!B3");
			try (FileOutputStream o = new FileOutputStream(f)) {
				wb.write(o);
			}
		}
		return f;
	}

	private static URI res(String name) throws Exception {
		return GoogleDataSourceTest.class.getResource("/mapper-google/" + name).toURI();
	}

	static Map<String, String> facts(XBRLInstance inst) throws Exception {
		Map<String, String> m = new TreeMap<String, String>();
		for (Iterator<XBRLFact> it = inst.getInstanceRootNode().iterator(); it.hasNext();) {
			XBRLFactItem f = (XBRLFactItem) it.next();
			XBRLContext c = f.getContext();
			// Unlike the facts() of MapEngineTest, the period is left out, giving e.g. "60 c2023
			// EUR".
			m.put(f.getNodeName().getLocalPart(), f.getStringValue() + " " + c.getId() + " "
					+ f.getAttributeValue(new javax.xml.namespace.QName("unitRef")));
		}
		return m;
	}

	@Test
	public void twoSheetSpreadsheetMapsIntoAnInstance() throws Exception {
		LocalSpreadsheetService service = new LocalSpreadsheetService(spreadsheet());
		MapEngine engine = new MapEngine(res("google.xbrlt"));
		XBRLInstance inst = engine.map(new Object[] { service.getSpreadsheetEntry() }, new XBRLValidationReport(null));
		assertEquals("{PartA=60 c2023 EUR, PartB=40 c2023 EUR, Total=100 c2023 EUR}", facts(inst).toString());
	}

	@Test
	public void cellTheSheetDoesNotHaveIsReported() throws Exception {
		LocalSpreadsheetService service = new LocalSpreadsheetService(spreadsheet());
		MapEngine engine = new MapEngine(res("google-missing-cell.xbrlt"));
		try {
			XBRLInstance inst = engine.map(new Object[] { service.getSpreadsheetEntry() }, new XBRLValidationReport(null));
			fail("mapped " + facts(inst));
		} catch (MapException e) {
			// Row 9 of Totals was never created; the message names the sheet and the cell.
			assertEquals("Excel cell is:Totals!B9", e.getMessage());
		}
	}
}
