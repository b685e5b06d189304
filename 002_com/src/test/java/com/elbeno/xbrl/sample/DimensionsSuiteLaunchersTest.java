package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The dimensions conformance launchers (LaunchDimensionsConformanceSuite, XDTValidation) on the small suite in
 * suites/dim (test case in the 2005 conformance namespace, data from the xdt fixture): a valid instance, an instance
 * with the expected error, and one whose error is another than the expected one.
 */
public class DimensionsSuiteLaunchersTest {

	private static SampleRun suite() throws IOException {
		SampleRun run = new SampleRun().with("suites/dim", "index.xml", "001/001-mini.xml");
		for (String n : new String[] { "d.xsd", "def.xml", "ok.xbrl", "outside.xbrl", "default.xbrl" }) {
			run.copy("xdt/" + n, "001/" + n);
		}
		return run;
	}

	private static void assertReport(SampleRun run, String out) throws IOException {
		assertEquals(out, 0, run.exit);
		String html = new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("Minimal dimensions test case"));
		assertTrue(html, html.contains("OK. Expected valid - result is valid"));
		assertTrue(html, html.contains("OK. Expected invalid - result is invalid - right error detected"));
		assertTrue(html, html.contains("NOT PASS. Expected invalid - result is invalid - wrong error detected."));
	}

	@Test
	public void dimensionsLauncherReportsTheRightAndTheWrongError() throws Exception {
		SampleRun run = suite();
		// -t before another option: the list ends at the next option
		String out = run.run("API,XBRL21,XDT", LaunchDimensionsConformanceSuite.class, "-f", "index.xml", "-t", "1,2,3", "-o", "report.html");
		assertReport(run, out);
	}

	@Test
	public void xdtValidationReportsTheRightAndTheWrongError() throws Exception {
		SampleRun run = suite();
		String out = run.run("API,XBRL21,XDT", XDTValidation.class, "-f", "index.xml", "-o", "report.html");
		assertReport(run, out);
	}

	/** The suite in index-warning.xml: a variation that expects only a warning while the instance raises an error. */
	private static void assertErrorWhereAWarningIsExpected(Class<?> launcher) throws Exception {
		SampleRun run = new SampleRun().with("suites/dim", "index-warning.xml", "001/001-warning.xml");
		run.copy("xdt/d.xsd", "001/d.xsd").copy("xdt/def.xml", "001/def.xml").copy("xdt/outside.xbrl", "001/outside.xbrl");
		String out = run.run("API,XBRL21,XDT", launcher, "-f", "index-warning.xml", "-o", "report.html");
		assertEquals(out, 0, run.exit);
		String html = new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("NOT PASS. Expected invalid - result is invalid - wrong error detected."));
	}

	@Test
	public void dimensionsLauncherReportsAnErrorWhereAWarningIsExpected() throws Exception {
		assertErrorWhereAWarningIsExpected(LaunchDimensionsConformanceSuite.class);
	}

	@Test
	public void xdtValidationReportsAnErrorWhereAWarningIsExpected() throws Exception {
		assertErrorWhereAWarningIsExpected(XDTValidation.class);
	}
}
