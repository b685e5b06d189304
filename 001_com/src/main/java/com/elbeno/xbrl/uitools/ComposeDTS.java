/*
 * Collects entry points as URIs in a list model that backs the on-screen list. The file, URL and
 * database actions all pass through add, which drops duplicates, and Remove deletes the selected
 * entries. Because the dialog is modal, setVisible(true) blocks until OK or Cancel disposes it.
 * After that, callers read getStatus, getURLs and getDTSName. The database source appears only
 * once setDbExp has been given an explorer.
 */
package com.elbeno.xbrl.uitools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Modal dialog to compose a DTS: the user builds a list of entry points (files, URLs, or
 * documents already stored in the database when a DatabaseDocumentExplorer is set) and may give
 * the DTS a name. getStatus() is 1 after OK with at least one entry point, 0 otherwise.
 */
public class ComposeDTS extends JDialog {

	private static final long serialVersionUID = -8018442300873532017L;
	/**
	 * Set to 1 only by the OK button, after it has checked that the list is not empty.
	 */
	private int status = 0;
	private DefaultListModel<URI> entryPoints = new DefaultListModel<URI>();
	private JList<URI> jListEntryPoints = null;
	private JTextField jTextFieldName = null;
	private JButton jButtonDatabase = null;
	private DatabaseDocumentExplorer dbExp = null;
	/**
	 * Static, so the last folder used for files is shared by every ComposeDTS and remembered
	 * between dialogs.
	 */
	private static File lastDirectory = null;

	public ComposeDTS(Frame owner) {
		super(owner, "Compose DTS", true);
		jListEntryPoints = new JList<URI>(entryPoints);
		jTextFieldName = new JTextField(30);

		JButton jButtonFiles = new JButton("Add files...");
		jButtonFiles.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				addFiles();
			}
		});
		JButton jButtonURL = new JButton("Add URL...");
		jButtonURL.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				addURL();
			}
		});
		jButtonDatabase = new JButton("Add from database...");
		// Hidden until setDbExp receives a non-null explorer.
		jButtonDatabase.setVisible(false);
		jButtonDatabase.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				addFromDatabase();
			}
		});
		JButton jButtonRemove = new JButton("Remove");
		jButtonRemove.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// The selected values are collected into a list first, so removing them one by one
				// does not disturb the iteration.
				for (URI u : jListEntryPoints.getSelectedValuesList()) {
					entryPoints.removeElement(u);
				}
			}
		});
		JPanel side = new JPanel(new GridLayout(0, 1, 4, 4));
		side.add(jButtonFiles);
		side.add(jButtonURL);
		side.add(jButtonDatabase);
		side.add(jButtonRemove);
		JPanel sideTop = new JPanel(new BorderLayout());
		sideTop.add(side, BorderLayout.NORTH);

		JPanel name = new JPanel(new FlowLayout(FlowLayout.LEFT));
		name.add(new JLabel("DTS name:"));
		name.add(jTextFieldName);

		JButton jButtonOk = new JButton("OK");
		jButtonOk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// OK with an empty list shows a warning and leaves the dialog open, with the
				// status unchanged.
				if (entryPoints.size() == 0) {
					JOptionPane.showMessageDialog(ComposeDTS.this, "Add at least one document to the DTS", "Compose DTS", JOptionPane.WARNING_MESSAGE);
					return;
				}
				status = 1;
				dispose();
			}
		});
		JButton jButtonCancel = new JButton("Cancel");
		jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				status = 0;
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(jButtonOk);
		buttons.add(jButtonCancel);
		JPanel south = new JPanel(new BorderLayout());
		south.add(name, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);

		JPanel content = new JPanel(new BorderLayout(6, 6));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(new JLabel("Documents of the DTS (entry points):"), BorderLayout.NORTH);
		content.add(new JScrollPane(jListEntryPoints), BorderLayout.CENTER);
		content.add(sideTop, BorderLayout.EAST);
		content.add(south, BorderLayout.SOUTH);
		setContentPane(content);
		setSize(620, 360);
		setLocationRelativeTo(owner);
	}

	/**
	 * Offers the documents stored in the database as a further source of entry points.
	 */
	public void setDbExp(DatabaseDocumentExplorer dbExp) {
		this.dbExp = dbExp;
		jButtonDatabase.setVisible(dbExp != null);
	}

	public int getStatus() {
		return status;
	}

	public URI[] getURLs() {
		URI[] r = new URI[entryPoints.size()];
		// The array keeps the order in which the entry points were added.
		entryPoints.copyInto(r);
		return r;
	}

	/**
	 * @return the name typed for the DTS, or null when none was given
	 */
	public String getDTSName() {
		String n = jTextFieldName.getText().trim();
		// A blank or whitespace-only name counts as no name.
		return n.length() == 0 ? null : n;
	}

	private void add(URI u) {
		// Equal URIs are added once, so picking the same file twice leaves a single entry.
		if (!entryPoints.contains(u)) {
			entryPoints.addElement(u);
		}
	}

	private void addFiles() {
		JFileChooser fc = new JFileChooser(lastDirectory);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(true);
		fc.setDialogTitle("Select documents to add to the DTS");
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			for (File f : fc.getSelectedFiles()) {
				add(f.toURI());
				// Updated for each chosen file, so the next chooser opens in the folder of the
				// last one.
				lastDirectory = f.getParentFile();
			}
		}
	}

	private void addURL() {
		String s = JOptionPane.showInputDialog(this, "URL of the document:", "Add URL", JOptionPane.QUESTION_MESSAGE);
		if (s == null || s.trim().length() == 0) return;
		try {
			URI u = new URI(s.trim());
			// A string that is not an absolute URI, such as docs/a.xsd, is taken as a file path
			// and turned into a file URI resolved against the working directory.
			if (!u.isAbsolute()) {
				u = new File(s.trim()).toURI();
			}
			add(u);
		} catch (URISyntaxException e) {
			// Malformed input shows the parser's message and adds nothing.
			JOptionPane.showMessageDialog(this, e.getMessage(), "Wrong URL", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void addFromDatabase() {
		if (dbExp == null) return;
		// The stored documents are read again before each showing, so the list is current.
		dbExp.refresh();
		// The explorer panel itself is the message of the confirm dialog; its selection is added
		// only when the user presses OK.
		if (JOptionPane.showConfirmDialog(this, dbExp, "Documents stored in the database", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			for (URI u : dbExp.getSelectedURIs()) {
				add(u);
			}
		}
	}
}
