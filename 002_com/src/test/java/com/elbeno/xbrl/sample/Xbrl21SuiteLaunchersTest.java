package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The XBRL 2.1 conformance launchers on the small suite in suites/xbrl21 (index and test case in no namespace, the
 * F0 files as data): a consistent instance expected valid, an inconsistent one expected invalid, and a consistent one
 * wrongly expected invalid, which the report must mark failed.
 */
public class Xbrl21SuiteLaunchersTest {

	private static SampleRun suite() throws IOException {
		SampleRun run = new SampleRun().with("suites/xbrl21", "index.xml", "100/100-mini.xml");
		for (String n : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml", "ok.xbrl", "bad.xbrl" }) {
			run.copy("f0/" + n, "100/" + n);
		}
		return run;
	}

	@Test
	public void consoleLauncherCountsTwoPassesAndOneFailure() throws Exception {
		SampleRun run = suite();
		String out = run.run("API,XBRL21", LaunchConformanceSuite.class, "-f", "index.xml");
		assertEquals(out, 0, run.exit);
		assertTrue(out, out.contains(" Count of errors: 1"));
		assertTrue(out, out.contains(" Count of OK: 2"));
		assertTrue(out, out.contains(" Count of skipped: 0"));
	}

	@Test
	public void testTuplesLauncherSkipsByPatternAndCounts() throws Exception {
		SampleRun run = suite();
		String out = run.run("API,XBRL21", LaunchConformanceSuiteTestTuples.class, "-f", "index.xml", "-x", ".*/bad\\.xbrl");
		assertEquals(out, 0, run.exit);
		assertTrue(out, out.contains(" Count of errors: 1"));
		assertTrue(out, out.contains(" Count of OK: 1"));
		assertTrue(out, out.contains(" Count of skipped: 1"));
	}

	@Test
	public void xhtmlLauncherReportsEachVariationAndTheTotals() throws Exception {
		SampleRun run = suite();
		// -t before another option: the list must not swallow the option after it
		String out = run.run("API,XBRL21", LaunchConformanceSuiteXHTML.class, "-f", "index.xml", "-t", "1,2,3", "-o", "report.html");
		assertEquals(out, 0, run.exit);
		String html = new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("Minimal 2.1 test case"));
		assertTrue(html, html.contains("OK. Expected valid - result is valid"));
		assertTrue(html, html.contains("OK. Expected invalid - result is invalid"));
		assertTrue(html, html.contains("NOT PASS. Expected invalid - result is valid"));
	}
}
