/*
 * Modal dialog that asks for an email address and a policy acceptance, then reports which button
 * closed it through getStatus. From top to bottom it stacks the ask-email panel, the email field,
 * the policies panel and a button row in a single stretching column. Each component is built once
 * by its lazy getter, and initialize fixes their order. The caller fills the field with setEmail,
 * shows the dialog, and reads getStatus and getEmail once setVisible returns.
 */
package com.rs.lic;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RenewLicenseDialog extends JDialog {
	private static final long serialVersionUID = -7174959131923862364L;

	public enum Status {
		OK, CANCEL
	}

	private JPanel panel;
	private JButton btnOK;
	private JButton btnCancel;
	private Component horizontalGlue;

	/**
	 * Starts as CANCEL, so closing the window from its frame, without pressing a button, still
	 * reads as a cancel.
	 */
	private Status status = Status.CANCEL;
	private PanelAskEmail pnlAskEmail;
	private PoliciesPanel pnlPol;
	private JTextField txtEmail;

	public RenewLicenseDialog( Window win ) {
		// Application modality makes setVisible(true) block until a button calls dispose, so the
		// caller can read the status straight afterwards.
		super( win, ModalityType.APPLICATION_MODAL );
		initialize();
		this.setLocation( ExceptionDialog.relativePosition( win ) );
	}

	private void initialize() {
		setSize( 485, 247 );
		setTitle( Messages.getString( "RenewLicenseDialog.TITLE" ) );
		GridBagLayout gridBagLayout = new GridBagLayout();
		// The one column takes all extra width, and each row below uses HORIZONTAL fill, so every
		// row stretches across the dialog.
		gridBagLayout.columnWeights = new double[] { 1.0 };
		getContentPane().setLayout( gridBagLayout );

		GridBagConstraints gbc_panel2 = new GridBagConstraints();
		gbc_panel2.fill = GridBagConstraints.HORIZONTAL;
		gbc_panel2.insets = new Insets( 5, 5, 5, 5 );
		gbc_panel2.gridx = 0;
		gbc_panel2.gridy = 0;
		// The gridy values 0 to 3 set the top-to-bottom order: intro panel, email field, policies,
		// buttons.
		getContentPane().add( getPanelAskEmail(), gbc_panel2 );

		GridBagConstraints gbc_txtEmail = new GridBagConstraints();
		gbc_txtEmail.insets = new Insets( 0, 5, 5, 5 );
		gbc_txtEmail.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtEmail.gridx = 0;
		gbc_txtEmail.gridy = 1;
		getContentPane().add( getTxtEmail(), gbc_txtEmail );

		GridBagConstraints gbc_panelPolicity = new GridBagConstraints();
		gbc_panelPolicity.insets = new Insets( 0, 5, 5, 5 );
		gbc_panelPolicity.fill = GridBagConstraints.HORIZONTAL;
		gbc_panelPolicity.gridx = 0;
		gbc_panelPolicity.gridy = 2;
		getContentPane().add( getPanelPolicies(), gbc_panelPolicity );

		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.insets = new Insets( 0, 5, 5, 5 );
		gbc_panel.fill = GridBagConstraints.HORIZONTAL;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 3;
		getContentPane().add( getPanel(), gbc_panel );

	}

	private PoliciesPanel getPanelPolicies() {
		if( this.pnlPol == null ) {
			this.pnlPol = new PoliciesPanel();
			this.pnlPol.addItemListener( new ItemListener() {

				@Override
				public void itemStateChanged( ItemEvent e ) {
					// OK follows the latest item event. SELECTED enables it and any other change
					// disables it again, so OK can only be pressed while the policies panel's item
					// is selected.
					RenewLicenseDialog.this.getBtnOK().setEnabled( e.getStateChange() == ItemEvent.SELECTED );
				}
			} );
		}
		return this.pnlPol;
	}

	private PanelAskEmail getPanelAskEmail() {
		if( this.pnlAskEmail == null ) {
			this.pnlAskEmail = new PanelAskEmail();
		}
		return this.pnlAskEmail;
	}

	/**
	 * Only meaningful after the dialog has closed. It is OK only if the OK button closed it,
	 * otherwise CANCEL.
	 */
	public Status getStatus() {
		return this.status;
	}

	private JPanel getPanel() {
		if( this.panel == null ) {
			this.panel = new JPanel();
			GridBagLayout gridBagLayout = new GridBagLayout();
			gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0, 0 };
			gridBagLayout.rowHeights = new int[] { 0, 0 };
			gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
			gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
			this.panel.setLayout( gridBagLayout );
			GridBagConstraints gbc_horizontalGlue = new GridBagConstraints();
			gbc_horizontalGlue.insets = new Insets( 0, 0, 0, 5 );
			// The glue in column 1 is the only cell with weight, so it absorbs the spare width and
			// pushes OK (column 2) and Cancel (column 3) to the right edge. Column 0 stays empty.
			gbc_horizontalGlue.weightx = 1.0;
			gbc_horizontalGlue.fill = GridBagConstraints.HORIZONTAL;
			gbc_horizontalGlue.gridx = 1;
			gbc_horizontalGlue.gridy = 0;
			this.panel.add( getHorizontalGlue(), gbc_horizontalGlue );
			GridBagConstraints gbc_btnCancel = new GridBagConstraints();
			gbc_btnCancel.insets = new Insets( 0, 5, 0, 0 );
			gbc_btnCancel.gridx = 3;
			gbc_btnCancel.gridy = 0;
			this.panel.add( getBtnCancel(), gbc_btnCancel );
			GridBagConstraints gbc_btnOK = new GridBagConstraints();
			gbc_btnOK.insets = new Insets( 0, 5, 0, 5 );
			gbc_btnOK.gridx = 2;
			gbc_btnOK.gridy = 0;
			this.panel.add( getBtnOK(), gbc_btnOK );
		}
		return this.panel;
	}

	private JButton getBtnOK() {
		if( this.btnOK == null ) {
			this.btnOK = new JButton( Messages.getString( "DlgLicenseCode.btnNewButton.text" ) );
			// Stays disabled until the policies listener sees a SELECTED event.
			this.btnOK.setEnabled( false );
			this.btnOK.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent e ) {
					RenewLicenseDialog.this.status = Status.OK;
					dispose();
				}
			} );
			// A mouse click does not move keyboard focus to the button.
			this.btnOK.setRequestFocusEnabled( false );
			// Copies Cancel's preferred size so both buttons are the same size. getBtnCancel
			// builds Cancel first if it does not exist yet.
			this.btnOK.setPreferredSize( getBtnCancel().getPreferredSize() );
		}
		return this.btnOK;
	}

	private JButton getBtnCancel() {
		if( this.btnCancel == null ) {
			this.btnCancel = new JButton( Messages.getString( "DlgLicenseCode.btnCancel.text" ) );
			this.btnCancel.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent e ) {
					RenewLicenseDialog.this.status = Status.CANCEL;
					dispose();
				}
			} );
			this.btnCancel.setRequestFocusEnabled( false );
		}
		return this.btnCancel;
	}

	private Component getHorizontalGlue() {
		if( this.horizontalGlue == null ) {
			this.horizontalGlue = Box.createHorizontalGlue();
		}
		return this.horizontalGlue;
	}

	/**
	 * Prefills the editable field. The user may change it before getEmail reads it back.
	 */
	public void setEmail( String strMail ) {
		getTxtEmail().setText( strMail );
	}

	public String getEmail() {
		return getTxtEmail().getText();
	}

	private JTextField getTxtEmail() {
		if( this.txtEmail == null ) {
			this.txtEmail = new JTextField();
			// Ten columns only sets a preferred width. The HORIZONTAL fill in initialize still
			// stretches the field.
			this.txtEmail.setColumns( 10 );
		}
		return this.txtEmail;
	}
}
