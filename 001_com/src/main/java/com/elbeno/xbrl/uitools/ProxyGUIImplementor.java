/*
 * Each instance lazily builds one settings manager, one dialog and one authenticator, under its
 * own lock. The dialog and the authenticator both get the manager through
 * getProxyConfigurationManager, so they share it. The authenticator answers a proxy request from
 * the stored user and password when a user is set. Any other request, or a proxy request with no
 * stored user, goes to a modal dialog on the event dispatch thread.
 */
package com.elbeno.xbrl.uitools;

import com.elbeno.xbrl.util.InternetProxySelector;
import com.elbeno.xbrl.util.ProxyConfigurationManager;

import java.awt.Frame;
import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The proxy part of an application window (HasProxyGUI): the settings stored in the user's
 * Proxy.properties, the dialog to edit them, and an authenticator that answers proxy password
 * requests with the stored user and password and asks the user for anything else.
 */
public class ProxyGUIImplementor implements HasProxyGUI {

	private final Frame owner;
	private ProxyConfigurationManager proxyConfigurationManager = null;
	private DlgProxySettings dlgProxySettings = null;
	private Authenticator authenticator = null;

	public ProxyGUIImplementor(Frame owner) {
		this.owner = owner;
	}

	/**
	 * Makes the JVM use the stored proxies.
	 */
	public void configureJavaProxy() {
		InternetProxySelector.make(getProxyConfigurationManager().getProxyProperties());
	}

	public synchronized ProxyConfigurationManager getProxyConfigurationManager() {
		if (proxyConfigurationManager == null) {
			proxyConfigurationManager = new ProxyConfigurationManager(ProxyConfigurationManager.getDefaultPropertiesFileName());
		}
		return proxyConfigurationManager;
	}

	public synchronized DlgProxySettings getDlgProxySettings() {
		if (dlgProxySettings == null) {
			dlgProxySettings = new DlgProxySettings(owner, getProxyConfigurationManager());
		}
		return dlgProxySettings;
	}

	public synchronized Authenticator getAuthenticator() {
		if (authenticator == null) {
			authenticator = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					// Only proxy requests use the stored credentials; a server request goes to
					// askUser even when a proxy user is stored.
					if (getRequestorType() == RequestorType.PROXY) {
						String user = getProxyConfigurationManager().getProxyProperties().getProperty(DlgProxySettings.proxyUser);
						String password = getProxyConfigurationManager().getProxyProperties().getProperty(DlgProxySettings.proxyPassword);
						// An empty user counts as no user, and a missing password becomes an empty
						// one, e.g. user "u" with no password gives ("u", empty array).
						if (user != null && user.length() > 0) {
							return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
						}
					}
					// Host "proxy" with prompt "Realm" shows "proxy: Realm"; with a null prompt it
					// shows just "proxy".
					return askUser(getRequestingHost() + (getRequestingPrompt() == null ? "" : ": " + getRequestingPrompt()));
				}
			};
		}
		return authenticator;
	}

	private PasswordAuthentication askUser(final String prompt) {
		// The one-element array carries the answer out of the runnable; it stays null when the
		// user cancels, and a null return gives no credentials.
		final PasswordAuthentication[] result = new PasswordAuthentication[1];
		Runnable r = new Runnable() {
			public void run() {
				JTextField user = new JTextField(20);
				JPasswordField password = new JPasswordField(20);
				JPanel p = new JPanel(new GridLayout(0, 1));
				p.add(new JLabel(prompt));
				p.add(new JLabel("User:"));
				p.add(user);
				p.add(new JLabel("Password:"));
				p.add(password);
				if (JOptionPane.showConfirmDialog(owner, p, "Authentication required", JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
					result[0] = new PasswordAuthentication(user.getText(), password.getPassword());
				}
			}
		};
		// On the event dispatch thread the dialog runs directly, because invokeAndWait would throw
		// there; other threads block until the user answers.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (InterruptedException e) {
				// Whatever result[0] holds is then returned, which is null unless the dialog had
				// already finished.
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			}
		}
		return result[0];
	}
}
