/*
 * Drives the DatabaseManager settings dialog against the test database. The first test edits the
 * JDBC URL, tests the connection, validates the tables and ends the program with OK, reading the
 * properties file to see what was saved. The second test opens a dialog through
 * XBRLDatabaseAccessApp.showDbSettings and checks that Cancel keeps the DbUtil in use even after a
 * successful validate. The third builds a StorageService from the saved settings and checks that
 * it reaches the database. Messages are found as showing windows that contain a JOptionPane.
 */
package com.elbeno.xbrl.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.database.common.XBRLDatabaseAccessApp;
import com.elbeno.xbrl.store.StorageService;
import com.elbeno.xbrl.store.cmd.Gui;
import com.elbeno.xbrl.store.cmd.StoredF0;
import com.elbeno.xbrl.util.RSStaticAndUser;

public class DatabaseManagerTest {
	private static File settings;

	@BeforeClass
	public static void open() throws Exception {
		StoredF0.store();
		File home = StoredF0.prepare();
		// The settings file is XBRLRepository.properties inside the RS home directory of the
		// prepared home.
		settings = new File(new File(home, RSStaticAndUser.RSHomeDir), "XBRLRepository.properties");
		// Called before main, so the exit that the OK button causes can later be read from
		// StoredF0.lastExit.
		StoredF0.trapExits();
		DatabaseManager.main(new String[0]);
		Gui.waitFor("the settings dialog", 30000, () -> Gui.window(DatabaseManager.class));
	}

	@AfterClass
	public static void close() throws Exception {
		Gui.closeAll();
	}

	/**
	 * Polls until a showing window contains a JOptionPane and returns it. When several do, the
	 * first in Window.getWindows() is taken.
	 */
	private static Window optionPane() throws Exception {
		return Gui.waitFor("the message", 30000, () -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && Gui.find(w, JOptionPane.class, p -> true) != null) {
					return w;
				}
			}
			return null;
		});
	}

	/**
	 * Loads the file afresh on each call, so it shows what the dialog last wrote.
	 */
	private static Properties saved() throws Exception {
		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(settings)) {
			saved.load(in);
		}
		return saved;
	}

	@Test
	public void testSavesTheSettingsValidateChecksTheTablesAndOkCloses() throws Exception {
		DatabaseManager dlg = (DatabaseManager) Gui.window(DatabaseManager.class);
		// The extra ApplicationName parameter makes the saved URL differ from the plain
		// StoredF0.URL.
		String url = StoredF0.URL + "&ApplicationName=dbmanager";
		Gui.onEdt(() -> {
			AbstractButton edit = Gui.button(dlg, "Edit");
			// Edit is clicked only when enabled. The URL field is then found by its
			// jdbc:postgresql: prefix.
			if (edit.isEnabled()) {
				edit.doClick();
			}
			JTextField field = Gui.find(dlg, JTextField.class, f -> f.getText().startsWith("jdbc:postgresql:"));
			field.setText(url);
			return null;
		});
		// The click is queued with Gui.later rather than run inside Gui.onEdt, because it opens a
		// message that the test must then find and close.
		Gui.later(() -> Gui.button(dlg, "Test").doClick());
		Window message = optionPane();
		String text = Gui.onEdt(() -> Gui.text(message));
		assertTrue(text, text.contains("The connection to the database works."));
		Gui.onEdt(() -> {
			Gui.button(message, "OK").doClick();
			return null;
		});
		// The settings are written once the message is closed.
		Gui.waitFor("the saved settings", 30000, () -> url.equals(saved().getProperty("hibernate.connection.url")));
		assertEquals("xbrl", saved().getProperty("hibernate.connection.username"));
		Gui.later(() -> Gui.button(dlg, "Validate").doClick());
		Window validated = optionPane();
		text = Gui.onEdt(() -> Gui.text(validated));
		assertTrue(text, text.contains("The database matches the data model."));
		Gui.onEdt(() -> {
			Gui.button(validated, "OK").doClick();
			return null;
		});
		Gui.waitFor("OK enabled", 30000, () -> Gui.button(dlg, "OK").isEnabled());
		// Resetting lastExit before the click means the wait below succeeds only on an exit with
		// code 0 that comes after it.
		StoredF0.lastExit = Integer.MIN_VALUE;
		Gui.later(() -> Gui.button(dlg, "OK").doClick());
		Gui.waitFor("the program's end", 30000, () -> StoredF0.lastExit == 0);
	}

	@Test
	public void cancellingTheSettingsAfterValidateKeepsTheConnectionInUse() throws Exception {
		// A manager base and application of its own, so this test does not reuse the dialog opened
		// in open().
		DatabaseManagerBase dbmb = new DatabaseManagerBase(false, false);
		XBRLDatabaseAccessApp app = new XBRLDatabaseAccessApp(dbmb, null, null, false, false) {
		};
		DbUtil inUse = app.getDbUtil();
		DatabaseManager[] dlg = new DatabaseManager[1];
		// adopted stays null until showDbSettings returns, which is how the test knows that the
		// dialog has closed.
		Boolean[] adopted = new Boolean[1];
		Gui.later(() -> adopted[0] = app.showDbSettings(() -> dlg[0] = new DatabaseManager(null, dbmb), new JPanel(), null));
		Gui.waitFor("the settings dialog", 30000, () -> dlg[0] != null && dlg[0].isShowing());
		Gui.later(() -> Gui.button(dlg[0], "Test").doClick());
		Window message = optionPane();
		Gui.onEdt(() -> {
			Gui.button(message, "OK").doClick();
			return null;
		});
		Gui.waitFor("Validate enabled", 30000, () -> Gui.button(dlg[0], "Validate").isEnabled());
		Gui.later(() -> Gui.button(dlg[0], "Validate").doClick());
		Window validated = optionPane();
		String text = Gui.onEdt(() -> Gui.text(validated));
		assertTrue(text, text.contains("The database matches the data model."));
		Gui.onEdt(() -> {
			Gui.button(validated, "OK").doClick();
			return null;
		});
		// The test waits for OK to be enabled, so that Cancel is pressed with a validated
		// connection at hand.
		Gui.waitFor("OK enabled", 30000, () -> Gui.button(dlg[0], "OK").isEnabled());
		Gui.onEdt(() -> {
			Gui.button(dlg[0], "Cancel").doClick();
			return null;
		});
		Gui.waitFor("the dialog closed", 30000, () -> adopted[0] != null);
		try {
			assertFalse(adopted[0]);
			// Cancel returns false and leaves the same DbUtil object the app had before the dialog
			// opened.
			assertSame(inUse, app.getDbUtil());
		} finally {
			// Both DbUtil objects are cleared in finally, even when an assertion fails.
			app.getDbUtil().clear();
			inUse.clear();
		}
	}

	@Test
	public void aServiceOnAManagerBuiltFromTheSettingsReachesTheDatabase() throws Exception {
		// The manager base is built from the properties that saved() reads back from the settings
		// file.
		StorageService service = new StorageService(new DatabaseManagerBase(saved()), null, null, false);
		try {
			// The last exception is the assertion's message, so a refused connection shows its
			// cause.
			assertTrue(String.valueOf(service.getDbUtil().getLastException()), service.getDbUtil().isDatabaseAvailable());
		} finally {
			service.getDbUtil().clear();
		}
	}
}
