package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The extensible enumerations launchers (1.0 and 2.0) on the small suites in suites/xenum and suites/xenum2: test
 * cases in the 2005 conformance namespace, schema-validated against conformance.xsd so that t:error is a typed QName;
 * data from the xenum and xenum2 fixtures. A value inside the domain, a value outside it with the expected error, and
 * a value inside it wrongly expected invalid. The enumerations processor joins the sequence through -p, written with
 * blanks since -p splits its pairs on commas; -t comes before -p, which it must not swallow.
 */
public class ExtensibleEnumerationsSuiteLaunchersTest {

	private static final String PS = "http://www.reportingstandard.com/properties/processors-sequence=XBRL21Core XBRLDimensions ";

	private static String run(String suite, String processor, Class<?> launcher) throws Exception {
		SampleRun run = new SampleRun().with("suites/" + suite, "index.xml", "conformance.xsd", "0001/0001-mini.xml");
		for (String n : new String[] { "def.xml", "e.xsd", "ok.xbrl", "outside.xbrl" }) {
			run.copy(suite + "/" + n, "0001/" + n);
		}
		String out = run.run("API,XBRL21,XDT", launcher, "-f", "index.xml", "-t", "1,2,3", "-p", PS + processor, "-o", "report.html");
		assertEquals(out, 0, run.exit);
		return report(run);
	}

	private static String report(SampleRun run) throws IOException {
		return new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
	}

	private static void assertOnePassOneErrorOneFailure(String html) {
		assertTrue(html, html.contains("OK. Expected valid - result is valid"));
		assertTrue(html, html.contains("OK. Expected invalid - result is invalid"));
		assertTrue(html, html.contains("NOT PASS. Expected invalid - result is valid"));
		assertTrue(html, html.matches("(?s).*Passed:</td>\\s*<td>2</td>.*"));
	}

	@Test
	public void enumerationsLauncherReportsTheValueOutsideTheDomain() throws Exception {
		String html = run("xenum", "ExtensibleEnumerations", LaunchExtensibleEnumerationsConformanceSuite.class);
		assertTrue(html, html.contains("Minimal extensible enumerations test case"));
		assertOnePassOneErrorOneFailure(html);
	}

	@Test
	public void enumerations2LauncherReportsTheValueOutsideTheDomain() throws Exception {
		String html = run("xenum2", "ExtensibleEnumerations2", LaunchExtensibleEnumerations2ConformanceSuite.class);
		assertTrue(html, html.contains("Minimal extensible enumerations 2.0 test case"));
		assertOnePassOneErrorOneFailure(html);
	}
}
