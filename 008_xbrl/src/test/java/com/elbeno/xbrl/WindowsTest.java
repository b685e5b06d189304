/*
 * Drives the ShowDTS and CompareDTS windows end to end. Each test starts a window through its
 * main, waits for it with SwingDriver, clicks buttons or menu items, answers AWT file dialogs in
 * place of a user, and checks tree models, dialogs and files written to a shared temporary folder.
 * Helpers walk the component tree to find buttons, text areas and trees by class and text. All
 * windows are disposed after each test, so the next search for a window finds only new ones. The
 * last test builds a versioning tree model directly, with no window.
 */
package com.elbeno.xbrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.xml.namespace.QName;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.comparator.tree.EventTreeModel;
import com.elbeno.xbrl.comparator.tree.EventTreeNode;
import com.elbeno.xbrl.gui.basic.SwingDriver;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.tree.DTSContainerAttribute;
import com.elbeno.xbrl.tree.DTSTreeModel;
import com.elbeno.xbrl.tree.DTSTreeNode;
import com.elbeno.xbrl.uitools.DlgValidationErrors;
import com.rs.lic.TestLicence;

/**
 * The ShowDTS and CompareDTS windows (run under Xvfb), driven through their own buttons, menus and file dialogs.
 */
public class WindowsTest {

