/*
 * Drives the licence windows through the SwingDriver helpers against a LicenseServerStandIn on its
 * default port, with a fresh temporary xbrl.rs.home and the request address pointed at that
 * server. Each test sets the licence state with TestLicence and launches CheckLicense or
 * CheckLicenseDialog. It then waits for the LicenseErrorDialog and checks its text and buttons.
 * Two tests go on through the request wizard or the renewal until the server's refusal is shown.
 * The server field is shared by all tests, one test stops and restarts it, and every window is
 * disposed after each test.
 */
package com.rs.lic;

import static com.elbeno.xbrl.gui.basic.SwingDriver.button;
import static com.elbeno.xbrl.gui.basic.SwingDriver.find;
import static com.elbeno.xbrl.gui.basic.SwingDriver.onEdt;
import static com.elbeno.xbrl.gui.basic.SwingDriver.press;
import static com.elbeno.xbrl.gui.basic.SwingDriver.pressLater;
import static com.elbeno.xbrl.gui.basic.SwingDriver.waitFor;
import static com.elbeno.xbrl.gui.basic.SwingDriver.waitForMessage;
import static com.elbeno.xbrl.gui.basic.SwingDriver.waitUntilClosed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.licenses.standin.LicenseServerStandIn;

/**
 * The licence tools' windows as a user drives them (under Xvfb): the status dialog (CheckLicense,
 * CheckLicenseDialog), the request wizard and the renewal, which reach the licence server stand-in on loopback and
 * show its refusal. No licence file is made: the status is the real "no licence" one, or the test's licensed state.
 */
public class LicenseDialogsTest {

	/**
	 * Shared by all tests. aLicensedUserCanRenewAndTheServerRefuses replaces it with a newly
	 * started instance, so stopServer stops whichever instance is current.
	 */
	private static LicenseServerStandIn server;

	@BeforeClass
	public static void startServer() throws Exception {
		// An empty temporary home directory, so the tools find no licence file there.
		System.setProperty("xbrl.rs.home", Files.createTempDirectory("xbrlhome").toString());
		server = LicenseServerStandIn.start(LicenseServerStandIn.DEFAULT_PORT);
		// Points the licence tools' request address at the server that was just started, using the
		// address it reports.
		System.setProperty("com.rs.lic.requestURL", server.getRequestAddress());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// Clears the address and resets the verifier's features, so later test classes in the same
		// JVM do not inherit this class's licence state.
		System.clearProperty("com.rs.lic.requestURL");
		TestLicence.revoke();
	}

	@After
	public void closeWindows() throws Exception {
		// Runs on the event dispatch thread and closes every open window, so a dialog from one
		// test is not left open for the next.
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}

	private static String text(JTextPane pane) throws Exception {
		// Reads the whole document of the pane, from offset 0 through its length, on the event
		// dispatch thread.
		return onEdt(() -> {
			Document d = pane.getDocument();
			return d.getText(0, d.getLength());
		});
	}

	/** The field placed right after its label, as the forms are laid out. */
	private static JTextField field(Container form, String label) {
		// Takes the first JLabel whose text equals label exactly and returns the next component in
		// that label's parent. A sibling that is not a JTextField raises ClassCastException, and a
		// label that is the last child raises ArrayIndexOutOfBoundsException.
		for (JLabel l : find(form, JLabel.class)) {
			if (label.equals(l.getText())) {
				Component[] siblings = l.getParent().getComponents();
				return (JTextField) siblings[Arrays.asList(siblings).indexOf(l) + 1];
			}
		}
		throw new AssertionError("no field " + label);
	}

	private static void type(JTextField f, String text) throws Exception {
		onEdt(() -> {
			f.setText(text);
			return null;
		});
	}

	private static void acceptPolicies(Container dialog) throws Exception {
		// Presses each checkbox once. On a freshly opened form this ticks every policy box, and
		// the tests show that this is what enables Online or OK.
		for (JCheckBox box : find(dialog, JCheckBox.class)) {
			press(box);
		}
	}

	private static void close(JOptionPane message) throws Exception {
		// Dismisses a message by pressing OK in the window that holds the option pane.
		press(button(SwingUtilities.getWindowAncestor(message), JButton.class, "OK"));
	}

