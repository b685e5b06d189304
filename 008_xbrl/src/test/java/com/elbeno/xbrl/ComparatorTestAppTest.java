/*
 * Runs ComparatorTestApp.main on the v1 and v2 schemas with System.out captured in a UTF-8 buffer,
 * and checks the two event lines it prints. The path helper resolves a resource under /versioning
 * to a file path, and WindowsTest also uses it.
 */
package com.elbeno.xbrl;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rs.lic.TestLicence;

/**
 * ComparatorTestApp on two versions of a small taxonomy: v2 adds the concept PartC and revises the label of PartA.
 */
public class ComparatorTestAppTest {

	@BeforeClass
	public static void licence() {
		TestLicence.grant("API", "XBRL21");
	}

	static String path(String name) throws Exception {
		return new File(ComparatorTestAppTest.class.getResource("/versioning/" + name).toURI()).getPath();
	}

	@Test
	public void printsTheRevisedLabelAndTheAddedConcept() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on, and the finally block restores System.out even if main throws, so later
		// output is not lost in the buffer.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ComparatorTestApp.main(new String[] { path("v1/t.xsd"), path("v2/t.xsd") });
		} finally {
			System.setOut(out);
		}
		// Carriage returns are removed so the expected text matches where the line separator is
		// \r\n.
		assertEquals("Item: t:PartA with Item: t:PartA\nItem: t:PartC is new in DTS2\n",
				new String(buf.toByteArray(), StandardCharsets.UTF_8).replace("\r", ""));
	}
}