	/**
	 * A class rule: one folder for every test, kept until the class ends, because the xbrl.rs.home
	 * property set once points at it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licence() throws Exception {
		TestLicence.grant("API", "XBRL21", "VP");
		// the per-user properties file of CompareDTS goes to the temporary folder; its defaults name the versioning
		// taxonomy, served from the 009 classes by its official URL
		System.setProperty("xbrl.rs.home", tmp.getRoot().getPath());
	}

	@After
	public void closeWindows() throws Exception {
		// Disposal runs on the event thread and the test thread waits for it, so showing() in the
		// next test cannot pick up a window left by this one.
		EventQueue.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	private static <T> T waitFor(Callable<T> c) throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds, until the callable returns a value
		// that is non-null and not Boolean.FALSE. A Boolean wait therefore only blocks, and it
		// returns TRUE.
		for (int i = 0; i < 300; i++) {
			T t = c.call();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	private static <T extends Window> T showing(Class<T> cl) throws Exception {
		// looked for on the event thread, so a window is taken only once the task that builds it has ended
		return SwingDriver.waitFor(cl, w -> true);
	}

	/**
	 * Depth-first search in component order. The first instance of the class wins, and when text
	 * is given only an AbstractButton with exactly that text matches. A matching component is
	 * returned before its own children are searched.
	 */
	private static <T extends Component> T find(Container c, Class<T> cl, String text) {
		for (Component x : c.getComponents()) {
			if (cl.isInstance(x) && (text == null || x instanceof AbstractButton && text.equals(((AbstractButton) x).getText()))) {
				return cl.cast(x);
			}
			if (x instanceof Container) {
				T r = find((Container) x, cl, text);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * Only the direct items of each top-level menu are searched, not submenus; getItem returns
	 * null for separators, hence the null check.
	 */
	private static JMenuItem menuItem(JMenuBar bar, String text) {
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu m = bar.getMenu(i);
			for (int j = 0; j < m.getItemCount(); j++) {
				if (m.getItem(j) != null && text.equals(m.getItem(j).getText())) {
					return m.getItem(j);
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Clicks the button, then answers the file dialog it opens with the given file. */
	private static void clickAndChoose(AbstractButton b, File f) throws Exception {
		// The click is queued with invokeLater because a modal FileDialog holds the click handler
		// until the dialog closes; the test thread then finds the dialog and fills it in.
		SwingUtilities.invokeLater(b::doClick);
		FileDialog fd = showing(FileDialog.class);
		EventQueue.invokeAndWait(() -> {
			// The directory is given with a trailing separator. Hiding the dialog releases the
			// waiting click handler, which then reads the directory and file as if a user had
			// chosen them.
			fd.setDirectory(f.getParent() + File.separator);
			fd.setFile(f.getName());
			fd.setVisible(false);
		});
	}

	private static List<String> children(TreeModel m, Object node) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < m.getChildCount(node); i++) {
			// String.valueOf gives each child's display text, so assertions compare the labels the
			// tree shows.
			l.add(String.valueOf(m.getChild(node, i)));
		}
		return l;
	}

	private static List<String> eventNotes(JFrame frame) throws Exception {
		List<String> notes = new ArrayList<>();
		// The tree is read on the event thread so it is not changed while it is walked.
		EventQueue.invokeAndWait(() -> {
			for (JTree t : trees(frame.getContentPane(), new ArrayList<>())) {
				if (t.getModel() instanceof EventTreeModel) {
					DefaultMutableTreeNode root = ((EventTreeModel) t.getModel()).getRoot();
					for (int i = 0; i < root.getChildCount(); i++) {
						// Each top-level child of an events tree root is cast to EventTreeNode;
						// its note is the same text ComparatorTestApp prints.
						notes.add(((EventTreeNode) root.getChildAt(i)).getEvent().getNote());
					}
				}
			}
		});
		return notes;
	}

	/**
	 * Collects every JTree under c in component order, without searching inside a JTree.
	 */
	private static List<JTree> trees(Container c, List<JTree> out) {
		for (Component x : c.getComponents()) {
			if (x instanceof JTree) {
				out.add((JTree) x);
			} else if (x instanceof Container) {
				trees((Container) x, out);
			}
		}
		return out;
	}

	@Test
	public void showDTSOpensATaxonomyAndShowsItsConceptsAndLinkbases() throws Exception {
		ShowDTS.main(new String[0]);
		ShowDTS frame = showing(ShowDTS.class);
		assertEquals("DTS Explorer", frame.getTitle());
		clickAndChoose(find(frame.getContentPane(), AbstractButton.class, "Open DTS..."),
				new File(ComparatorTestAppTest.path("v2/t.xsd")));
		JTree tree = find(frame.getContentPane(), JTree.class, null);
		// The tree's model is replaced once loading ends, so the test waits until the model is a
		// DTSTreeModel.
		TreeModel m = waitFor(() -> tree.getModel() instanceof DTSTreeModel ? tree.getModel() : null);

		Object root = m.getRoot();
		List<String> top = children(m, root);
		// The second top-level child is the concepts group, with 3 concepts in v2.
		assertTrue(top.toString(), top.get(1).startsWith("[Concepts 2.2.1.2](3)"));
		Object concepts = m.getChild(root, 1);
		assertEquals("[[Item 2.2.9]: PartA, [Item 2.2.9]: PartC, [Item 2.2.9]: Total]", children(m, concepts).toString());
		// the concept's parent taxonomy lists the label linkbase
		Object taxonomy = m.getChild(m.getChild(concepts, 0), 0);
		List<String> tx = children(m, taxonomy);
		assertTrue(tx.toString(), tx.contains("[Linkbases 2.2.3.5]: (1)"));
	}

	@Test
	public void showDTSWithValidationShowsTheErrorsOfATaxonomyThatLoads() throws Exception {
		ShowDTS.main(new String[0]);
		ShowDTS frame = showing(ShowDTS.class);
		AbstractButton validate = find(frame.getContentPane(), AbstractButton.class, "Perform XBRL Validation");
		// The validation button is clicked, and that click completes, before the DTS is opened, so
		// the load runs with validation.
		EventQueue.invokeAndWait(validate::doClick);
		clickAndChoose(find(frame.getContentPane(), AbstractButton.class, "Open DTS..."),
				new File(ComparatorTestAppTest.path("badcal/t.xsd")));
		DlgValidationErrors dlg = showing(DlgValidationErrors.class);
		JTextArea text = find(dlg.getContentPane(), JTextArea.class, null);
		// The error text must name t_Missing, and the tree must still get a DTSTreeModel
		// afterwards, because the taxonomy loads despite its errors.
		assertTrue(text.getText(), text.getText().contains("t_Missing"));
		JTree tree = find(frame.getContentPane(), JTree.class, null);
		waitFor(() -> tree.getModel() instanceof DTSTreeModel);
	}

	@Test
	public void showDTSLogWindowOpensReadableAndClearOfTheOpenButton() throws Exception {
		ShowDTS.main(new String[0]);
		ShowDTS frame = showing(ShowDTS.class);
		AbstractButton open = find(frame.getContentPane(), AbstractButton.class, "Open DTS...");
		clickAndChoose(open, new File(ComparatorTestAppTest.path("v1/t.xsd")));
		// The log frame is found by its title among all windows that are showing.
		Window log = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JFrame && "Dts loading log window".equals(((JFrame) w).getTitle())) {
					return w;
				}
			}
			return null;
		});
		Rectangle bounds = log.getBounds();
		// The log window must be at least 400 by 200 and must not overlap the Open DTS button on
		// screen.
		assertTrue(bounds.toString(), bounds.width >= 400 && bounds.height >= 200);
		assertFalse(bounds.toString(), bounds.intersects(new Rectangle(open.getLocationOnScreen(), open.getSize())));
	}

