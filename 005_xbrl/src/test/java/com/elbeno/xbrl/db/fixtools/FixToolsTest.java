/*
 * Tests the command-line fix tools on the data directory that StoredF0.store() returns, whose
 * documents the database holds. CheckFileList compares stored documents with the files, and
 * ExtractDBFile writes a stored document to disk. UpdateFileContent replaces a stored document,
 * while UpdateDatabaseFiles and UpdateURIs run over all stored data. StoredF0.output runs a tool
 * and returns its printed text, with rc[0] then holding the code each assertion checks;
 * StoredF0.exitCode returns only the code. Stored bytes are read back through a Hibernate session
 * and compared with the files.
 */
package com.elbeno.xbrl.db.fixtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.pojo.XBRLDocument;
import com.elbeno.xbrl.store.cmd.StoredF0;

public class FixToolsTest {
	private static File data;

	@BeforeClass
	public static void store() throws Exception {
		data = StoredF0.store();
	}

	/**
	 * Reads the content of the stored XBRLDocument row whose URI matches, in a session of its own
	 * that is always closed.
	 */
	private static byte[] stored(String uri) {
		Session s = StoredF0.openSession();
		try {
			return ((XBRLDocument) s.createQuery("from XBRLDocument where URI = :u").setParameter("u", uri).uniqueResult()).getContent();
		} finally {
			s.close();
		}
	}

	@Test
	public void extractCheckAndReplaceAStoredDocument() throws Exception {
		String uri = new File(data, "lab.xml").toURI().toString();
		byte[] onDisk = Files.readAllBytes(new File(data, "lab.xml").toPath());
		int[] rc = new int[1];
		// The database holds the document as the store serialized it: CheckFileList puts the file's bytes in.
		String text = StoredF0.output(() -> CheckFileList.main(new String[] { uri, "file:/nowhere/x.xsd" }), rc);
		// The list includes a file the database lacks; the code stays Integer.MIN_VALUE, while the
		// other tools here end with 0.
		assertEquals(Integer.MIN_VALUE, rc[0]);
		assertTrue(text, text.startsWith("Verifying: " + uri + "\n"));
		assertTrue(text, text.endsWith("Verifying: file:/nowhere/x.xsd\nNot in database!\n"));
		assertArrayEquals(onDisk, stored(uri));
		text = StoredF0.output(() -> CheckFileList.main(new String[] { uri }), rc);
		assertEquals("Verifying: " + uri + "\nEqual!\n", text);

		// A fresh temporary directory keeps the extracted copy apart from the data directory.
		File out = new File(Files.createTempDirectory("extract").toFile(), "lab.xml");
		text = StoredF0.output(() -> ExtractDBFile.main(new String[] { "-o", out.getPath(), "-d", uri }), rc);
		assertEquals(0, rc[0]);
		assertTrue(text, text.contains("File content extracted from the database for document file: " + out.getPath()));
		assertArrayEquals(onDisk, Files.readAllBytes(out.toPath()));

		// Inserts a comment before the closing linkbase tag, so the content differs while staying
		// XML. The next assertion shows that UpdateFileContent stored exactly these bytes.
		byte[] changed = new String(onDisk, StandardCharsets.UTF_8).replace("</link:linkbase>", "<!-- changed --></link:linkbase>").getBytes(StandardCharsets.UTF_8);
		Files.write(out.toPath(), changed);
		assertEquals(0, StoredF0.exitCode(() -> UpdateFileContent.main(new String[] { "-f", out.getPath(), "-d", uri })));
		assertArrayEquals(changed, stored(uri));
	}

	@Test
	public void extractWithoutTheDatabaseNameGivesTheUsage() {
		int[] rc = new int[1];
		String text = StoredF0.output(() -> ExtractDBFile.main(new String[] { "-o", "x.xml" }), rc);
		// Without -d the tool prints its usage and ends with code 1.
		assertEquals(1, rc[0]);
		assertTrue(text, text.contains("Usage: ExtractDBFile -o {fileNameToBeCreated} -d {databaseFileName}"));
	}

	@Test
	public void updateDatabaseFilesAndUpdateURIsRunOnTheStoredData() throws Exception {
		String uri = new File(data, "t.xsd").toURI().toString();
		int[] rc = new int[1];
		String text = StoredF0.output(() -> UpdateDatabaseFiles.main(new String[0]), rc);
		assertEquals(text, 0, rc[0]);
		// Documents stored under http URLs cannot be read again here (offline); file: documents are reformatted.
		assertTrue(text, text.contains("IOException for document http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd"));
		// The file: document t.xsd was read again and stored anew, and its PartB element is still
		// in the stored content.
		assertTrue(new String(stored(uri), StandardCharsets.UTF_8).contains("name=\"PartB\""));
		assertEquals(0, StoredF0.exitCode(() -> UpdateURIs.main(new String[0])));
	}
}
