/*
 * Drives the Swing store window end to end: the class opens it once through the GUI StoreXBRL main
 * and closes it afterwards, and the test clicks the open-and-save button, picks the F0 instance in
 * the file chooser and polls the database until it is stored.
 */
package com.elbeno.xbrl.store.gui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.store.cmd.Gui;
import com.elbeno.xbrl.store.cmd.StoredF0;

public class StoreXBRLGuiTest {

	@BeforeClass
	public static void open() throws Exception {
		StoredF0.prepare();
		StoreXBRL.main(new String[0]);
		Gui.waitFor("the store window", 60000, () -> Gui.window("Store XBRL in a relational database"));
	}

	@AfterClass
	public static void close() throws Exception {
		Gui.closeAll();
	}

	@Test
	public void openAndSaveASetOfFilesStoresTheInstance() throws Exception {
		File dir = StoredF0.copyF0(Files.createTempDirectory("f0gui").toFile());
		String uri = new File(dir, "ok.xbrl").toURI().toString();
		java.awt.Window frame = Gui.window("Store XBRL in a relational database");
		// The click goes through later rather than onEdt because it shows a modal chooser, and an
		// invokeAndWait call would not return until that closes.
		Gui.later(() -> Gui.button(frame, "Open and Save a set of files...").doClick());
		JFileChooser chooser = Gui.waitFor("the file chooser", 30000, () -> {
			java.awt.Window w = Gui.window("Select documents to add to the DTS");
			return w == null ? null : Gui.find(w, JFileChooser.class, c -> true);
		});
		Gui.onEdt(() -> {
			chooser.setSelectedFiles(new File[] { new File(dir, "ok.xbrl") });
			chooser.approveSelection();
			return null;
		});
		// The instance row is polled every 300 ms for up to 60 seconds, since the store is not
		// finished when approveSelection returns.
		long end = System.currentTimeMillis() + 60000;
		Session s = StoredF0.openSession();
		try {
			while (((Number) s.createQuery("select count(*) from XBRLInstance where URI = :u").setParameter("u", uri).uniqueResult()).intValue() == 0) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("not stored; windows: " + Gui.windows());
				}
				Thread.sleep(300);
			}
			assertEquals(3L, s.createQuery("select count(*) from XBRLFactDouble f where f.instance.URI = :u").setParameter("u", uri).uniqueResult());
		} finally {
			s.close();
		}
	}
}
