/*
 * Exercises the exception dialog from the test thread through SwingDriver. Because showMessage
 * returns only once the dialog is closed, it is called on another thread or posted to the event
 * thread, and the test then looks the dialog up among the showing windows. The checks cover the
 * message text built from an exception and its cause, the details toggle that reveals the stack
 * trace, the OK button releasing the caller, and placement beside an owning frame.
 */
package com.elbeno.xbrl.gui.basic;

import static com.elbeno.xbrl.gui.basic.SwingDriver.button;
import static com.elbeno.xbrl.gui.basic.SwingDriver.find;
import static com.elbeno.xbrl.gui.basic.SwingDriver.onEdt;
import static com.elbeno.xbrl.gui.basic.SwingDriver.press;
import static com.elbeno.xbrl.gui.basic.SwingDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.io.IOException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The error dialog the desktop programs show for an exception (under Xvfb). */
public class ExceptionDialogTest {

	@Test
	public void showsTheMessagesOfTheCausesAndTheStackTraceOnDemand() throws Exception {
		// showMessage blocks until the dialog closes, so a separate thread calls it while the test
		// presses buttons.
		Thread caller = new Thread(() -> ExceptionDialog.showMessage(new Exception("Loading failed", new IOException("disk full"))));
		caller.start();
		ExceptionDialog dialog = waitFor(ExceptionDialog.class, d -> true);
		List<JTextPane> panes = onEdt(() -> find(dialog, JTextPane.class));
		assertEquals("Error", dialog.getTitle());
		assertEquals("An unexpected error occurred. \nError details : \nLoading failed\ndisk full", panes.get(0).getText());
		JTextPane details = panes.get(1);
		assertFalse(onEdt(details::isShowing));
		assertTrue(caller.isAlive());

		JButton more = button(dialog, JButton.class, "Details >>");
		int height = dialog.getHeight();
		press(more);
		assertTrue(onEdt(details::isShowing));
		// Revealing the stack trace grows the dialog by 256 pixels.
		assertEquals(height + 256, dialog.getHeight());
		assertEquals("<< Details", more.getText());
		assertTrue(details.getText(), details.getText().startsWith("java.lang.Exception: Loading failed"));
		assertTrue(details.getText(), details.getText().contains("Caused by: java.io.IOException: disk full"));

		press(button(dialog, JButton.class, "OK"));
		caller.join(10000);
		assertFalse("showMessage returns when the dialog is closed", caller.isAlive());
		assertFalse(dialog.isDisplayable());
	}

	@Test
	public void withAWindowItIsPlacedBesideItWithTitleAndIcon() throws Exception {
		JFrame frame = onEdt(() -> {
			JFrame f = new JFrame("main");
			f.setBounds(100, 50, 300, 200);
			f.setVisible(true);
			return f;
		});
		try {
			// called on the event thread, where it stays while the dialog is open
			SwingUtilities.invokeLater(() -> ExceptionDialog.showMessage(frame, new Exception("No database"), "Database", 2));
			ExceptionDialog dialog = waitFor(ExceptionDialog.class, d -> "Database".equals(d.getTitle()));
			assertEquals(frame, dialog.getOwner());
			// An owner at (100, 50) puts the dialog at (120, 70), 20 pixels right of and below the
			// owner's corner.
			assertEquals(new Point(120, 70), dialog.getLocation());
			JLabel icon = onEdt(() -> find(dialog, JLabel.class).get(0));
			assertTrue(icon.isVisible());
			assertTrue(icon.getIcon() != null);
			press(button(dialog, JButton.class, "OK"));
			SwingDriver.waitUntilClosed(dialog);
		} finally {
			// Disposed in finally so a failed check does not leave the frame showing.
			onEdt(() -> {
				frame.dispose();
				return null;
			});
		}
	}
}
