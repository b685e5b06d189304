/*
 * Starts the DatabaseExtractor window on the stored data and the test extraction model. The test
 * clicks Process all and then polls for up to 30 seconds until each extraction table holds its one
 * expected row for the stored ok.xbrl instance.
 */
package com.elbeno.xbrl.extractor.gui;

import java.io.File;

import javax.swing.AbstractButton;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.pojo.etl.ExtractionEngineTest;
import com.elbeno.xbrl.store.cmd.Gui;
import com.elbeno.xbrl.store.cmd.StoredF0;

public class DatabaseExtractorTest {
	private static File data;

	@BeforeClass
	public static void open() throws Exception {
		data = StoredF0.store();
		ExtractionEngineTest.model();
		DatabaseExtractor.main(new String[0]);
		Gui.waitFor("the extractor window", 60000, () -> Gui.window(DatabaseExtractor.class));
	}

	@AfterClass
	public static void close() throws Exception {
		Gui.closeAll();
	}

	@Test
	public void processAllFillsTheExtractionTables() throws Exception {
		DatabaseExtractor frame = (DatabaseExtractor) Gui.window(DatabaseExtractor.class);
		// Process all may not be enabled yet, so the button is returned, and clicked, only once it
		// is.
		AbstractButton processAll = Gui.waitFor("Process all enabled", 30000, () -> {
			AbstractButton b = Gui.button(frame, "Process all");
			return b.isEnabled() ? b : null;
		});
		Gui.later(() -> processAll.doClick());
		long id;
		Session s = StoredF0.openSession();
		try {
			id = (Long) s.createQuery("select id from XBRLInstance where URI = :u").setParameter("u", new File(data, "ok.xbrl").toURI().toString()).uniqueResult();
		} finally {
			s.close();
		}
		// An AssertionError means the rows are not all there yet. The check is retried every 200
		// ms, and the last error is rethrown once 30 seconds have passed.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				ExtractionEngineTest.assertOneRowPerFact(id);
				break;
			} catch (AssertionError e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}
}
