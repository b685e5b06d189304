/*
 * Edits the first proxy entry (the keys ending in 0) plus the shared no-proxy, user and password
 * keys. Each setVisible(true) reloads the fields from manager.getProxyProperties. OK runs store,
 * which validates the input, writes the whole property set back through the manager and passes it
 * to InternetProxySelector.make. Only a successful store hides the dialog with status 1.
 */
package com.elbeno.xbrl.uitools;

import com.elbeno.xbrl.util.InternetProxySelector;
import com.elbeno.xbrl.util.ProxyConfigurationManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal dialog to edit the proxy settings (InternetProxySelector keys): the proxy address, port
 * and type, the hosts reached without proxy, and the proxy user and password. OK stores them
 * through the ProxyConfigurationManager and makes the JVM use them; getStatus() is then 1.
 */
public class DlgProxySettings extends JDialog {

	private static final long serialVersionUID = 2297140442305301633L;
	/** property keys of the proxy user and password */
	public static final String proxyUser = InternetProxySelector.proxyPropertyHeader + "user";
	/**
	 * Both keys start with proxyPropertyHeader, so clearing the address in store also removes
	 * them.
	 */
	public static final String proxyPassword = InternetProxySelector.proxyPropertyHeader + "password";

	private final ProxyConfigurationManager manager;
	private int status = 0;
	private final JTextField jTextFieldAddress = new JTextField(25);
	private final JTextField jTextFieldPort = new JTextField(6);
	private final JComboBox<String> jComboBoxType = new JComboBox<String>(new String[] { "HTTP", "SOCKS" });
	private final JTextField jTextFieldNoProxyFor = new JTextField(25);
	private final JTextField jTextFieldUser = new JTextField(15);
	private final JPasswordField jPasswordField = new JPasswordField(15);

	public DlgProxySettings(Frame owner, ProxyConfigurationManager manager) {
		super(owner, "Proxy settings", true);
		this.manager = manager;
		JPanel fields = new JPanel(new GridBagLayout());
		fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		addRow(fields, 0, "Proxy address (empty: no proxy):", jTextFieldAddress);
		addRow(fields, 1, "Port:", jTextFieldPort);
		addRow(fields, 2, "Type:", jComboBoxType);
		addRow(fields, 3, "No proxy for (host;host):", jTextFieldNoProxyFor);
		addRow(fields, 4, "User:", jTextFieldUser);
		addRow(fields, 5, "Password:", jPasswordField);

		JButton jButtonOk = new JButton("OK");
		jButtonOk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (store()) {
					status = 1;
					// Hiding rather than disposing lets the same dialog be shown again; setVisible
					// refills it each time.
					setVisible(false);
				}
			}
		});
		JButton jButtonCancel = new JButton("Cancel");
		jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				status = 0;
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(jButtonOk);
		buttons.add(jButtonCancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Lays out one row: the label in column 0, and the field in column 1, stretched horizontally
	 * and taking all extra width.
	 */
	private static void addRow(JPanel p, int row, String label, java.awt.Component c) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = row;
		gc.gridx = 0;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(2, 2, 2, 6);
		p.add(new JLabel(label), gc);
		gc.gridx = 1;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.weightx = 1;
		p.add(c, gc);
	}

	/**
	 * Each showing starts from the stored settings.
	 */
	public void setVisible(boolean b) {
		if (b) {
			// Reset on each showing, so a showing not ended by OK reports 0 whatever the previous
			// one returned.
			status = 0;
			Properties p = manager.getProxyProperties();
			jTextFieldAddress.setText(p.getProperty(InternetProxySelector.proxyAddress + 0, ""));
			// When no port is stored, the field offers 8080.
			jTextFieldPort.setText(p.getProperty(InternetProxySelector.proxyPort + 0, "8080"));
			// Any stored type other than SOCKS, in any letter case, shows as HTTP.
			jComboBoxType.setSelectedItem("SOCKS".equalsIgnoreCase(p.getProperty(InternetProxySelector.proxyType + 0)) ? "SOCKS" : "HTTP");
			jTextFieldNoProxyFor.setText(p.getProperty(InternetProxySelector.noProxyFor, ""));
			jTextFieldUser.setText(p.getProperty(proxyUser, ""));
			jPasswordField.setText(p.getProperty(proxyPassword, ""));
		}
		super.setVisible(b);
	}

	/**
	 * @return 1 when the last showing ended with OK, 0 otherwise
	 */
	public int getStatus() {
		return status;
	}

	private boolean store() {
		Properties p = new Properties();
		// Starts from a copy of the stored settings, so the keys this dialog does not edit are
		// kept.
		p.putAll(manager.getProxyProperties());
		String address = jTextFieldAddress.getText().trim();
		if (address.length() == 0) {
			// no proxy: every proxy entry goes
			for (Object k : p.keySet().toArray()) {
				if (((String) k).startsWith(InternetProxySelector.proxyPropertyHeader)) p.remove(k);
			}
		} else {
			try {
				// Only checks that the port parses as an int: 8080 passes, while 80a shows the
				// error and keeps the dialog open. The trimmed text is what gets stored.
				Integer.parseInt(jTextFieldPort.getText().trim());
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this, "The port must be a number", "Proxy settings", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			p.setProperty(InternetProxySelector.proxyAddress + 0, address);
			p.setProperty(InternetProxySelector.proxyPort + 0, jTextFieldPort.getText().trim());
			p.setProperty(InternetProxySelector.proxyType + 0, (String) jComboBoxType.getSelectedItem());
			// Empty fields remove their keys instead of storing empty values.
			setOrRemove(p, InternetProxySelector.noProxyFor, jTextFieldNoProxyFor.getText().trim());
			setOrRemove(p, proxyUser, jTextFieldUser.getText().trim());
			// The password is stored as typed, without trimming.
			setOrRemove(p, proxyPassword, new String(jPasswordField.getPassword()));
		}
		// Both branches end here and return true; only the bad-port case returns false.
		manager.setProxyProperties(p);
		InternetProxySelector.make(p);
		return true;
	}

	private static void setOrRemove(Properties p, String key, String value) {
		// Shared by the optional keys: an empty string removes the key.
		if (value.length() == 0) p.remove(key);
		else p.setProperty(key, value);
	}
}
