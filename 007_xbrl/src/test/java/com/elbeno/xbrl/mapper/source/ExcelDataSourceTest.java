package com.elbeno.xbrl.mapper.source;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elbeno.xbrl.mapper.MapEngine;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.rs.lic.TestLicence;

/**
 * Mapping an Excel workbook (two sheets) into an instance of the F0 taxonomy through ExcelDataSource.
 */
public class ExcelDataSourceTest {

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

	private File workbook(Object partB) throws Exception {
		return workbook(partB, "Parts!B2+Parts!B3");
	}

	private File workbook(Object partB, String total) throws Exception {
		File f = tmp.newFile("data.xlsx");
		try (Workbook wb = new XSSFWorkbook()) {
			Sheet parts = wb.createSheet("Parts");
			Row r = parts.createRow(0);
			r.createCell(0).setCellValue("Part");
			r.createCell(1).setCellValue("Amount");
			r = parts.createRow(1);
			r.createCell(0).setCellValue("A");
			r.createCell(1).setCellValue(60);
			r = parts.createRow(2);
			r.createCell(0).setCellValue("B");
			if (partB instanceof Number) {
				r.createCell(1).setCellValue(((Number) partB).doubleValue());
			} else {
				r.createCell(1).setCellValue(partB.toString());
			}
			Sheet totals = wb.createSheet("Totals");
			r = totals.createRow(1);
			r.createCell(0).setCellValue("Total");
			r.createCell(1).setCellFormula(total);
			try (FileOutputStream o = new FileOutputStream(f)) {
				wb.write(o);
			}
		}
		return f;
	}

	static Map<String, String> facts(XBRLInstance inst) throws Exception {
		Map<String, String> m = new TreeMap<String, String>();
		for (Iterator<XBRLFact> it = inst.getInstanceRootNode().iterator(); it.hasNext();) {
			XBRLFactItem f = (XBRLFactItem) it.next();
			XBRLContext c = f.getContext();
			m.put(f.getNodeName().getLocalPart(), f.getStringValue() + " " + c.getId() + " "
					+ f.getAttributeValue(new javax.xml.namespace.QName("unitRef")) + " " + c.getPeriod().getFriendlyName());
		}
		return m;
	}

	private static URI res(String name) throws Exception {
		return ExcelDataSourceTest.class.getResource("/mapper-excel/" + name).toURI();
	}

	@Test
	public void twoSheetWorkbookMapsIntoAnInstance() throws Exception {
		MapEngine engine = new MapEngine(res("excel.xbrlt"));
		XBRLValidationReport report = new XBRLValidationReport(null);
		XBRLInstance inst = engine.map(new Object[] { workbook(40) }, report);
		assertEquals("{PartA=60 c2023 EUR Duration 2023-01-01 - 2023-12-31, PartB=40 c2023 EUR Duration 2023-01-01 - 2023-12-31, "
				+ "Total=100 c2023 EUR Duration 2023-01-01 - 2023-12-31}", facts(inst).toString());
		assertEquals("529900ABCDEFGHIJKL19", inst.getContextById("c2023").getEntity().getIdentifier());
	}

	@Test
	public void zeroTotalOfNonzeroPartsIsKeptWhenTheFormulaAlsoNamesAnEmptyRow() throws Exception {
		// B9 of the Totals sheet lies in a row that does not exist; the parts are 60 and -60
		MapEngine engine = new MapEngine(res("excel.xbrlt"));
		XBRLInstance inst = engine.map(new Object[] { workbook(-60, "B9+Parts!B2+Parts!B3") }, new XBRLValidationReport(null));
		assertEquals("0 c2023 EUR Duration 2023-01-01 - 2023-12-31", facts(inst).get("Total"));
	}

	@Test
	public void dateFromAFormulaAndTimeOfDayFromACell() throws Exception {
		File f = tmp.newFile("dates.xlsx");
		try (Workbook wb = new XSSFWorkbook()) {
			Sheet dates = wb.createSheet("Dates");
			dates.createRow(0).createCell(1).setCellFormula("DATE(2023,12,31)");
			Cell time = dates.createRow(1).createCell(1);
			time.setCellValue(12.5 / 24);
			CellStyle hhmm = wb.createCellStyle();
			hhmm.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("hh:mm"));
			time.setCellStyle(hhmm);
			wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
			try (FileOutputStream o = new FileOutputStream(f)) {
				wb.write(o);
			}
		}
		MapEngine engine = new MapEngine(res("dates.xbrlt"));
		XBRLInstance inst = engine.map(new Object[] { f }, new XBRLValidationReport(null));
		assertEquals("{Day=2023-12-31 c2023 null Duration 2023-01-01 - 2023-12-31, Hour=12:30:00 c2023 null Duration 2023-01-01 - 2023-12-31}",
				facts(inst).toString());
	}
}
