package com.rs.lic;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The prompt at the top of RenewLicenseDialog. The address itself is typed into the dialog's own
 * text field, placed in the row below this panel.
 */
public class PanelAskEmail extends JPanel {
	private static final long serialVersionUID = 3618046337211374565L;

	private JLabel lblAskEmail;

	public PanelAskEmail() {
		initialize();
	}

	private void initialize() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWeights = new double[] { 1.0 };
		setLayout( gridBagLayout );

		GridBagConstraints gbc_lblAskEmail = new GridBagConstraints();
		gbc_lblAskEmail.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblAskEmail.insets = new Insets( 0, 0, 0, 0 );
		gbc_lblAskEmail.gridx = 0;
		gbc_lblAskEmail.gridy = 0;
		add( getLblAskEmail(), gbc_lblAskEmail );
	}

	private JLabel getLblAskEmail() {
		if( this.lblAskEmail == null ) {
			this.lblAskEmail = new JLabel( Messages.getString( "PanelAskEmail.lblAskEmail.text" ) );
		}
		return this.lblAskEmail;
	}
}