	private static Set<File> responsePages() {
		Set<File> pages = new HashSet<>();
		// listFiles returns null when the temporary directory cannot be listed, and in that case
		// the result is an empty set.
		File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("LicenseResponse-"));
		if (files != null) {
			pages.addAll(Arrays.asList(files));
		}
		return pages;
	}

	@Test
	public void withoutLicenceTheStatusDialogOffersARequestThatTheServerRefuses() throws Exception {
		// Revokes first so that licence state left by another test class cannot show up in the
		// dialog.
		TestLicence.revoke();
		CheckLicense.main(new String[0]);
		// The filter d -> true accepts the first LicenseErrorDialog found.
		LicenseErrorDialog status = waitFor(LicenseErrorDialog.class, d -> true);
		assertEquals("License", status.getTitle());
		String shown = text(find(status, JTextPane.class).get(0));
		assertTrue(shown, shown.contains("No license file was found. Click on Request to request a license"));
		assertFalse(button(status, JButton.class, "Delete").isEnabled());
		assertTrue(button(status, JButton.class, "Install").isShowing());
		JButton request = button(status, JButton.class, "Request");
		assertTrue(request.isEnabled());

		// The status dialog must close once step 1 opens, and step 1 must close once the
		// evaluation form opens. The two waitUntilClosed calls check both.
		pressLater(request);
		RequestLicenseDialogStep1 step1 = waitFor(RequestLicenseDialogStep1.class, d -> true);
		waitUntilClosed(status);
		pressLater(button(step1, JButton.class, "Evaluation license"));
		RequestLicenseDialogStep2A form = waitFor(RequestLicenseDialogStep2A.class, d -> true);
		waitUntilClosed(step1);
		// closing the wizard ends the program (System.exit); this test's process has to live on
		onEdt(() -> {
			for (WindowListener l : form.getWindowListeners()) {
				form.removeWindowListener(l);
			}
			return null;
		});

		// Online stays disabled until the policy boxes are ticked.
		JButton online = button(form, JButton.class, "Online");
		assertFalse(online.isEnabled());
		acceptPolicies(form);
		assertTrue(online.isEnabled());
		type(field(form, "Name:"), "Ana");
		type(field(form, "Surname:"), "Pérez");
		type(field(form, "Company:"), "Example Ltd");
		type(field(form, "Phone:"), "+34 600 000 000");
		type(field(form, "E-mail:"), "ana@example");
		pressLater(online);
		// The first e-mail value is refused with an Invalid data message that must be dismissed
		// before trying again.
		JOptionPane invalid = waitForMessage();
		assertEquals("Please enter a valid e-mail address.", invalid.getMessage());
		assertEquals("Invalid data", ((java.awt.Dialog) SwingUtilities.getWindowAncestor(invalid)).getTitle());
		close(invalid);

		// Pages that already exist are recorded first, so only a page written by this request is
		// read.
		Set<File> before = responsePages();
		type(field(form, "E-mail:"), "ana@example.com");
		pressLater(online);
		// the answer is copied to a page that is then opened in the browser (there is none under Xvfb)
		String page = null;
		// Polls every 50 ms for up to 20000 ms.
		long end = System.currentTimeMillis() + 20000;
		while (page == null && System.currentTimeMillis() < end) {
			Set<File> now = responsePages();
			now.removeAll(before);
			for (File f : now) {
				String content = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				// A page counts only once it ends with </html>, so a file still being written is
				// read again on a later pass.
				if (content.endsWith("</html>")) {
					page = content;
				}
			}
			Thread.sleep(50);
		}
		assertTrue("no answer page was written", page != null);
		assertTrue(page, page.contains("<h1>Licence request refused</h1>"));
		assertTrue(page, page.contains("this licence server is a stand-in and issues no licences"));
	}

	/** The fields the renewal reads from the installed licence file (unsigned); here no file is installed. */
	private static void installedLicenceReads(LicenseErrorDialog status, Properties fields) throws Exception {
		// Reaches the RenewLicense object in the dialog's private renewLicenseAction field and
		// replaces its features with the given Properties. The renewal form then fills its e-mail
		// from them.
		Field action = LicenseErrorDialog.class.getDeclaredField("renewLicenseAction");
		action.setAccessible(true);
		Field features = RenewLicense.class.getDeclaredField("features");
		features.setAccessible(true);
		features.set(action.get(status), fields);
	}

	@Test
	public void theRevokedPreviewShowsTheTokenAndOffersNoRenewal() throws Exception {
		// grant sets API and OFFLINE. With that state the preview reports revocation, prints this
		// machine's token and disables Renew.
		TestLicence.grant("API");
		CheckLicenseDialog.main(new String[0]);
		LicenseErrorDialog status = waitFor(LicenseErrorDialog.class, d -> true);
		String shown = text(find(status, JTextPane.class).get(0));
		assertTrue(shown, shown.contains("The license has been revoked"));
		assertTrue(shown, shown.contains("Token: " + MacBasedComputerToken.newLicenseToken()));
		assertTrue(button(status, JButton.class, "Delete").isEnabled());
		assertTrue(button(status, JButton.class, "Install").isShowing());
		assertFalse(button(status, JButton.class, "Renew").isEnabled());
		press(button(status, JButton.class, "Close"));
		waitUntilClosed(status);
	}

	@Test
	public void aLicensedUserCanRenewAndTheServerRefuses() throws Exception {
		// The status text joins Name, Company and Email on one line, as the assertion below
		// expects.
		Properties licensed = new Properties();
		licensed.setProperty("API", "true");
		licensed.setProperty("OFFLINE", "true");
		licensed.setProperty("Name", "Ana Perez");
		licensed.setProperty("Company", "Example Ltd");
		licensed.setProperty("Email", "old@example.com");
		licensed.setProperty("Expiration", "never");
		TestLicence.set(licensed);
		CheckLicense.main(new String[0]);
		LicenseErrorDialog status = waitFor(LicenseErrorDialog.class, d -> true);
		String shown = text(find(status, JTextPane.class).get(0));
		assertTrue(shown, shown.contains("Licensed to: Ana Perez Example Ltd old@example.com"));
		// Once a licence is present, Install is hidden rather than disabled, and Renew is enabled.
		assertFalse(button(status, JButton.class, "Install").isShowing());
		JButton renew = button(status, JButton.class, "Renew");
		assertTrue(renew.isEnabled());

		// The renewal's view of the licence is set apart from the verifier's. The e-mail field
		// must start with this Email value.
		Properties fields = new Properties();
		fields.setProperty("Name", "host1");
		fields.setProperty("Email", "old@example.com");
		installedLicenceReads(status, fields);
		pressLater(renew);
		RenewLicenseDialog ask = waitFor(RenewLicenseDialog.class, d -> true);
		JTextField email = find(ask, JTextField.class).get(0);
		assertEquals("old@example.com", email.getText());
		JButton ok = button(ask, JButton.class, "OK");
		// OK stays disabled until the policy boxes are ticked.
		assertFalse(ok.isEnabled());
		acceptPolicies(ask);
		assertTrue(ok.isEnabled());
		type(email, "new@example.com");
		pressLater(ok);
		// The server's error text follows a fixed prefix, and the message window is owned by the
		// status dialog.
		JOptionPane answer = waitForMessage();
		assertEquals("The license service answered with an error:\n"
				+ "ERROR: the licence cannot be renewed: this licence server is a stand-in and issues no licences", answer.getMessage());
		assertEquals(status, SwingUtilities.getWindowAncestor(answer).getOwner());
		close(answer);

		// the server is not running
		server.stop();
		// With the server stopped, the same steps end in a connection-refused message.
		try {
			pressLater(renew);
			ask = waitFor(RenewLicenseDialog.class, d -> true);
			acceptPolicies(ask);
			pressLater(button(ask, JButton.class, "OK"));
			answer = waitForMessage();
			assertEquals("An error occurred while contacting the license service:\nConnection refused\nPlease try again later...",
					answer.getMessage());
			close(answer);
		} finally {
			// Restarted in finally on the default port, so stopServer and any later test find a
			// running server even if an assertion above fails.
			server = LicenseServerStandIn.start(LicenseServerStandIn.DEFAULT_PORT);
		}
	}
}
