package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The inline XBRL samples read every ./ixbrl-tests/*.html as an instance and report its validation. */
public class InlineSamplesTest {

	@Test
	public void eachInlineReportIsReadAndValidated() throws Exception {
		SampleRun run = new SampleRun();
		for (String n : new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" })
			run.copy("f0/" + n, "ixbrl-tests/" + n);
		run.with("samples", "ixbrl-tests/report.html", "ixbrl-tests/unknown-format.html");
		String out = run.run("API,XBRL21,IXBRL", SampleReadiXbrl2.class);
		assertEquals(out, 0, run.exit);
		String dir = run.file("ixbrl-tests").getAbsolutePath();
		assertTrue(out, out.contains(" processIXbrlFile: " + dir + "/report.html END"));
		assertFalse(out, out.contains("Excepci"));
		// the file whose fact names a format no registry defines stops with the rule's text
		assertTrue(out, out.contains("An error occurred while reading file:" + run.file("ixbrl-tests").toURI().getPath() + "unknown-format.xbrl"));
		assertTrue(out, out.contains("the {format} property MUST match the expanded name"));
		assertFalse(out, out.contains("unknown-format.html END"));
	}
}
