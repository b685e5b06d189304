/*
 * Drives the RetrieveXBRL browser window over the stored data. Each tab or query fills a result
 * whose count shows in a label starting with "Records: ". The tests compare that label with counts
 * read through Hibernate and run HQL and XBRLq queries. They also check that an HQL error opens an
 * ExceptionDialog, that the menu names are distinct and that DB Settings... opens the settings
 * dialog. Queries run on a thread named ExecuteQuery, so queryEnded waits for it before each step,
 * keeping one query's count from being read as another's.
 */
package com.elbeno.xbrl.retrieve.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.store.cmd.Gui;
import com.elbeno.xbrl.store.cmd.StoredF0;

public class RetrieveXBRLTest {
	private static RetrieveXBRL frame;

	@BeforeClass
	public static void open() throws Exception {
		StoredF0.store();
		RetrieveXBRL.main(new String[0]);
		frame = (RetrieveXBRL) Gui.waitFor("the browser window", 60000, () -> Gui.window(RetrieveXBRL.class));
	}

	@AfterClass
	public static void close() throws Exception {
		Gui.closeAll();
	}

	/**
	 * Finds the label by its text prefix and returns null while no label shows a count.
	 */
	private static JLabel total() {
		return Gui.find(frame, JLabel.class, l -> l.getText() != null && l.getText().startsWith("Records: "));
	}

