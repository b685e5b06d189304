package com.elbeno.xbrl.web.servlets;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.junit.Test;

/**
 * The zip uploads of the validation servlet, extracted into the folder of the request's thread.
 */
public class WrapFileItemTest {

	@Test
	public void aLaterZipOnTheSameThreadIsReadWithItsOwnContent() throws Exception {
		String folder = Files.createTempDirectory("uploads").toString();
		assertEquals("first", instanceOf(folder, "first"));
		assertEquals("second", instanceOf(folder, "second"));
	}

	/** Uploads a zip whose instance a.xbrl holds the given text, and reads the instance back. */
	private static String instanceOf(String folder, String text) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			z.putNextEntry(new ZipEntry("a.xbrl"));
			z.write(text.getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		DiskFileItem item = new DiskFileItem("file", "application/zip", false, "a.zip", 1024, null);
		try (OutputStream o = item.getOutputStream()) {
			o.write(bo.toByteArray());
		}
		WrapFileItem w = new WrapFileItem(item);
		w.setBaseFolder(folder);
		try (InputStream in = w.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