	@Test
	public void compareDTSWritesAReportThatReadsBackWithTheSameEvents() throws Exception {
		String v1 = ComparatorTestAppTest.path("v1/t.xsd");
		String v2 = ComparatorTestAppTest.path("v2/t.xsd");
		// -d1 and -d2 give the two schemas and -p the properties file, so the comparison is
		// already done when the window shows.
		CompareDTS.main(new String[] { "-d1", v1, "-d2", v2, "-p", "versioning-test.properties" });
		CompareDTS frame = showing(CompareDTS.class);
		// These are the same two notes ComparatorTestApp prints for these versions.
		List<String> expected = List.of("Item: t:PartA with Item: t:PartA", "Item: t:PartC is new in DTS2");
		assertEquals(expected, eventNotes(frame));

		File report = new File(tmp.getRoot(), "report.xbrl");
		clickAndChoose(menuItem(frame.getJMenuBar(), "Write Report in XBRL..."), report);
		// The generic linkbase file is named from the report's base name and written beside it;
		// the test waits until it exists before reading the report.
		waitFor(() -> new File(tmp.getRoot(), "report-generic-linkbase.xml").isFile());
		String xml = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		// The report refers to the v1 schema by a path ending in versioning/v1/t.xsd.
		assertTrue(xml, xml.contains("versioning/v1/t.xsd\"/>"));

		EventQueue.invokeAndWait(() -> menuItem(frame.getJMenuBar(), "New").doClick());
		// New clears the comparison, leaving the events tree empty.
		assertEquals(List.of(), eventNotes(frame));

		clickAndChoose(menuItem(frame.getJMenuBar(), "Open Versioning Report..."), report);
		// Waits until the tree fills again; the events read back must then equal those from the
		// comparison.
		assertEquals(expected, waitFor(() -> eventNotes(frame).isEmpty() ? null : eventNotes(frame)));
	}

	@Test
	public void compareDTSWritesAReportNamedWithoutExtensionInAFolderWithADot() throws Exception {
		CompareDTS.main(new String[] { "-d1", ComparatorTestAppTest.path("v1/t.xsd"), "-d2",
				ComparatorTestAppTest.path("v2/t.xsd"), "-p", "versioning-test.properties" });
		CompareDTS frame = showing(CompareDTS.class);
		// The folder name has a dot and the chosen file has no extension; the report must still
		// come out as report.xbrl, with the linkbase beside it.
		File dir = tmp.newFolder("reports.v2");
		clickAndChoose(menuItem(frame.getJMenuBar(), "Write Report in XBRL..."), new File(dir, "report"));
		waitFor(() -> new File(dir, "report-generic-linkbase.xml").isFile());
		assertTrue(new File(dir, "report.xbrl").isFile());
	}

	@Test
	public void compareDTSResourceMapCancelDropsThePairsMappedAfterApply() throws Exception {
		CompareDTS.main(new String[] { "-d1", ComparatorTestAppTest.path("v1/t.xsd"), "-d2",
				ComparatorTestAppTest.path("v2/t.xsd"), "-p", "versioning-test.properties" });
		CompareDTS frame = showing(CompareDTS.class);
		SwingUtilities.invokeLater(menuItem(frame.getJMenuBar(), "Edit Resource Map...")::doClick);
		EditResourceMap dlg = showing(EditResourceMap.class);
		EventQueue.invokeAndWait(() -> {
			// Map then Apply commits one pair to the comparator. The second Map lives only in the
			// dialog's copy, and Cancel drops it, so one pair remains.
			find(dlg.getContentPane(), AbstractButton.class, "Map").doClick();
			find(dlg.getContentPane(), AbstractButton.class, "Apply").doClick();
			find(dlg.getContentPane(), AbstractButton.class, "Map").doClick();
			find(dlg.getContentPane(), AbstractButton.class, "Cancel").doClick();
		});
		assertEquals(1, frame.getVersioningProcessor().getComparator().getResourceMapper().size());
	}