	/**
	 * Waits, as a person would, until the window's last query has ended: its thread (ExecuteQuery) is gone and the
	 * commit it queued on the event thread has run. Each step that selects a tab or runs a query waits here first.
	 */
	private static void queryEnded() throws Exception {
		// Scans all live threads by name. noneMatch is also true when no query was ever started.
		Gui.waitFor("the window's query to end", 30000,
				() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "ExecuteQuery".equals(t.getName()) && t.isAlive()));
		// An empty task run with Gui.onEdt returns only after the tasks queued before it on the
		// event thread.
		Gui.onEdt(() -> null);
	}

	private static JTabbedPane select(String tab) throws Exception {
		queryEnded();
		return Gui.onEdt(() -> {
			// The tabbed pane is found as the one that has a tab with this title.
			JTabbedPane tabs = Gui.find(frame, JTabbedPane.class, t -> t.indexOfTab(tab) >= 0);
			tabs.setSelectedIndex(tabs.indexOfTab(tab));
			return tabs;
		});
	}

	private static void hql(String query) throws Exception {
		select("HQL");
		// The second wait lets any query started by selecting the tab end before the query text is
		// changed.
		queryEnded();
		Gui.onEdt(() -> {
			@SuppressWarnings("unchecked")
			JComboBox<Object> combo = Gui.find(frame, JComboBox.class, c -> c.isEditable());
			combo.getEditor().setItem(query);
			combo.setSelectedItem(query);
			return null;
		});
		Gui.later(() -> Gui.button(frame, "Exec").doClick());
	}

	@Test
	public void listsTheStoredTablesAndRunsAnHqlQuery() throws Exception {
		select("Instances");
		String instances;
		String taxonomies;
		org.hibernate.Session s = StoredF0.openSession();
		try {
			// Expected labels are built from counts in a separate session, so they follow whatever
			// the store left in the database.
			instances = "Records: " + s.createQuery("select count(*) from XBRLInstance").uniqueResult();
			taxonomies = "Records: " + s.createQuery("select count(*) from XBRLTaxonomy").uniqueResult();
		} finally {
			s.close();
		}
		Gui.waitFor("the stored instances listed", 30000, () -> instances.equals(total().getText()));
		select("Taxonomies");
		Gui.waitFor("the stored taxonomies listed", 30000, () -> taxonomies.equals(total().getText()));
		hql("select f.doubleValue from XBRLFactDouble f where f.doubleValue > 50");
		// The stored data holds two double facts above 50.
		Gui.waitFor("two facts above 50", 30000, () -> "Records: 2".equals(total().getText()));
	}

	@Test
	public void xbrlqTabRunsItsQueryOnEnter() throws Exception {
		JTabbedPane tabs = select("XBRLq");
		JTextField text = Gui.onEdt(() -> {
			JTextField f = Gui.find((java.awt.Container) tabs.getSelectedComponent(), JTextField.class, c -> true);
			f.setText("companies");
			return f;
		});
		queryEnded();
		// A typed newline key event on the field, not a button, starts the XBRLq query.
		Gui.later(() -> text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n')));
		Gui.waitFor("the stored company listed", 30000, () -> "Records: 1".equals(total().getText()));
	}

	@Test
	public void emptyXbrlqTabShowsNoRecordsAndEachMenuHasItsOwnName() throws Exception {
		String docs;
		org.hibernate.Session s = StoredF0.openSession();
		try {
			docs = "Records: " + s.createQuery("select count(*) from XBRLDocument").uniqueResult();
		} finally {
			s.close();
		}
		JTabbedPane tabs = select("Docs");
		Gui.waitFor("the stored documents listed", 30000, () -> docs.equals(total().getText()));
		queryEnded();
		JLabel label = Gui.onEdt(() -> {
			// The label is reset to "Records: -" so that the Docs count cannot pass for the XBRLq
			// result.
			total().setText("Records: -");
			// The XBRLq field is emptied before its tab is selected, so the tab's query runs with
			// no text.
			Gui.find((java.awt.Container) tabs.getComponentAt(tabs.indexOfTab("XBRLq")), JTextField.class, c -> true).setText("");
			tabs.setSelectedIndex(tabs.indexOfTab("XBRLq"));
			return total();
		});
		// Returns the dialog's text if an ExceptionDialog opens, or "no records" once the label
		// shows 0. On an error, the assertion then shows the message.
		String shown = Gui.waitFor("the XBRLq tab's result", 30000, () -> Gui.window(ExceptionDialog.class) != null
				? Gui.text(Gui.window(ExceptionDialog.class)) : "Records: 0".equals(label.getText()) ? "no records" : null);
		assertEquals("no records", shown);
		List<String> menus = Gui.onEdt(() -> {
			JMenuBar bar = Gui.menuBar(frame);
			List<String> l = new ArrayList<String>();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				// JMenuBar.getMenu gives null for a bar item that is not a JMenu, so such items
				// are skipped.
				if (bar.getMenu(i) != null) {
					l.add(bar.getMenu(i).getText());
				}
			}
			return l;
		});
		// The set of names is as large as the list only when no name repeats.
		assertEquals(menus.toString(), menus.size(), new HashSet<String>(menus).size());
	}

	@Test
	public void queryWithAnHqlSyntaxErrorShowsTheError() throws Exception {
		hql("select f from XBRLFactDouble f where");
		Window dialog = Gui.waitFor("the error dialog", 30000, () -> Gui.window(ExceptionDialog.class));
		String text = Gui.onEdt(() -> Gui.text(dialog));
		// The second test alone would do, since "unexpected end of subtree" contains "unexpected".
		assertTrue(text, text.contains("unexpected end of subtree") || text.contains("unexpected"));
		Gui.onEdt(() -> {
			// The dialog is disposed so that later lookups for an ExceptionDialog do not find it.
			dialog.dispose();
			return null;
		});
	}

	@Test
	public void dbSettingsMenuOpensTheSettingsDialog() throws Exception {
		Gui.later(() -> Gui.button(frame, "DB Settings...").doClick());
		Window dlg = Gui.waitFor("the settings dialog", 30000, () -> Gui.window(com.elbeno.xbrl.manage.DatabaseManager.class));
		String text = Gui.onEdt(() -> Gui.text(dlg));
		// The dialog's text must include the test database's URL.
		assertTrue(text, text.contains(StoredF0.URL));
		Gui.onEdt(() -> {
			Gui.button(dlg, "Cancel").doClick();
			return null;
		});
		// Cancel must close only the dialog, while the browser window stays showing.
		Gui.waitFor("the dialog closed", 30000, () -> !dlg.isShowing() && frame.isShowing());
	}
}
