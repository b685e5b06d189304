/*
 * Runs taxonomy-reading samples in processes of their own through SampleRun and checks what they
 * print. Each test starts from a fresh temporary working folder holding only the resources it
 * copies, so the tests share no files. The first lists the files of the F0 DTS. The second looks
 * up a label whose remote schema a catalog redirects to a local copy. The third names an entry
 * point that does not exist.
 */
package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Samples that read or explore a taxonomy or DTS and print what they find. */
public class ReadTaxonomySamplesTest {

	@Test
	public void filesOfTheDTSArePrinted() throws Exception {
		SampleRun run = new SampleRun().with("f0", "t.xsd", "lab.xml", "pre.xml", "cal.xml");
		String out = run.run("API,XBRL21", SampleReportFilesInDTS.class, "t.xsd");
		assertEquals(out, 0, run.exit);
		// File.toURI of an existing folder ends with a slash, so appending a file name gives the
		// exact URI the sample prints.
		String dir = run.dir.toURI().toString();
		assertTrue(out, out.contains("Entry point(s):\n * " + dir + "t.xsd\n"));
		// The instance schema is listed by its public URI, beside the local entry point.
		assertTrue(out, out.contains(" * http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd\n"));
		// This is one contiguous string, so the linkbases must be printed in the order lab, pre,
		// cal.
		assertTrue(out, out.contains("Linkbases loaded in the DTS:\n * " + dir + "lab.xml\n * " + dir + "pre.xml\n * " + dir + "cal.xml\n"));
	}

	@Test
	public void xpointerOfTheLabelIsPrintedFromTheCatalogsLocalCopy() throws Exception {
		String d = "svs/cl/fr/ci/2008-10-31/";
		SampleRun run = new SampleRun().with("samples", d + "cl-ci_cor_2008-10-31.xsd", d + "cl-ci_lab_2008-10-31.xml");
		// the remote taxonomy is mapped to the local copy by the catalog of the user folder
		run.catalog("http://www.svs.cl/", run.file("svs"));
		String out = run.run("API,XBRL21", XPointerX.class, "Pasivos");
		assertEquals(out, 0, run.exit);
		// The XPointer keeps the remote URI even though the catalog makes the bytes come from the
		// local copy.
		assertTrue(out, out.contains("El concepto: cl-ci:Pasivos\nEtiqueta encontrada: Pasivos\n"
				+ "XPointer: http://www.svs.cl/cl/fr/ci/2008-10-31/cl-ci_lab_2008-10-31.xml#element(/1/1/4)\n"));
		// Only the requested concept is reported, not other labels of the same file.
		assertTrue(out, !out.contains("Activos"));
	}

	@Test
	public void missingEntryPointIsReportedByName() throws Exception {
		SampleRun run = new SampleRun();
		// No resources are copied, so the file is certainly absent. The exit code is not checked,
		// only the message.
		String out = run.run("API,XBRL21", SampleReportFilesInDTS.class, "nothere.xsd");
		assertTrue(out, out.contains("An error occurred while reading nothere.xsd"));
	}
}
