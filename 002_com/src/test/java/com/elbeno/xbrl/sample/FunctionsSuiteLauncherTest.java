package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * LaunchFunctionsConformanceSuiteXHTML on the small chain in suites/fn (registry, function, test case) over the F0
 * instance: xfi:period of a fact meets its test, xfi:period of the root raises the expected err:XPTY0004, and a test
 * the result does not meet is marked failed.
 */
public class FunctionsSuiteLauncherTest {

	@Test
	public void reportsTheTestedCallTheExpectedErrorAndTheUnmetTest() throws Exception {
		SampleRun run = new SampleRun().with("suites/fn", "registry/registry.xml", "function/xfi-period.xml", "tests/xfi-period-test.xml");
		for (String n : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml", "ok.xbrl" }) {
			run.copy("f0/" + n, "tests/" + n);
		}
		String out = run.run("API,XBRL21,XDT,FP", LaunchFunctionsConformanceSuiteXHTML.class, "-f", "registry/registry.xml", "-o", "report.html");
		assertEquals(out, 0, run.exit);
		String html = new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("xfi:period tests"));
		assertTrue(html, html.contains("OK. Expected valid - result is valid."));
		assertTrue(html, html.contains("OK. Expected err:XPTY0004 - result is valid.  Exception class: net.sf.saxon.s9api.SaxonApiException"));
		assertTrue(html, html.contains("NOT PASS. Expected valid - result is Test failed."));
		assertTrue(html, html.matches("(?s).*Passed:</td>\\s*<td>2</td>.*"));
	}
}
