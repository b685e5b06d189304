/*
 * Shows a modal dialog in which the user edits a query string, with a button that fills in the
 * default identifier query from ExtractionEngine. A caller builds it, may prefill the text with
 * setQuery, shows it, and once it closes reads getStatus and getQuery. OK and Cancel both dispose
 * the window and record which one was pressed in status. Each component is created lazily by its
 * getter, and initialize() places them in a three-row grid.
 */
package com.elbeno.xbrl.extractor.gui;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.pojo.etl.ExtractionEngine;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public class DlgQueryIdentifier extends JDialog {

	private static final long serialVersionUID = 7782944915288868178L;
	/**
	 * These are the two values getStatus can return once the dialog has closed.
	 */
	public static int OK = 0, CANCEL = -1;
	/**
	 * Starts as CANCEL, so closing the window any way other than the OK button reports cancel.
	 */
	private int status = CANCEL;
	private JTextPane lblTypeTheQuery;
	private JTextField txtQuery;
	private JPanel panel;
	private JButton btnOk;
	private JButton btnCancel;
	private JButton btnQDefault;
	

	/**
	 * Create the dialog.
	 * @wbp.parser.constructor
	 */
	public DlgQueryIdentifier(Window window) {
		// An application-modal dialog blocks the other windows of the application, and
		// setVisible(true) does not return until dispose() runs.
		super(window, Dialog.ModalityType.APPLICATION_MODAL);
		initialize();
		this.setLocation(ExceptionDialog.relativePosition(window));
	}
	
	private void initialize(){
		setSize(400, 195);
		setTitle(Messages.getString("DlgQueryIdentifier.WindowTitle.text")); //$NON-NLS-1$
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0, 0, 0};
		gridBagLayout.rowHeights = new int[] {0, 0, 0, 0};
		// Column 0 takes all extra width, so the text field stretches while the default-query
		// button keeps its preferred size.
		gridBagLayout.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		// The three rows share any extra height equally.
		gridBagLayout.rowWeights = new double[]{1.0, 1.0, 1.0, Double.MIN_VALUE};
		getContentPane().setLayout(gridBagLayout);
		GridBagConstraints gbc_txtpnSdfsdfsdf = new GridBagConstraints();
		// The explanatory text spans both columns across the top row.
		gbc_txtpnSdfsdfsdf.gridwidth = 2;
		gbc_txtpnSdfsdfsdf.insets = new Insets(5, 5, 5, 5);
		gbc_txtpnSdfsdfsdf.fill = GridBagConstraints.BOTH;
		gbc_txtpnSdfsdfsdf.gridx = 0;
		gbc_txtpnSdfsdfsdf.gridy = 0;
		getContentPane().add(getLblTypeTheQuery(), gbc_txtpnSdfsdfsdf);
		GridBagConstraints gbc_textField = new GridBagConstraints();
		gbc_textField.insets = new Insets(0, 5, 5, 5);
		gbc_textField.fill = GridBagConstraints.HORIZONTAL;
		gbc_textField.gridx = 0;
		gbc_textField.gridy = 1;
		getContentPane().add(getTxtQuery(), gbc_textField);
		GridBagConstraints gbc_btnDefaultQuery = new GridBagConstraints();
		// The default-query button sits beside the field in column 1, with no fill.
		gbc_btnDefaultQuery.insets = new Insets(0, 0, 5, 0);
		gbc_btnDefaultQuery.gridx = 1;
		gbc_btnDefaultQuery.gridy = 1;
		getContentPane().add(getBtnQDefault(), gbc_btnDefaultQuery);
		GridBagConstraints gbc_generalButtons = new GridBagConstraints();
		// The OK/Cancel panel spans both columns on the bottom row.
		gbc_generalButtons.gridwidth = 2;
		gbc_generalButtons.insets = new Insets(0, 5, 0, 5);
		gbc_generalButtons.fill = GridBagConstraints.BOTH;
		gbc_generalButtons.gridx = 0;
		gbc_generalButtons.gridy = 2;
		getContentPane().add(getPanel(), gbc_generalButtons);
	}
	
	/**
	 * Call this before showing the dialog to prefill the field.
	 */
	public void setQuery(String query){
		getTxtQuery().setText(query);
	}
	
	public int getStatus(){
		return status;
	}
	
	/**
	 * Returns the field text whatever the status, so check getStatus to see whether the user
	 * confirmed it.
	 */
	public String getQuery(){
		return getTxtQuery().getText();
	}
	
	private JTextPane getLblTypeTheQuery() {
		if (lblTypeTheQuery == null) {
			lblTypeTheQuery = new JTextPane();
			// The text pane acts as a multi-line label: it cannot take focus, and disabling it
			// stops editing and selection.
			lblTypeTheQuery.setRequestFocusEnabled(false);
			lblTypeTheQuery.setFocusable(false);
			// Keeps the disabled text in the normal control colour instead of greyed out.
			lblTypeTheQuery.setDisabledTextColor(SystemColor.controlText);
			lblTypeTheQuery.setEnabled(false);
			lblTypeTheQuery.setText(Messages.getString("DlgQueryIdentifier.LblTypeTheQuery.text")); //$NON-NLS-1$
			lblTypeTheQuery.setEditable(false);
		}
		return lblTypeTheQuery;
	}
	private JTextField getTxtQuery() {
		// Each getter creates its component on the first call and returns the same instance
		// afterwards.
		if (txtQuery == null) {
			txtQuery = new JTextField();
			txtQuery.setColumns(10);
		}
		return txtQuery;
	}
	private JPanel getPanel() {
		if (panel == null) {
			panel = new JPanel();
			panel.add(getBtnOk());
			panel.add(getBtnCancel());
		}
		return panel;
	}
	private JButton getBtnOk() {
		if (btnOk == null) {
			btnOk = new JButton(Messages.getString("DlgQueryIdentifier.BtnOk.text")); //$NON-NLS-1$
			btnOk.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					// Status is set before dispose() so the caller, resumed by the close, already
					// sees OK.
					status = OK;
					DlgQueryIdentifier.this.dispose();
				}
			});
			// Calling getBtnCancel() here creates Cancel first if needed, so OK takes Cancel's
			// preferred size and the two buttons match.
			btnOk.setPreferredSize(getBtnCancel().getPreferredSize());
		}
		return btnOk;
	}
	private JButton getBtnCancel() {
		if (btnCancel == null) {
			btnCancel = new JButton(Messages.getString("DlgQueryIdentifier.BtnCancel.text")); //$NON-NLS-1$
			btnCancel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					status = CANCEL;
					DlgQueryIdentifier.this.dispose();
				}
			});
		}
		return btnCancel;
	}
	private JButton getBtnQDefault() {
		if (btnQDefault == null) {
			btnQDefault = new JButton(Messages.getString("DlgQueryIdentifier.BtnQDefault.text")); //$NON-NLS-1$
			btnQDefault.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Overwrites whatever the user typed; the dialog stays open and status is
					// unchanged.
					getTxtQuery().setText(ExtractionEngine.getDefaultIdentifierQuery());
				}
			});
			btnQDefault.setToolTipText(Messages.getString("DlgQueryIdentifier.BtnQDefault.ToolTipText")); //$NON-NLS-1$
		}
		return btnQDefault;
	}
	
}
