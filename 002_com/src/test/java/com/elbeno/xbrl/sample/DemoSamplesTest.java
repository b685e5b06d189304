/*
 * Runs the validation demo and the library demo as programs through SampleRun, and reads the
 * validation demo's Validation.xlsx back as text with Apache POI. The validation demo must flag
 * the long-duration context, stay silent on an instance that keeps its rule, and name a missing
 * input without writing the workbook. The library demo must print no exception. Its instances are
 * also validated directly with the core, dimensions and formula processors to check how the
 * va_same assertion is counted.
 */
package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.rs.lic.TestLicence;

/** The two demos, whose plug-ins are found by name through 002's processors manifest. */
public class DemoSamplesTest {

	/**
	 * Message the demo processor must write for the context named long.
	 */
	private static final String DEMO_ERROR = "At context long the period is longer than 1 year.";

	@BeforeClass
	public static void licensed() {
		// Grants all four features once. Each run then passes only the features it uses.
		TestLicence.grant("API", "XBRL21", "XDT", "FP");
	}

	static String cells(File xlsx) throws Exception {
		// Turns every cell of every sheet, row by row, into one newline-separated string with
		// Cell.toString, so report checks are plain substring tests. try-with-resources closes the
		// workbook, then the stream.
		StringBuilder sb = new StringBuilder();
		try (FileInputStream in = new FileInputStream(xlsx); Workbook wb = new XSSFWorkbook(in)) {
			for (Sheet s : wb)
				for (Row r : s)
					for (Cell c : r)
						sb.append(c.toString()).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void demoProcessorReportsADurationLongerThanAYear() throws Exception {
		SampleRun run = new SampleRun().with("samples", "testcases_custom_validation/demo.xsd", "testcases_custom_validation/test.xbrl");
		String out = run.run("API,XBRL21", com.rs.xbrl.demo.validation.rundemo.Main.class);
		assertEquals(out, 0, run.exit);
		String report = cells(run.file("Validation.xlsx"));
		assertTrue(report, report.contains("This is a demo processor"));
		assertTrue(report, report.contains(DEMO_ERROR));
		// No message may name the context year, so only the long context is flagged.
		assertFalse(report, report.contains("At context year"));
	}

	@Test
	public void demoProcessorIsSilentOnAnInstanceThatKeepsItsRule() throws Exception {
		// keeps.xbrl is copied in under the name test.xbrl, which is the name the demo reads.
		SampleRun run = new SampleRun().with("samples", "testcases_custom_validation/demo.xsd")
				.copy("samples/testcases_custom_validation/keeps.xbrl", "testcases_custom_validation/test.xbrl");
		String out = run.run("API,XBRL21", com.rs.xbrl.demo.validation.rundemo.Main.class);
		assertEquals(out, 0, run.exit);
		String report = cells(run.file("Validation.xlsx"));
		assertTrue(report, report.contains("This is a demo processor"));
		assertFalse(report, report.contains("longer than 1 year"));
	}

	@Test
	public void missingDemoInputIsReportedByName() throws Exception {
		// With no files supplied, the demo must fail on test.xbrl and leave no workbook behind.
		SampleRun run = new SampleRun();
		String out = run.run("API,XBRL21", com.rs.xbrl.demo.validation.rundemo.Main.class);
		assertTrue(out, out.contains("An error occurred while reading test.xbrl"));
		assertFalse(run.file("Validation.xlsx").exists());
	}

	@Test
	public void libraryDemoRunsItsFormulaWithoutErrors() throws Exception {
		SampleRun run = new SampleRun().with("samples", "testcases_custom_library/lib.xsd", "testcases_custom_library/lib-formula.xml",
				"testcases_custom_library/test.xbrl");
		// This demo runs with XDT and FP as well as the core features.
		String out = run.run("API,XBRL21,XDT,FP", com.rs.xbrl.demo.library.rundemo.Main.class);
		assertEquals(out, 0, run.exit);
		assertFalse(out, out.contains("Exception"));
	}

	private static XBRLValidationReport validateLibraryDemo(String instance) throws Exception {
		// Loads the instance straight from classpath resources, without SampleRun, and runs the
		// core, dimension and formula processors in that order.
		Properties props = new Properties();
		props.setProperty(DTSContainer.PROP_PROCESSORS_SEQUENCE, "XBRL21Core,XBRLDimensions,XBRLFormula");
		DTSContainer dts = DTSContainer.newEmptyContainer(props);
		dts.load(DemoSamplesTest.class.getResource("/samples/testcases_custom_library/" + instance).toURI());
		return dts.validate();
	}

	@Test
	public void equalContextsTellsSEqualContextsFromOthers() throws Exception {
		// Neither instance raises an exception. va_same is satisfied once for test.xbrl and not
		// satisfied once for other-period.xbrl.
		XBRLValidationReport same = validateLibraryDemo("test.xbrl");
		assertEquals(0, same.getExceptionsCount());
		assertEquals(1, same.getCountAssertionsSatisfied("va_same"));
		XBRLValidationReport other = validateLibraryDemo("other-period.xbrl");
		assertEquals(0, other.getExceptionsCount());
		assertEquals(1, other.getCountAssertionsNotSatisfied("va_same"));
	}
}
