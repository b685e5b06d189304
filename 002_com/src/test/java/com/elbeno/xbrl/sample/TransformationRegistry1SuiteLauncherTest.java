package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * LaunchIXBRLTRv1ConformanceSuiteXHTML on the folder suites/trv1 (one test-*.xml file per variation): ixt:datedoteu
 * on a real date meets its test; on month 13 the transformation fails, which the report marks failed with the error.
 */
public class TransformationRegistry1SuiteLauncherTest {

	@Test
	public void reportsTheTransformedDateAndTheFailedOne() throws Exception {
		SampleRun run = new SampleRun().with("suites/trv1", "test-datedoteu.xml", "test-datedoteu-month13.xml");
		String out = run.run("API", LaunchIXBRLTRv1ConformanceSuiteXHTML.class, "-f", run.dir.getPath(), "-o", "report.html");
		assertEquals(out, 0, run.exit);
		String html = new String(Files.readAllBytes(run.file("report.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("ixt:datedoteu. dd.mm.yyyy."));
		assertTrue(html, html.contains("OK. Expected valid - result is valid"));
		assertTrue(html, html.contains("NOT PASS. Expected valid - result is invalid"));
		assertTrue(html, html.contains("Evaluating expression: 'ixt:datedoteu('31.13.2010')' result is error '"));
		assertTrue(html, html.matches("(?s).*Passed:</td>\\s*<td>1</td>.*"));
	}
}