	@Test
	public void compareDTSImportsAConceptMapWithABlankRow() throws Exception {
		CompareDTS.main(new String[] { "-d1", ComparatorTestAppTest.path("v1/t.xsd"), "-d2",
				ComparatorTestAppTest.path("v2/t.xsd"), "-p", "versioning-test.properties" });
		CompareDTS frame = showing(CompareDTS.class);
		// three heading rows, a blank row, then the pair t:Total -> t:Total
		File xls = tmp.newFile("concepts.xls");
		try (HSSFWorkbook wb = new HSSFWorkbook()) {
			// The cells start at column 1, leaving column 0 empty: From namespace, From name, To
			// namespace, To name.
			HSSFRow r = wb.createSheet("Table").createRow(4);
			String[] cells = { "http://example.com/t", "Total", "http://example.com/t", "Total" };
			for (int i = 0; i < cells.length; i++) {
				r.createCell(i + 1).setCellValue(cells[i]);
			}
			wb.write(xls);
		}
		SwingUtilities.invokeLater(menuItem(frame.getJMenuBar(), "Edit Concept Map...")::doClick);
		EditConceptMap dlg = showing(EditConceptMap.class);
		// Import reads the chosen workbook and reports the result in a message dialog, found below
		// by its JOptionPane.
		clickAndChoose(find(dlg.getContentPane(), AbstractButton.class, "Import..."), xls);
		JOptionPane message = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog) {
					JOptionPane o = find(((JDialog) w).getContentPane(), JOptionPane.class, null);
					if (o != null) {
						return o;
					}
				}
			}
			return null;
		});
		// Only the t:Total row counts as an imported concept; the blank row adds none.
		assertEquals("1 concepts were imported.", message.getMessage());
	}

	@Test
	public void compareDTSShowsTheErrorOfAnUnreadableReport() throws Exception {
		// With only -p given, no DTS is loaded and the window starts empty.
		CompareDTS.main(new String[] { "-p", "versioning-test.properties" });
		CompareDTS frame = showing(CompareDTS.class);
		File broken = tmp.newFile("broken.xbrl");
		Files.write(broken.toPath(), "not a report".getBytes(StandardCharsets.UTF_8));

		clickAndChoose(menuItem(frame.getJMenuBar(), "Open Versioning Report..."), broken);
		DlgValidationErrors dlg = showing(DlgValidationErrors.class);
		JTextArea text = find(dlg.getContentPane(), JTextArea.class, null);
		assertNotNull(text);
		// The message is the XML parser's text for a file that does not begin with markup, and no
		// events are loaded.
		assertTrue(text.getText(), text.getText().contains("Content is not allowed in prolog"));
		assertEquals(List.of(), eventNotes(frame));
	}

	@Test
	public void compareDTSFindsTheAttributeOfAnEventWhoseParentIsNotInTheTree() throws Exception {
		// Builds the versioning tree model directly, with null arguments and no window, so that
		// getPathTo is tested on its own.
		com.elbeno.xbrl.tree.versioning.DTSTreeModel model = new com.elbeno.xbrl.tree.versioning.DTSTreeModel(null, 0, null);
		Event.EventNodeXBRLAttribute id = new Event.EventNodeXBRLAttribute(new XBRLAttribute(new QName("id"), "c1"));
		// The attribute node is placed directly under the root, with no concept node as its
		// parent.
		DTSContainerAttribute node = new DTSContainerAttribute(id, new Vector<>(List.of((DTSTreeNode) model.getRoot())), model);
		// getPathTo must still return exactly one path, ending at that node, for an event on the
		// same id attribute.
		TreePath[] paths = model.getPathTo(new Event("id changed", Event.EV_CONCEPT_ATTRIBUTE, id, null, null), 0);
		assertEquals(1, paths.length);
		assertEquals(node, paths[0].getLastPathComponent());
	}
}
