package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * LaunchFRTAConformanceSuiteXHTML (processors-sequence CHTQ, rules found through the manifest) on the small suite in
 * suites/frta (index and test case in no namespace, taxonomies from the chtq fixture): the clean taxonomy expected
 * valid, the one without the label of t:PartB expected invalid, and the clean one wrongly expected invalid.
 */
public class FRTASuiteLauncherTest {

	@Test
	public void reportsTheCleanAndTheBadTaxonomyAndTheUnmetExpectation() throws Exception {
		SampleRun run = new SampleRun().with("suites/frta", "index.xml", "frta-mini.xml");
		for (String n : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }) {
			run.copy("chtq/clean/" + n, "clean/" + n);
			run.copy("chtq/bad/" + n, "bad/" + n);
		}
		String out = run.run("API,XBRL21,TX", LaunchFRTAConformanceSuiteXHTML.class, "-f", "index.xml", "-o", "report.html");
		assertEquals(out, 0, run.exit);
		String html = new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("Minimal FRTA test case"));
		assertTrue(html, html.contains("OK. Expected valid - result is valid"));
		assertTrue(html, html.contains("OK. Expected invalid - result is invalid"));
		assertTrue(html, html.contains("NOT PASS. Expected invalid - result is valid"));
		assertTrue(html, html.contains("rule 2.1.10 - Concept t:PartB MUST have a label with the standard label role."));
	}
}
