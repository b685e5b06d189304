/*
 * Modal dialog for editing the text of a filter query, with a button that replaces the text with
 * the default instance filter query from ExtractionEngine. The caller seeds the field with
 * setQuery, shows the dialog, and after it closes reads getStatus and getQuery. OK and Cancel
 * record the status and dispose the window. The text is not checked, so OK is always available.
 * Components are built lazily and reused by their getters.
 */
package com.elbeno.xbrl.extractor.gui;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.pojo.etl.ExtractionEngine;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public class DlgFilterQuery extends JDialog {
	private static final long serialVersionUID = -1491716361356077925L;
	/**
	 * StatusOk
	 */
	public static int OK = 0;
	/**
	 * Status cancel
	 */
	public static int CANCEL = -1;

	// contains the status of the dialog
	private int status = CANCEL;

	private JTextPane lblTypeTheQuery;
	private JTextField txtQuery;
	private JPanel panel;

	private JButton btnOk;
	private JButton btnCancel;
	private JButton btnQDefault;

	/**
	 * Constructor
	 */
	public DlgFilterQuery(Window parent) {
		// APPLICATION_MODAL blocks the caller in setVisible until a button disposes the dialog.
		super(parent, Dialog.ModalityType.APPLICATION_MODAL);
		initialize();

		Point p = ExceptionDialog.relativePosition(parent);
		this.setLocation(p);
	}

	/**
	 * init component of the window
	 */
	private void initialize() {
		// Column 0 holds the query field and takes the spare width, and the default-query button
		// sits beside it in column 1. The instruction text above and the button panel below span
		// both columns.
		this.setSize(400, 210);
		this.setTitle(Messages.getString("DlgFilterQuery.WindowTitle.text")); //$NON-NLS-1$
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 1.0, 1.0, 1.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);
		GridBagConstraints gbc_lblTypeTheQuery = new GridBagConstraints();
		gbc_lblTypeTheQuery.gridwidth = 2;
		gbc_lblTypeTheQuery.insets = new Insets(5, 5, 5, 5);
		gbc_lblTypeTheQuery.fill = GridBagConstraints.BOTH;
		gbc_lblTypeTheQuery.gridx = 0;
		gbc_lblTypeTheQuery.gridy = 0;
		getContentPane().add(getLblTypeTheQuery(), gbc_lblTypeTheQuery);
		GridBagConstraints gbc_txtQuery = new GridBagConstraints();
		gbc_txtQuery.insets = new Insets(0, 5, 5, 5);
		gbc_txtQuery.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtQuery.gridx = 0;
		gbc_txtQuery.gridy = 1;
		getContentPane().add(getTxtQuery(), gbc_txtQuery);
		GridBagConstraints gbc_btnQDefault = new GridBagConstraints();
		gbc_btnQDefault.insets = new Insets(0, 0, 5, 0);
		gbc_btnQDefault.gridx = 1;
		gbc_btnQDefault.gridy = 1;
		getContentPane().add(getBtnQDefault(), gbc_btnQDefault);
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.gridwidth = 2;
		gbc_panel.insets = new Insets(0, 5, 0, 5);
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 2;
		getContentPane().add(getPanel(), gbc_panel);
	}

	/**
	 * set the query to appear in the box
	 * 
	 * @param query
	 *            The query in text format
	 */
	public void setQuery(String query) {
		getTxtQuery().setText(query);
	}

	/**
	 * @return Returns status.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @return Returns the query text.
	 */
	public String getQuery() {
		// Returned exactly as typed; an empty string is possible, since nothing checks the text.
		return getTxtQuery().getText();
	}

	/**
	 * lblTypeTheQuery
	 */
	private JTextPane getLblTypeTheQuery() {
		if (lblTypeTheQuery == null) {
			lblTypeTheQuery = new JTextPane();
			// A disabled, non-editable, unfocusable text pane serves as a multi-line label: it
			// wraps the instruction text and is skipped by keyboard focus. The disabled text
			// colour is set to the normal control text colour so that it does not render greyed
			// out.
			lblTypeTheQuery.setRequestFocusEnabled(false);
			lblTypeTheQuery.setFocusable(false);
			lblTypeTheQuery.setDisabledTextColor(SystemColor.controlText);
			lblTypeTheQuery.setEnabled(false);
			lblTypeTheQuery.setText(Messages.getString("DlgFilterQuery.LblTypeTheQuery.text")); //$NON-NLS-1$
			lblTypeTheQuery.setEditable(false);
		}
		return lblTypeTheQuery;
	}

	/**
	 * txtQuery
	 */
	private JTextField getTxtQuery() {
		if (txtQuery == null) {
			txtQuery = new JTextField();
			txtQuery.setColumns(10);
		}
		return txtQuery;
	}

	/**
	 * panel
	 */
	private JPanel getPanel() {
		if (panel == null) {
			panel = new JPanel();
			panel.add(getBtnOk());
			panel.add(getBtnCancel());
		}
		return panel;
	}

	/**
	 * btnOk
	 */
	private JButton getBtnOk() {
		if (btnOk == null) {
			btnOk = new JButton(Messages.getString("DlgFilterQuery.BtnOk.text")); //$NON-NLS-1$
			btnOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Set before dispose so the caller reads OK when the modal call returns; any
					// other way of closing leaves CANCEL.
					status = OK;
					DlgFilterQuery.this.dispose();
				}
			});
			// Matches Cancel's width; getBtnCancel creates Cancel first if needed.
			btnOk.setPreferredSize(getBtnCancel().getPreferredSize());
		}
		return btnOk;
	}

	/**
	 * btnCancel
	 */
	private JButton getBtnCancel() {
		if (btnCancel == null) {
			btnCancel = new JButton(Messages.getString("DlgFilterQuery.BtnCancel.text")); //$NON-NLS-1$
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					status = CANCEL;
					DlgFilterQuery.this.dispose();
				}
			});
		}
		return btnCancel;
	}

	/**
	 * btnQDefault
	 */
	private JButton getBtnQDefault() {
		if (btnQDefault == null) {
			btnQDefault = new JButton(Messages.getString("DlgFilterQuery.BtnQDefault.text")); //$NON-NLS-1$
			btnQDefault.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Overwrites whatever the user typed with the default query; the status does
					// not change until OK or Cancel is pressed.
					getTxtQuery().setText(ExtractionEngine.getDefaultInstanceFilterQuery());
				}
			});
			btnQDefault.setToolTipText(Messages.getString("DlgFilterQuery.BtnQDefault.ToolTipText")); //$NON-NLS-1$
		}
		return btnQDefault;
	}
}
