/*
 * Runs two validation samples in their own processes, neither with arguments, and checks what each
 * reports. The first writes its findings into ValidationReport.xlsx, whose cells are read back as
 * text. The second validates a streamed instance whose schema is reached through a catalog, and
 * its findings are checked in the printed output.
 */
package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Samples that validate an instance and report what they find. */
public class ValidationSamplesTest {

	@Test
	public void excelReportListsTheCalculationInconsistency() throws Exception {
		SampleRun run = new SampleRun().with("f0", "t.xsd", "lab.xml", "pre.xml", "cal.xml")
				.copy("f0/bad.xbrl", "ReportWithCalculationInconsistency.xbrl");
		String out = run.run("API,XBRL21", SampleGenerateExcelValidationReport.class);
		assertEquals(out, 0, run.exit);
		String report = DemoSamplesTest.cells(run.file("ValidationReport.xlsx"));
		assertTrue(report, report.contains("Calculation inconsistency in standard link: the total Total in Duration 2023-01-01 - 2023-12-31"));
		// The total reports 90 while its contributors add up to 100, so the difference is 10.
		assertTrue(report, report.contains("has the value 90 d(0), but the sum of its contributors is 100 d(0)."));
	}

	@Test
	public void streamedInstanceIsValidatedByBothProcessorsOfItsBlankSeparatedSequence() throws Exception {
		// the stream's system id puts the schema under http://taxonomies.example/, which the catalog maps here
		SampleRun run = new SampleRun().with("samples/stream", "GPB_NewDate.xbrl", "taxonomies/d.xsd", "taxonomies/def.xml");
		// The catalog goes into .xbrlhome, the folder SampleRun passes as xbrl.rs.home.
		run.catalog("http://taxonomies.example/", run.file("taxonomies"));
		// XDT must be granted, or no dimensional validation would run.
		String out = run.run("API,XBRL21,XDT", StreamSourceXBRL.class);
		assertEquals(out, 0, run.exit);
		assertTrue(out, out.contains(" Instance Validation Exceptions:\ncom.elbeno.xbrl.om.xdt.errors.XDTValidationExceptionPrimaryItemDimensionallyInvalidError: "
				+ "The fact {http://example.com/d}Sales at /xbrli:xbrl/d:Sales in the context c1 is not dimensionally valid"));
		// The reason names the member East as not usable in its domain.
		assertTrue(out, out.contains("the value {http://example.com/d}East is not a usable member of its domain"));
	}
}
