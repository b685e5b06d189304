/*
 * Runs TransformProcessor with a transformation file over the same ok.xbrl instance and writes
 * HTML into a temporary folder. The first test checks the title and the facts table. The second
 * uses a template declared as ISO-8859-1 and checks that accented text comes through. The licence
 * is granted before the class runs and revoked after it.
 */
package com.elbeno.xbrl.transform;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.rs.lic.TestLicence;

/**
 * An instance of the F0 taxonomy transformed into an HTML report through a transformation file and the HTML report
 * handler's templates.
 */
public class TransformProcessorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licence() {
		TestLicence.grant("API", "XBRL21", "MAP");
	}

	@AfterClass
	public static void revoke() {
		TestLicence.revoke();
	}

	@Test
	public void instanceTransformsIntoHtmlTableOfFacts() throws Exception {
		TransformProcessor tp = new TransformProcessor(TransformProcessorTest.class.getResource("/transform/transform.xml").toURI());
		File out = new File(tmp.getRoot(), "report.html");
		tp.transform(new StreamSource(new File(TransformProcessorTest.class.getResource("/transform/ok.xbrl").toURI())), new StreamResult(out));
		// Whitespace between tags is removed so that the expected table can be matched regardless
		// of indentation; text inside elements is left as it is.
		String html = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
		assertTrue(html, html.contains("<title>Facts of the report</title>"));
		// one row per node of the presentation tree, the facts in the date-step columns
		assertTrue(html, html.contains("<table id=\"facts\"><tr><th>Concept</th><th>Value</th></tr>"
				+ "<tr><td>Total</td><td>100.00</td><td></td></tr>"
				+ "<tr><td>Part A</td><td>60.00</td><td></td></tr>"
				+ "<tr><td>Part B</td><td>40.00</td><td></td></tr></table>"));
	}

	@Test
	public void templateReadsInTheEncodingItDeclares() throws Exception {
		// the template declares ISO-8859-1, whatever the platform's default charset
		TransformProcessor tp = new TransformProcessor(TransformProcessorTest.class.getResource("/transform/transform-latin1.xml").toURI());
		File out = new File(tmp.getRoot(), "report.html");
		tp.transform(new StreamSource(new File(TransformProcessorTest.class.getResource("/transform/ok.xbrl").toURI())), new StreamResult(out));
		// The output is decoded as UTF-8. The accented title therefore matches only if the output
		// was written in UTF-8, even though the template was read as ISO-8859-1.
		String html = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<title>R\u00e9sum\u00e9 des faits</title>"));
		assertTrue(html, html.contains("<p>Ann\u00e9e 2023</p>"));
	}
}
