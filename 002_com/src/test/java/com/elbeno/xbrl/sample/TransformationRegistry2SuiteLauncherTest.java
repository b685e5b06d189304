package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * LaunchIXBRLTRv2ConformanceSuiteXHTML on the small test case suites/trv2/testcase.xml, schema-validated against
 * transforms-conformance.xsd: ixt:datedoteu of a real date gives its output, of month 13 fails as expected, and an
 * output the transformation does not give is marked failed.
 */
public class TransformationRegistry2SuiteLauncherTest {

	@Test
	public void reportsTheValidTheInvalidAndTheUnmetVariation() throws Exception {
		SampleRun run = new SampleRun().with("suites/trv2", "testcase.xml", "transforms-conformance.xsd");
		String out = run.run("API", LaunchIXBRLTRv2ConformanceSuiteXHTML.class, "-f", "testcase.xml", "-o", "report.html");
		assertEquals(out, 0, run.exit);
		String html = new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("ixt:datedoteu"));
		assertTrue(html, html.contains("OK. Expected valid - result is valid"));
		assertTrue(html, html.contains("OK. Expected invalid - result is invalid"));
		assertTrue(html, html.contains("NOT PASS. Expected valid - result is invalid"));
		assertTrue(html, html.matches("(?s).*Passed:</td>\\s*<td>2</td>.*"));
	}
}
