/*
 * Swing action and command-line entry that renews the installed license through a web service. The
 * license file is parsed lazily into the shared features map; a null map means no license was
 * found or it could not be read, and renewal is then skipped. actionPerformed asks for a new
 * e-mail in RenewLicenseDialog and calls renew, while main does the same non-interactively, taking
 * the new e-mail from the first argument. renew shows an optional loading bar, runs the service
 * call on a SwingWorker and reports the outcome on the event thread. For serial-based renewals the
 * returned license text is written to the user license file, and listeners learn the outcome
 * through the INSTALLLICENSERESULT property change.
 */
package com.rs.lic;

import com.elbeno.licenses.WebServiceResellerInterface;
import com.elbeno.licenses.WebServiceResellerService;
import com.elbeno.xbrl.gui.basic.AppContext;
import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.gui.interfaces.HasLoadingBar;
import com.elbeno.xbrl.gui.interfaces.HasPreAction;
import com.elbeno.xbrl.gui.interfaces.Stopable;
import com.elbeno.xbrl.util.RSStaticAndUser;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RenewLicense extends AbstractAction {

	private static final long serialVersionUID = 1891809379877358079L;

	/**
	 * Property name under which FILE_COPIED or FILE_COPIED_ERROR is fired after a serial-based
	 * renewal.
	 */
	public static final String INSTALLLICENSERESULT = "InstallResult";

	private Window parent;

	/**
	 * Dialog the action was opened from; renew may dispose it and null it while the service call
	 * runs.
	 */
	private Dialog previous;

	/**
	 * Cached license key/value pairs; null until loaded or after a failed load.
	 */
	private Properties features = null;

	public RenewLicense(Dialog previous, Window parent) {
		super(Messages.getString("RENEW_LICENSE_BUTTON")); //$NON-NLS-1$
		putValue(Action.SHORT_DESCRIPTION, Messages.getString("RENEW_LICENSE_TOOLTIP")); //$NON-NLS-1$
		this.parent = parent;
		this.previous = previous;
	}

	/**
	 * Searches in order: the license as a context class loader resource, then XBRLlicense.lic in
	 * the XBRLLIBRARYPATH directory (or the working directory if unset), then the per-user copy.
	 * The first source found is parsed as windows-1252; if none is found, features stays null.
	 */
	private void loadLicenseNoVerify() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
			cl = ClassLoader.getSystemClassLoader();
		InputStream is = null;
		try {
			if (cl != null) {
				is = cl.getResourceAsStream("XBRLlicense.lic"); //$NON-NLS-1$
				if (is != null) {
					BufferedReader rd = null;
					try {
						rd = new BufferedReader(new InputStreamReader(is, "windows-1252")); //$NON-NLS-1$
					} catch (UnsupportedEncodingException e1) {
						return;
					}

					loadLicense(rd);
					return;
				}
			}
			String libPath = System.getenv("XBRLLIBRARYPATH"); //$NON-NLS-1$
			String fileName = "XBRLlicense.lic"; //$NON-NLS-1$

			// Example: "/opt/lib" gives "/opt/lib/XBRLlicense.lic"; a value already ending in the
			// separator is not given a second one.
			if (libPath != null) {
				if (libPath.endsWith(File.separator))
					fileName = libPath + fileName;
				else
					fileName = libPath + File.separator + fileName;
			}

			File licence = new File(fileName);

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(licence);
				InputStreamReader rd = new InputStreamReader(fis, "windows-1252"); //$NON-NLS-1$
				loadLicense(new BufferedReader(rd));
				rd.close();
			} catch (FileNotFoundException e) {

				// Falls back to the per-user license location, the same file that doCopy writes.
				String propfilename = RSStaticAndUser.getUserPropertiesFileName("XBRLlicense.lic"); //$NON-NLS-1$
				File propFile = new File(propfilename);
				FileInputStream inputStream = null;
				try {
					inputStream = new FileInputStream(propFile);
					InputStreamReader prd = new InputStreamReader(inputStream, "windows-1252"); //$NON-NLS-1$
					loadLicense(new BufferedReader(prd));
					prd.close();
				} catch (FileNotFoundException e1) {
					features = null;
				} catch (UnsupportedEncodingException e1) {
				} catch (IOException e1) {
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e1) {
							// Do nothing
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						// Do nothing
					}
				}
			}
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				// Do nothing
			}
		}
	}

	private void loadLicense(BufferedReader rd) {
		features = new Properties();
		String line;

		try {
			while ((line = rd.readLine()) != null) {
				if (line.trim().indexOf('#') == 0 || line.trim().indexOf('!') == 0) {
					// skip comment lines
					continue;
				}
				int i = line.indexOf('=');
				String value;
				String name;
				if (i > 0) {
					name = line.substring(0, i).trim();
					value = line.substring(i + 1).trim();
				} else {
					name = line.trim();
					value = ""; //$NON-NLS-1$
				}
				if (!"".equals(name)) //$NON-NLS-1$
					features.setProperty(name, value);
			}
		} catch (IOException e) {
			// A read failure discards the partly filled map, so callers treat it as no license.
			features = null;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Lets the originating dialog run its own step before the license is read.
		if (previous instanceof HasPreAction)
			((HasPreAction) previous).preAction(e);
		if (features == null)
			loadLicenseNoVerify();
		// Without a readable license there is no old e-mail or token to send, so the action
		// silently does nothing.
		if (features == null) {
			return;
		}
		String email = features.getProperty("Email"); //$NON-NLS-1$

		RenewLicenseDialog dlg = new RenewLicenseDialog(previous == null ? parent : previous);

		dlg.setEmail(email);
		dlg.setVisible(true);
		// Only an OK status renews, sending the license's e-mail as the old address and the edited
		// one as the new.
		if (dlg.getStatus() == RenewLicenseDialog.Status.OK) {
			renew(email, dlg.getEmail());
		}
	}

	public static void main(String[] args) {

		// Installs a logging loading bar so renew reports progress even without the application
		// window.
		AppContext.setApplication(new AppContextObject());
		String newEmail = null;
		if (args.length > 0)
			newEmail = args[0];
		RenewLicense renewLic = new RenewLicense(null, null);
		if (renewLic.features == null)
			renewLic.loadLicenseNoVerify();
		if (renewLic.features == null) {
			return;
		}
		String oldEmail = renewLic.features.getProperty("Email"); //$NON-NLS-1$
		if (newEmail == null)
			newEmail = oldEmail;
		renewLic.renew(oldEmail, newEmail);

	}
	
	/**
	 * WrapBar is a mutable holder because the anonymous worker can only capture final locals;
	 * renewMode stays 0 if the call fails before choosing a mode.
	 */
	private void renew(final String oldEmail, final String newEmail) {
		class WrapBar {
			DTSLoadingBarInterface bar = null;
			Dialog copyOfPrevious;
			int renewMode; // 1 = renew by e-mail, 2 = renew from serial
		};
		final WrapBar wrap = new WrapBar();
		Object cl = AppContext.getApplication();
		// The bar is used only when the application provides one; then the originating dialog is
		// hidden and parked in the holder until done restores it.
		if (cl instanceof HasLoadingBar) {
			wrap.bar = ((HasLoadingBar) cl).getLoadingBar();
			wrap.bar.setValue(0.0f);
			wrap.bar.setMessage(Messages.getString("RenewLicense.contactingService"), //$NON-NLS-1$
					Messages.getString("RenewLicense.pleaseWait")); //$NON-NLS-1$
			// No stop target is given, so the bar offers no way to cancel the call.
			wrap.bar.setStopable(null);
			wrap.bar.setVisible(true);
			if (previous != null) {
				previous.dispose();
				wrap.copyOfPrevious = previous;
				previous = null;
			}
		}
		(new SwingWorker<String, Void>() {

			@Override
			protected String doInBackground() throws Exception {
				WebServiceResellerService service = new WebServiceResellerService();
				WebServiceResellerInterface port = service.getWebServiceResellerPort();
				String hostname = features.getProperty("Name"); //$NON-NLS-1$
				String ctoken = features.getProperty("Ctoken"); //$NON-NLS-1$
				// ctoken is the token stored in the license, or a new one if absent; ctoken2 is
				// the same value when it verifies for this machine, or a fresh token otherwise.
				// Both are sent so the service receives both the old and the current token.
				if (ctoken == null) {
					ctoken = MacBasedComputerToken.newLicenseToken();
				}
				String ctoken2 = ctoken;
				if (!MacBasedComputerToken.verifyLicenseToken(ctoken)) {
					ctoken2 = MacBasedComputerToken.newLicenseToken();
				}
				if (wrap.bar != null) {
					// Half-way mark, after the token work and before the network call.
					wrap.bar.setValue(50.0f);
				}
				String serialNumber = features.getProperty("Serial"); //$NON-NLS-1$
				// Without a serial the service is asked to renew by e-mail (mode 1); otherwise by
				// serial (mode 2), which returns the license text directly.
				if (serialNumber == null) {
					wrap.renewMode = 1;
					return port.renewLicense(hostname, oldEmail, newEmail, ctoken, ctoken2);
				}
				wrap.renewMode = 2;
				return port.renewLicenseFromSerial(serialNumber, hostname, oldEmail, newEmail, ctoken, ctoken2);
			}

			@Override
			protected void done() {
				// Chosen before previous is restored, so while the bar was shown messages go to
				// the parent window, not the disposed dialog.
				Window dialogForMessages = previous == null ? parent : previous;
				if (wrap.bar != null) {
					wrap.bar.setVisible(false);
					wrap.bar = null;
					previous = wrap.copyOfPrevious;
				}
				String s;
				try {
					s = get();
					if (!s.startsWith("OK")) { //$NON-NLS-1$
						// Example: "ERROR: java.lang.Exception Expired" is shown as "ERROR:
						// Expired".
						if (s.startsWith("ERROR: java.lang.Exception ")) { //$NON-NLS-1$
							s = "ERROR: " + s.substring("ERROR: java.lang.Exception ".length()); //$NON-NLS-1$ //$NON-NLS-2$
						}
						JOptionPane.showMessageDialog(dialogForMessages, Messages.getString("RenewLicense.licenseServiceError") + ":\n" + s, //$NON-NLS-1$ //$NON-NLS-2$
								Messages.getString("RenewLicense.WARNING"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
					} else {
						// In e-mail mode the new license arrives by mail, so the user is only told
						// to watch for it.
						if (wrap.renewMode == 1) {
							JOptionPane.showMessageDialog(dialogForMessages,
									Messages.getString("RenewLicense.monitorEmail"), Messages.getString("RenewLicense.INFORMATION"), //$NON-NLS-1$ //$NON-NLS-2$
									JOptionPane.INFORMATION_MESSAGE);
						}
						if (wrap.renewMode == 2) {
							// write the returned license directly to the user license file
							if (!doCopy(s)) {
								firePropertyChange(INSTALLLICENSERESULT, null, InstallLicense.InstallLicenseResult.FILE_COPIED_ERROR);
								JOptionPane.showMessageDialog(
										previous,
										Messages.getString("INSTALL_LICENSE_LICENSE_NOT_INSTALLED_ERRORS"), //$NON-NLS-1$
										Messages.getString("INSTALL_LICENSE_LICENSE_ACTION_CONFIRMATION"), //$NON-NLS-1$
										JOptionPane.INFORMATION_MESSAGE);
							}
						}
					}
				} catch (ExecutionException e) {
					// Follows the cause chain to its root; the ee != e1 test stops on an exception
					// that is its own cause.
					Throwable e1 = e;
					Throwable ee = e.getCause();
					while (ee != null && ee != e1) {
						e1 = ee;
						ee = e1.getCause();
					}
					JOptionPane.showMessageDialog(dialogForMessages,
							Messages.getString("RenewLicense.anErrorOccurred") + ":\n" + e1.getMessage() + "\n" + Messages.getString("RenewLicense.tryLater") + "...", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
							Messages.getString("RenewLicense.WARNING"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
				} catch (Exception e2) {
					JOptionPane.showMessageDialog(dialogForMessages,
							Messages.getString("RenewLicense.anErrorOccurred") + ":\n" + e2.getMessage() + "\n" + Messages.getString("RenewLicense.tryLater") + "...", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
							Messages.getString("RenewLicense.WARNING"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
				}
			}
		}).execute();
	}

	/**
	 * Overwrites the per-user license file with every line of content after the first, ending each
	 * with '\n'. Returns true, fires FILE_COPIED and confirms to the user only if all lines were
	 * written; any IOException returns false so the caller reports the failure.
	 */
	private boolean doCopy(String content) {
		boolean ret = false;
		String propfilename = RSStaticAndUser.getUserPropertiesFileName("XBRLlicense.lic"); //$NON-NLS-1$
		File propFile = new File(propfilename);
		try {
			FileOutputStream outputStream = new FileOutputStream(propFile);
			OutputStreamWriter phWriter;
			String line;
			try {
				phWriter = new OutputStreamWriter(outputStream, "windows-1252"); //$NON-NLS-1$
				try {
					StringReader r = new StringReader(content);
					BufferedReader br = new BufferedReader(r);
					line = br.readLine(); // skip the status line
					try {
						while ((line = br.readLine()) != null) {
							phWriter.write(line);
							phWriter.write('\n');

						}
						firePropertyChange(INSTALLLICENSERESULT, null, InstallLicense.InstallLicenseResult.FILE_COPIED);
						JOptionPane.showMessageDialog(previous,
								Messages.getString("INSTALL_LICENSE_LICENSE_INSTALLED"), //$NON-NLS-1$
								Messages.getString("INSTALL_LICENSE_LICENSE_ACTION_CONFIRMATION"), //$NON-NLS-1$
								JOptionPane.INFORMATION_MESSAGE);
						ret = true;
					} catch (IOException e) {
					}
				} finally {
					if (phWriter != null) {
						phWriter.close();
					}
				}
			} finally {
				if (outputStream != null) {
					outputStream.close();
				}
			}
		} catch (IOException e) {
		}
		return ret;
	}

	/**
	 * Loading bar host used by main: each getLoadingBar call returns a new bar that logs every
	 * call and keeps only its visible flag and value, while progress sections and the message
	 * stack are no-ops.
	 */
	private static class AppContextObject implements HasLoadingBar {
		Logger log = LogManager.getLogger(AppContext.class);
		@Override
		public DTSLoadingBarInterface getLoadingBar() {
			return new DTSLoadingBarInterface() {

				private boolean visible = false;
				private float value = 0.0f;

				@Override
				public void startProgressSection(float maximum) {
				}

				@Override
				public void setVisible(boolean vis) {
					log.info("setVisible " + vis);
					this.visible = vis;
				}

				@Override
				public void setValue(float newValue) {
					log.info("setValue " + newValue);
					this.value = newValue;
				}

				@Override
				public void setStopable(Stopable stopable) {
					log.info("setStopable " + stopable);
				}

				@Override
				public void setMessage(String message, String tip) {
					log.info("setMessage " + message + " tip "+ tip);
				}

				@Override
				public boolean isVisible() {
					log.info("isVisible " + visible);
					return visible;
				}

				@Override
				public float getValue() {
					log.info("getValue " + value);
					return value;
				}

				@Override
				public void endProgressSection() {
				}

				@Override
				public void hideStopButton() {
				}

				@Override
				public void popMessage() {
				}

				@Override
				public void pushMessage() {
				}
			};
		}

	}
}
