/*
 * Validates an instance loaded into an empty DTS container, writes the resulting report to a
 * temporary workbook with XBRLValidationReportToExcel, then reads the file back with
 * WorkbookFactory. The first test checks the counts on the Summary sheet and the single row of
 * text on each of the Errors and Inconsistencies sheets. The second test sets the mode flag and
 * extra information, then checks that exactly three sheets are written, in order. TemporaryFolder
 * gives each test a fresh folder, so the output files never meet.
 */
package com.elbeno.xbrl.validation.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.rs.lic.TestLicence;

/**
 * The validation report of an instance (F0 taxonomy) with one error (decimals and precision on one fact) and one
 * calculation inconsistency, written to an Excel workbook as SampleGenerateExcelValidationReport does.
 */
public class XBRLValidationReportToExcelTest {

	/**
	 * A fresh folder for each test, removed by JUnit after that test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licence() {
		TestLicence.grant("API", "XBRL21");
	}

	@AfterClass
	public static void revoke() {
		TestLicence.revoke();
	}

	@Test
	public void reportWithOneErrorAndOneInconsistencyIsWrittenToExcel() throws Exception {
		// The container starts empty, so only the instance and what it refers to are loaded.
		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.load(XBRLValidationReportToExcelTest.class.getResource("/report-excel/error-and-inconsistency.xbrl").toURI());
		XBRLValidationReport rep = dts.validate();
		File fExcel = new File(tmp.getRoot(), "ValidationReport.xlsx");
		// serialize writes to the URI given to the constructor, and the file must be complete
		// before WorkbookFactory opens it.
		new XBRLValidationReportToExcel(fExcel.toURI()).serialize(rep);

		// try-with-resources closes the workbook once the checks end.
		try (Workbook wb = WorkbookFactory.create(fExcel)) {
			Sheet summary = wb.getSheet("Summary");
			// On the Summary sheet, rows 6 and 7 hold each count's label in column 2 and its count
			// in column 3: here one error and one inconsistency.
			assertEquals("Errors", summary.getRow(6).getCell(2).getStringCellValue());
			assertEquals(1.0, summary.getRow(6).getCell(3).getNumericCellValue(), 0);
			assertEquals("Inconsistencies", summary.getRow(7).getCell(2).getStringCellValue());
			assertEquals(1.0, summary.getRow(7).getCell(3).getNumericCellValue(), 0);

			Sheet errors = wb.getSheet("Errors");
			// Detail rows start at row index 2; column 2 holds the exception class on its first
			// line and the message after it.
			assertEquals(1.0, errors.getRow(2).getCell(1).getNumericCellValue(), 0);
			assertEquals("Exception class: com.elbeno.xbrl.om.errors.XBRLValidationExceptionNumericValueHasDecimalsAndPrecision\n "
					+ "The numeric fact Numeric fact t:PartB has both a decimals and a precision attribute.",
					errors.getRow(2).getCell(2).getStringCellValue());
			// A null row 3 shows there is exactly one error row.
			assertNull(errors.getRow(3));

			Sheet inconsistencies = wb.getSheet("Inconsistencies");
			// The message sets the total's value of 90 against the sum 60 + 40 = 100 of its
			// contributors.
			assertEquals("Calculation inconsistency in standard link: the total Total in Duration 2023-01-01 - 2023-12-31\n "
					+ "has the value 90 d(0), but the sum of its contributors is 100 d(0). Contributors: Part A[60 d(0)] + Part B[40 d(0)]",
					inconsistencies.getRow(2).getCell(2).getStringCellValue());
			// As with errors, a null row 3 means a single inconsistency row.
			assertNull(inconsistencies.getRow(3));
			// without assertion results there is no assertions sheet
			assertNull(wb.getSheet("Assertions"));
		}
	}

	@Test
	public void simplifiedReportHasNoDtsSheets() throws Exception {
		DTSContainer dts = DTSContainer.newEmptyContainer();
		dts.load(XBRLValidationReportToExcelTest.class.getResource("/report-excel/error-and-inconsistency.xbrl").toURI());
		XBRLValidationReport rep = dts.validate();
		File fExcel = new File(tmp.getRoot(), "Simplified.xlsx");
		XBRLValidationReportToExcel x = new XBRLValidationReportToExcel(fExcel.toURI());
		// With the flag set to true, the sheets asserted below are the only ones written.
		x.setMode(true);
		x.setAdditionalInformation(new String[] { "Filed by test" });
		x.serialize(rep);
		try (Workbook wb = WorkbookFactory.create(fExcel)) {
			// Names are compared in workbook order, so an extra sheet or a change of order fails
			// the test.
			assertEquals("[Summary, Errors, Inconsistencies]", names(wb));
		}
	}

	/**
	 * Joins the sheet names in index order as "[a, b]", in the form of List.toString, so that a
	 * single string comparison covers all of them.
	 */
	private static String names(Workbook wb) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < wb.getNumberOfSheets(); i++) {
			sb.append(i > 0 ? ", " : "").append(wb.getSheetName(i));
		}
		return sb.append("]").toString();
	}
}
