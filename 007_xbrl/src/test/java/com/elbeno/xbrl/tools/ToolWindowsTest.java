/*
 * Drives the two Swing tool windows as a user would. Each window is built and shown on the event
 * thread, its private text fields are reached by reflection and filled, and its private OK button
 * is clicked. Because the work runs in the background, await polls until the output file exists
 * and the cursor is back to the default. The written workbook or XML files are then checked. Both
 * tests are skipped when the environment is headless.
 */
package com.elbeno.xbrl.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.rs.lic.TestLicence;

/**
 * The two tool windows (run under Xvfb): each is opened, its fields filled and its OK button pressed.
 */
public class ToolWindowsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void licence() {
		// A failed assumption here marks the tests as skipped rather than failed, and licences are
		// only granted when a display exists.
		Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
		TestLicence.grant("API", "XBRL21", "MAP");
	}

	@AfterClass
	public static void revoke() {
		TestLicence.revoke();
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, so a field inherited from a
	 * superclass would not be found.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static File res(String name) throws Exception {
		return new File(ToolWindowsTest.class.getResource(name).toURI());
	}

	private static void set(JFrame w, String field, String text) throws Exception {
		final JTextField f = (JTextField) field(w, field);
		// invokeAndWait changes the field on the event dispatch thread and returns only once the
		// text is set.
		SwingUtilities.invokeAndWait(() -> f.setText(text));
	}

	private static void ok(JFrame w) throws Exception {
		final JButton b = (JButton) field(w, "btnOk");
		SwingUtilities.invokeAndWait(() -> b.doClick());
	}

	/**
	 * waits, as a person would, for the background work of a window to end: its file is there and the wait cursor
	 * that the work set before writing it is gone
	 */
	private static void await(JFrame w, File f) throws Exception {
		int[] cursor = new int[1];
		// Polls up to 300 times, 100 ms apart, about 30 seconds in all. If time runs out, the
		// assertion fails only when the file is missing, even if the cursor never came back.
		for (int i = 0; i < 300; i++) {
			// The cursor is read on the event thread; the one-element array carries the value out
			// of the lambda, which can only capture effectively final locals.
			SwingUtilities.invokeAndWait(() -> cursor[0] = w.getCursor().getType());
			if (f.exists() && cursor[0] == Cursor.DEFAULT_CURSOR) {
				break;
			}
			Thread.sleep(100);
		}
		assertTrue(f + " was not written", f.exists());
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static <T extends JFrame> T open(Class<T> c) throws Exception {
		// The window is created inside the lambda, so it comes out through an array. A reflective
		// failure is rethrown unchecked and surfaces from invokeAndWait wrapped in an
		// InvocationTargetException.
		final JFrame[] w = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				w[0] = c.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			w[0].setVisible(true);
		});
		return c.cast(w[0]);
	}

	@Test
	public void testLoaderWindowLoadsAnInstanceIntoExcel() throws Exception {
		TestLoader w = open(TestLoader.class);
		try {
			// The expected title is looked up through the same Messages bundle rather than written
			// out.
			assertEquals(Messages.getString("TestLoader.this.title"), w.getTitle());
			File out = new File(tmp.getRoot(), "loaded.xlsx");
			set(w, "txtLoaderConfFile", res("/loader-excel/loader.xbrle").getPath());
			set(w, "txtXBRLInstanceFile", res("/loader-excel/ok.xbrl").getPath());
			set(w, "txtOutputFileName", out.getPath());
			ok(w);
			await(w, out);
			try (Workbook wb = WorkbookFactory.create(out)) {
				Sheet s = wb.getSheet("Report");
				// Rows 1 and 2, column B, of sheet Report must hold exactly 60 and 40 (delta 0).
				assertEquals(60.0, s.getRow(1).getCell(1).getNumericCellValue(), 0);
				assertEquals(40.0, s.getRow(2).getCell(1).getNumericCellValue(), 0);
			}
		} finally {
			// Disposed in finally, so a failed assertion does not leave the window open for the
			// next test.
			SwingUtilities.invokeAndWait(w::dispose);
		}
	}

	@Test
	public void mapperToLoaderWindowWritesLoaderFiles() throws Exception {
		MapperToLoader w = open(MapperToLoader.class);
		try {
			File loader = new File(tmp.getRoot(), "loader.xbrle");
			File transformer = new File(tmp.getRoot(), "transformer.xml");
			File driver = new File(tmp.getRoot(), "driver.xml");
			set(w, "txtMapperConfFile", res("/mapper-to-loader/excel.xbrlt").getPath());
			set(w, "txtLoaderConfFile", loader.getPath());
			set(w, "txtTransformerConfFile", transformer.getPath());
			set(w, "txtDriverConfFile", driver.getPath());
			ok(w);
			// The transformer and driver files are each awaited; the loader file is read right
			// after, with no wait of its own.
			await(w, transformer);
			await(w, driver);
			String l = read(loader);
			assertTrue(l, l.contains("<file>" + res("/mapper-to-loader/t.xsd").toURI() + "</file>"));
			assertTrue(l, l.contains("<transformer configFile=\"transformer.xml\"/>"));
			// Whitespace between tags is removed and any other run is cut to one space, so the
			// checks do not depend on indentation or line breaks.
			String t = read(transformer).replaceAll(">\\s+<", "><").replaceAll("\\s+", " ");
			assertTrue(t, t.contains("<driver id=\"driver\" class=\"com.elbeno.xbrl.transform.target.ExcelReportFactHandler\" config=\"driver.xml\"/>"));
			assertTrue(t, t.contains("<cTimeFilter id=\"c2023\"><duration><duration>P1Y0M0DT0H0M0S</duration><date>2023-01-01</date><date>2024-01-01</date></duration></cTimeFilter>"));
			// Each triple is a map id, a concept local name and a cell. Each map must appear both
			// as an event filtered on that concept and context in the transformer and as a cell
			// map in the driver.
			for (String[] e : new String[][] { { "partA", "PartA", "Parts!B2" }, { "partB", "PartB", "Parts!B3" }, { "total", "Total", "Totals!B2" } }) {
				assertTrue(t, t.contains("<event mapRef=\"" + e[0] + "\" driverRef=\"driver\"><andFilter><conceptNameFilter>t:" + e[1]
						+ "</conceptNameFilter><refFilter filterRef=\"c2023\"/></andFilter></event>"));
				String d = read(driver).replaceAll(">\\s+<", "><");
				assertTrue(d, d.contains("<map><mapId>" + e[0] + "</mapId><cell>" + e[2] + "</cell></map>"));
			}
		} finally {
			SwingUtilities.invokeAndWait(w::dispose);
		}
	}
}
