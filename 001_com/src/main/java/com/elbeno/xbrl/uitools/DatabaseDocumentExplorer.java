/*
 * Reads the uri column of the documents table over plain JDBC and shows the URIs in a list, with a
 * status line below it. refresh runs the query on the calling thread and then updates the list on
 * the Swing event thread. getSelectedURIs hands the chosen entries to the caller.
 */
package com.elbeno.xbrl.uitools;

import com.elbeno.xbrl.util.RSStaticAndUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lists the URIs of the documents stored in the XBRL database, so that stored documents can be
 * picked as DTS entry points (see ComposeDTS.setDbExp). The connection settings are those of the
 * database settings file XBRLRepository.properties (hibernate.connection.*), with the same
 * defaults; the list is read when the explorer is made and again on refresh().
 */
public class DatabaseDocumentExplorer extends JPanel {

	private static final long serialVersionUID = 3985202437785563311L;
	private static final Logger log = LogManager.getLogger(DatabaseDocumentExplorer.class);
	/**
	 * Passed to RSStaticAndUser.getUserPropertiesFileName to locate the settings file.
	 */
	private static final String propertiesFileName = "XBRLRepository.properties";
	private final JList<URI> jListDocuments = new JList<URI>();
	private final JLabel jLabelStatus = new JLabel(" ");

	/**
	 * Reads the stored documents, then runs runWhenFinished (if not null).
	 */
	public DatabaseDocumentExplorer(Runnable runWhenFinished) {
		super(new BorderLayout(4, 4));
		JScrollPane sp = new JScrollPane(jListDocuments);
		sp.setPreferredSize(new Dimension(560, 300));
		add(sp, BorderLayout.CENTER);
		add(jLabelStatus, BorderLayout.SOUTH);
		// The read happens synchronously here, so runWhenFinished runs only after the query has
		// finished.
		refresh();
		if (runWhenFinished != null) {
			runWhenFinished.run();
		}
	}

	/**
	 * Reads the list of stored documents again.
	 */
	public void refresh() {
		String status;
		final Vector<URI> uris = new Vector<URI>();
		try {
			uris.addAll(readStoredDocuments());
			status = uris.size() + " stored documents";
		} catch (SQLException e) {
			log.error("Unable to read the stored documents", e);
			status = "Unable to read the stored documents: " + e.getMessage();
		}
		final String text = status;
		Runnable r = new Runnable() {
			public void run() {
				jListDocuments.setListData(uris);
				jLabelStatus.setText(text);
			}
		};
		// Swing components are touched only on the event thread: directly when the call is already
		// there, otherwise through a queued task.
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeLater(r);
	}

	/**
	 * @return the URIs selected in the list
	 */
	public List<URI> getSelectedURIs() {
		return jListDocuments.getSelectedValuesList();
	}

	private static Properties connectionProperties() {
		Properties p = new Properties();
		// Defaults that any matching key in the settings file overrides.
		p.setProperty("hibernate.connection.url", "jdbc:postgresql:xbrl");
		p.setProperty("hibernate.connection.username", "xbrl");
		p.setProperty("hibernate.connection.password", "xbrl");
		try (InputStream in = new FileInputStream(RSStaticAndUser.getUserPropertiesFileName(propertiesFileName))) {
			p.load(in);
		} catch (IOException e) {
			// IOException covers a missing or unreadable file; the defaults then stand.
			log.debug("No database settings file, using the defaults");
		}
		return p;
	}

	private static List<URI> readStoredDocuments() throws SQLException {
		Properties p = connectionProperties();
		String driver = p.getProperty("hibernate.connection.driver_class");
		// Without a driver_class setting, DriverManager must find a driver on its own.
		if (driver != null) {
			try {
				// Loading the class with initialization lets the driver register itself. A missing
				// class becomes an SQLException, so refresh reports it like any other database
				// error.
				Class.forName(driver, true, Thread.currentThread().getContextClassLoader());
			} catch (ClassNotFoundException e) {
				throw new SQLException("JDBC driver not found: " + driver, e);
			}
		}
		List<URI> r = new ArrayList<URI>();
		// Try-with-resources closes the result set, statement and connection in that order, also
		// on error.
		try (Connection c = DriverManager.getConnection(p.getProperty("hibernate.connection.url"),
				p.getProperty("hibernate.connection.username"), p.getProperty("hibernate.connection.password"));
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select uri from documents order by uri")) {
			while (rs.next()) {
				String u = rs.getString(1);
				// Null rows are skipped. Rows that do not parse as URIs are logged and skipped
				// too, so the count in the status line covers parsed URIs only.
				if (u == null) continue;
				try {
					r.add(new URI(u));
				} catch (URISyntaxException e) {
					log.warn("Stored document with a wrong URI: " + u);
				}
			}
		}
		return r;
	}
}
