package com.elbeno.xbrl.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.store.cmd.StoredF0;

public class DatabaseUriResolverTest {
	private static File data;

	@BeforeClass
	public static void store() throws Exception {
		data = StoredF0.store();
	}

	@Test
	public void storedDTSLoadsBackFromTheDatabaseAndValidates() throws Exception {
		URI entry = new File(data, "ok.xbrl").toURI();
		File away = new File(data.getPath() + ".away");
		assertTrue(data.renameTo(away));
		Session session = StoredF0.openSession();
		try {
			assertFalse(new File(data, "ok.xbrl").exists());
			DTSContainer dts = DTSContainer.newEmptyContainer();
			dts.installDTSURIResolver(new DatabaseUriResolver(dts.getDTSURIResolver(), session));
			XBRLDocument doc = dts.load(entry);
			assertEquals(entry, doc.getDocumentURI());
			assertTrue(dts.getConcept(new javax.xml.namespace.QName("http://example.com/t", "PartB")) != null);
			XBRLValidationReport report = dts.validate();
			assertEquals(0, report.getExceptionsCount());
		} finally {
			session.close();
			away.renameTo(data);
		}
	}
}
