package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * LaunchFormulaConformanceSuiteXHTML on the small suite in suites/formula (index rooted in documentation, test case
 * in the 2008 conformance namespace, data from the formula fixture): the value assertion va_limit satisfied on the
 * consistent instance, not satisfied on the inconsistent one, and a variation whose counts the processor does not
 * meet. That last variation has no readMeFirst file, and the run gives an exclusion pattern.
 */
public class FormulaSuiteLauncherTest {

	@Test
	public void reportsTheAssertionCountsAndTheUnmetOnes() throws Exception {
		SampleRun run = new SampleRun().with("suites/formula", "index.xml").copy("suites/formula/0001-mini-testcase.xml",
				"formula/0001-mini-testcase.xml");
		for (String n : new String[] { "param.xsd", "param.xml", "param.xbrl" }) {
			run.copy("formula/" + n, "formula/" + n);
		}
		for (String n : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }) {
			run.copy("f0/" + n, "f0/" + n);
		}
		String out = run.run("API,XBRL21,XDT,FP", LaunchFormulaConformanceSuiteXHTML.class, "-f", "index.xml", "-x", ".*nothing.*", "-o",
				"report.html");
		assertEquals(out, 0, run.exit);
		String html = new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("Minimal formula test case"));
		assertTrue(html, html.contains("Assertion OK. Expected va_limit Count satisfied=1 Count not satisfied=0 - result is va_limit Count satisfied=1 Count not satisfied=0"));
		assertTrue(html, html.contains("Assertion OK. Expected va_limit Count satisfied=0 Count not satisfied=1 - result is va_limit Count satisfied=0 Count not satisfied=1"));
		assertTrue(html, html.contains("Assertion NOT PASS. Expected va_limit Count satisfied=1 Count not satisfied=0 - result is va_limit Count satisfied=0 Count not satisfied=1"));
		assertTrue(html, html.matches("(?s).*Passed:</td>\\s*<td>2</td>.*"));
	}
}
