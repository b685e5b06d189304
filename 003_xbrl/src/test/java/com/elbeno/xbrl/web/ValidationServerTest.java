/*
 * Starts ValidationServer once, on a loopback port, over a copy of src/main/webapp, then drives it
 * over HTTP the way a browser submits the index form. post() builds a multipart body by hand.
 * zipOf() packs the F0 taxonomy from /f0, an optional instance and an optional filler entry. Each
 * test reads the returned page and looks for the report text it expects: OK, inconsistency, error,
 * or the refusal of a request that is not multipart. Working on a copy keeps the server's temp/
 * folder out of the source tree.
 */
package com.elbeno.xbrl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rs.lic.TestLicence;

/**
 * The validation web application (web.xml, index.html, DefaultValidateXBRL) served by ValidationServer on loopback:
 * uploads through the index page's form (multipart POST of the field "file").
 */
public class ValidationServerTest {

	private static ValidationServer server;
	private static File webRoot;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		TestLicence.grant("API", "XBRL21");
		webRoot = Files.createTempDirectory("webapp").toFile();
		// The relative path resolves against the working directory, so the tests must run from the
		// module root.
		Path src = new File("src/main/webapp").toPath();
		try (Stream<Path> s = Files.walk(src)) {
			// The cast lets a for-each loop run over the Stream; Files.walk visits each directory
			// before its contents, so folders exist before files are copied into them.
			for (Path p : (Iterable<Path>) s::iterator) {
				Path t = webRoot.toPath().resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(t);
				} else {
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// Port 0 asks for a free port; getPort() then supplies the one used in base.
		server = new ValidationServer(0, webRoot);
		server.start();
		base = "http://127.0.0.1:" + server.getPort() + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		// server stays null if start() failed before creating it.
		if (server != null) {
			server.stop();
		}
		TestLicence.revoke();
	}

	@Test
	public void indexPageHasTheUploadForm() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base).openConnection();
		assertEquals(200, c.getResponseCode());
		String page = read(c.getInputStream());
		assertTrue(page, page.contains("action=\"validate\"") && page.contains("multipart/form-data") && page.contains("name=\"file\""));
	}

	@Test
	public void validInstanceInAZipIsReportedOk() throws Exception {
		HttpURLConnection c = post("ok.zip", "application/zip", zipOf("ok.xbrl"));
		assertEquals(200, c.getResponseCode());
		String page = read(c.getInputStream());
		assertTrue(page, page.contains("<h2>XBRL Validation Report</h2>"));
		assertTrue(page, page.contains("Validation is OK"));
	}

	@Test
	public void inconsistentInstanceIsReportedWithItsInconsistency() throws Exception {
		HttpURLConnection c = post("bad.zip", "application/zip", zipOf("bad.xbrl"));
		assertEquals(200, c.getResponseCode());
		String page = read(c.getInputStream());
		assertTrue(page, page.contains("Validation contains XBRL inconsistencies:"));
		assertTrue(page, page.contains("Inconsistency: "));
		assertTrue(page, page.contains("90"));
		assertFalse(page, page.contains("Validation is OK"));
	}

	@Test
	public void instanceBreakingItsSchemaIsReportedWithItsError() throws Exception {
		// a fact whose contextRef names no context
		HttpURLConnection c = post("nocontext.zip", "application/zip", zipOf("nocontext.xbrl"));
		assertEquals(200, c.getResponseCode());
		String page = read(c.getInputStream());
		assertTrue(page, page.contains("Validation contains XBRL errors:"));
		assertTrue(page, page.contains("There is no ID/IDREF binding for IDREF"));
	}

	@Test
	public void postWithNoFileChosenGetsTheReadError() throws Exception {
		// what a browser sends when the form is submitted without choosing a file
		HttpURLConnection c = post("", "application/octet-stream", new byte[0]);
		assertEquals(200, c.getResponseCode());
		String page = read(c.getInputStream());
		assertTrue(page, page.contains("Validation contains XBRL errors:"));
		assertTrue(page, page.contains("Premature end of file."));
	}

	@Test
	public void uploadTooLargeForMemoryLeavesNoFileInTheIncomingFolder() throws Exception {
		// over the 1024000 bytes kept in memory, the upload is stored in temp/ while it is validated
		byte[] filler = new byte[1100000];
		// The fixed seed gives the same bytes on every run. Random bytes hardly compress, so the
		// zip stays above the 1024000-byte limit.
		new Random(1).nextBytes(filler);
		HttpURLConnection c = post("big.zip", "application/zip", zipOf("ok.xbrl", filler));
		assertEquals(200, c.getResponseCode());
		String page = read(c.getInputStream());
		assertTrue(page, page.contains("Validation is OK"));
		// Only files count; the temp folder itself must exist, or list() returns null and
		// left.length throws.
		String[] left = new File(webRoot, "temp").list((d, n) -> new File(d, n).isFile());
		assertEquals(Arrays.toString(left), 0, left.length);
	}

	@Test
	public void zipWithoutAnInstanceGetsTheReadError() throws Exception {
		// With null, the zip holds the four taxonomy files and no instance.
		HttpURLConnection c = post("taxonomy.zip", "application/zip", zipOf(null));
		assertEquals(200, c.getResponseCode());
		String page = read(c.getInputStream());
		assertTrue(page, page.contains("Validation contains XBRL errors:"));
		assertTrue(page, page.contains("An error occurred while reading taxonomy.zip"));
	}

	@Test
	public void postThatIsNotMultipartIsRefused() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "validate").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream o = c.getOutputStream()) {
			o.write("file=x".getBytes(StandardCharsets.US_ASCII));
		}
		// A refused request answers 500, so its page is read from getErrorStream, not
		// getInputStream.
		assertEquals(500, c.getResponseCode());
		String page = read(c.getErrorStream());
		assertTrue(page, page.contains("Input is not multipart"));
	}

	/** A zip holding the F0 taxonomy and one instance of it (none when it is null). */
	private static byte[] zipOf(String instance) throws IOException {
		return zipOf(instance, null);
	}

	/** The same, with a file filler.bin of the given content when it is not null. */
	private static byte[] zipOf(String instance, byte[] filler) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			// The filler entry goes first, ahead of the taxonomy and the instance.
			if (filler != null) {
				z.putNextEntry(new ZipEntry("filler.bin"));
				z.write(filler);
				z.closeEntry();
			}
			for (String n : instance == null ? new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml" }
					: new String[] { "t.xsd", "lab.xml", "pre.xml", "cal.xml", instance }) {
				z.putNextEntry(new ZipEntry(n));
				try (InputStream in = ValidationServerTest.class.getResourceAsStream("/f0/" + n)) {
					// A missing /f0 resource leaves in null, and transferTo then throws
					// NullPointerException.
					in.transferTo(z);
				}
				z.closeEntry();
			}
		}
		return bo.toByteArray();
	}

	private static HttpURLConnection post(String fileName, String type, byte[] content) throws IOException {
		String boundary = "----b" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL(base + "validate").openConnection();
		// Redirects are not followed, so a redirect would show up as its own status code instead
		// of the page it points to.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream o = c.getOutputStream()) {
			// The part header and its blank line use CRLF, as multipart/form-data requires; the
			// field name "file" matches the index form.
			o.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			o.write(content);
			// The boundary followed by "--" closes the body. The request is sent once
			// getResponseCode is called.
			o.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		}
		return c;
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream i = in) {
			return new String(i.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
