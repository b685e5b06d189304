/*
 * Runs a modal Swing dialog that shows purchase terms beside an icon, a checkbox that reveals a
 * hidden HTML pane with a payment link, and a cancel button. Components are built lazily by
 * getters, reached once from initialize through getJContentPane, and placed at fixed pixel bounds
 * inside a null-layout panel. Opening the dialog hides and disposes the dialog passed as previous.
 * Disposing it, whether by cancel, by a link that opened in the browser or by the window's close
 * button, fires windowClosed, which ends the process.
 */
package com.rs.lic;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

@SuppressWarnings("serial")
public class RequestLicenseDialogStep2B extends JDialog {

	private static final long serialVersionUID = 14574574564L;

	private JPanel jContentPane = null;

	private JPanel jButtonsPanel = null;

	private JButton jCancelButton = null;

	private JPanel jPanel = null;

	private JPanel jPanelTop = null;

	private JLabel jLabel4 = null;

	private Dialog previous = null;

	private JTextPane jLabel10 = null;

	private JPanel jPanelPaypal = null;

	private JCheckBox chckbxAgreeTerms = null;

	private JTextPane textPaneTermsOfPurchase;
	
	/**
	 * Dialog showing the terms of purchase and the PayPal button.
	 *
	 * @param owner owner window
	 * @param previous dialog to close once this one is opened
	 */
	public RequestLicenseDialogStep2B(final Window owner, Dialog previous) {
		super(owner, ModalityType.APPLICATION_MODAL);
		// Must be set before initialize, which reads previous for the icon images and the open
		// listener.
		this.previous = previous;
		initialize();
		// center on the screen
		ExceptionDialog.centeredInScreen(this);
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setSize(715, 537);
		this.setModal(true);
		this.setTitle(Messages.getString("LICENSE_REQUEST_TITLE_STEP2B")); //$NON-NLS-1$
		this.setContentPane(getJContentPane());
		// With a null previous the dialog keeps its default icons, and nothing is closed when it
		// opens.
		if(previous != null)
			this.setIconImages(previous.getIconImages());
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// windowOpened fires only on the first showing, so the previous dialog is released
				// once this one is on screen.
				if(previous != null){
					previous.setVisible(false);
					previous.dispose();
				}
			}
			
			// Every dispose of this dialog reaches here, so cancelling, following the payment link
			// and closing the window all exit the JVM with status 0.
			@Override
			public void windowClosed(WindowEvent e) {
				
				// forcibly close program
				System.exit(0);
			}
		});
		
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Created on first call only; later calls return the same panel, so components are never
		// added twice.
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.fill = GridBagConstraints.BOTH;
			gridBagConstraints1.weighty = 1.0;
			// The single cell fills the whole dialog, keeping a 5-pixel margin on the left and
			// right.
			gridBagConstraints1.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints1.weightx = 1.0;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.setBackground(Color.white);
			jContentPane.add(getJPanel(), gridBagConstraints1);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jButtonsPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJButtonsPanel() {
		if (jButtonsPanel == null) {
			GridBagConstraints gridBagConstraints111 = new GridBagConstraints();
			gridBagConstraints111.gridx = 0;
			gridBagConstraints111.insets = new Insets(0, 10, 0, 10);
			gridBagConstraints111.gridy = 0;
			jButtonsPanel = new JPanel();
			// Explicit bounds are needed because the parent panel has no layout manager; y 458
			// puts the buttons below the payment panel, which ends at 296 + 136 = 432.
			jButtonsPanel.setBounds(0, 458, 689, 38);
			jButtonsPanel.setLayout(new GridBagLayout());
			jButtonsPanel.setBackground(Color.white);
			jButtonsPanel.add(getJCancelButton(), gridBagConstraints111);
		}
		return jButtonsPanel;
	}

	/**
	 * This method initializes jCancelButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getJCancelButton() {
		if (jCancelButton == null) {
			jCancelButton = new JButton();
			jCancelButton.setToolTipText(Messages.getString("RequestLicenseDialogStep2B.jCancelButton.toolTipText")); //$NON-NLS-1$
			jCancelButton.setText(Messages.getString("RequestLicenseDialogStep2B.jCancelButton.text")); //$NON-NLS-1$
			jCancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The message is shown before dispose, so the user sees it; dispose then
					// triggers windowClosed and the exit.
					JOptionPane.showMessageDialog(null, Messages.getString("LICENSE_REQUEST_USER_CANCELLED"), //$NON-NLS-1$
						Messages.getString("LICENSE_REQUEST_USER_CANCELLED_TITLE"), //$NON-NLS-1$
						JOptionPane.INFORMATION_MESSAGE);
					dispose();
				}
			});
		}
		return jCancelButton;
	}

	/**
	 * This method initializes jPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			jPanel.setBackground(Color.white);
			// With a null layout each child keeps its own bounds: top 0 to 285, payment 296 to
			// 432, buttons 458 to 496, all 689 wide, inside the 715 by 537 dialog.
			jPanel.setLayout(null);
			jPanel.add(getJPanelTop());
			jPanel.add(getJPanelPaypal());
			jPanel.add(getJButtonsPanel());
		}
		return jPanel;
	}

	/**
	 * This method initializes jPanelTop
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelTop() {
		if (jPanelTop == null) {
			jLabel4 = new JLabel();
			jLabel4.setIcon(new ImageIcon(getClass().getResource("/rs-64x64.png"))); //$NON-NLS-1$
			jPanelTop = new JPanel();
			jPanelTop.setBounds(0, 0, 689, 285);
			GridBagLayout gbl_jPanelTop = new GridBagLayout();
			// Column 0 (the icon) has weight 0 and keeps its natural width, while column 1 (the
			// terms) takes all extra width.
			gbl_jPanelTop.rowWeights = new double[]{1.0};
			gbl_jPanelTop.columnWeights = new double[]{0.0, 1.0};
			jPanelTop.setLayout(gbl_jPanelTop);
			jPanelTop.setBackground(Color.white);
			GridBagConstraints gbc_jLabel4 = new GridBagConstraints();
			// Adds 20 pixels to the icon's height, and NORTH keeps it at the top of the tall row.
			gbc_jLabel4.ipady = 20;
			gbc_jLabel4.anchor = GridBagConstraints.NORTH;
			gbc_jLabel4.insets = new Insets(0, 0, 0, 5);
			gbc_jLabel4.gridx = 0;
			gbc_jLabel4.gridy = 0;
			jPanelTop.add(jLabel4, gbc_jLabel4);
			GridBagConstraints gbc_textPaneTermsOfPurchase = new GridBagConstraints(); 
			gbc_textPaneTermsOfPurchase.fill = GridBagConstraints.BOTH;
			gbc_textPaneTermsOfPurchase.gridx = 1;
			gbc_textPaneTermsOfPurchase.gridy = 0;
			jPanelTop.add(getTextPaneTermsOfPurchase(), gbc_textPaneTermsOfPurchase);
			
		}
		return jPanelTop;
	}

	
	/**
	 * Panel with the terms checkbox and the PayPal button
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelPaypal() {
		if (this.jPanelPaypal == null) {

			jPanelPaypal = new JPanel();
			jPanelPaypal.setBounds(0, 296, 689, 136);
			jPanelPaypal.setBackground(Color.WHITE);
			GridBagLayout gbl_panel = new GridBagLayout();
			gbl_panel.columnWidths = new int[] {0, 0};
			gbl_panel.rowHeights = new int[] {0, 0, 0};
			// Column 0 and row 1 (the payment pane) take the spare space; row 0 keeps the checkbox
			// at its preferred height.
			gbl_panel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
			gbl_panel.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
			jPanelPaypal.setLayout(gbl_panel);
			GridBagConstraints gbc_chckbxIAgreeProceed = new GridBagConstraints();
			gbc_chckbxIAgreeProceed.insets = new Insets(0, 0, 5, 5);
			gbc_chckbxIAgreeProceed.gridx = 0;
			gbc_chckbxIAgreeProceed.gridy = 0;
			jPanelPaypal.add(getChckbxAgreeTerms(), gbc_chckbxIAgreeProceed);
			jLabel10 = new JTextPane();
			GridBagConstraints gbc_label = new GridBagConstraints();
			gbc_label.insets = new Insets(0, 0, 0, 5);
			gbc_label.fill = GridBagConstraints.HORIZONTAL;
			gbc_label.gridx = 0;
			gbc_label.gridy = 1;
			jPanelPaypal.add(jLabel10, gbc_label);
			// The content type must be HTML before setText so the message is parsed as markup and
			// its links can raise hyperlink events.
			jLabel10.setContentType("text/html");
			jLabel10.setEditable(false);
			// Hidden until the terms checkbox is selected.
			jLabel10.setVisible(false);
			CommonImages.prepareDocument(jLabel10.getDocument());
			jLabel10.setText(Messages.getString("LICENSE_REQUEST_ONE_SHOT_LICENSE_STEP_PAYPALBUTTON"));
			((HTMLEditorKit)jLabel10.getEditorKit()).setAutoFormSubmission(false);
			jLabel10.addHyperlinkListener(new HyperlinkListener() {
				
				public void hyperlinkUpdate(HyperlinkEvent event) {
					// ENTERED and EXITED events from hovering are ignored; only a click or a form
					// submit opens the browser.
					if(event.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
						
						try {
							// The dialog is disposed only after browse returns, so if the browser
							// cannot be opened or the URL is not a valid URI, the dialog stays
							// open and the error is shown relative to it.
							Desktop.getDesktop().browse(event.getURL().toURI());
							RequestLicenseDialogStep2B.this.dispose();
						} catch (IOException e) {
							ExceptionDialog.showMessage(e, ExceptionDialog.relativePosition(RequestLicenseDialogStep2B.this));
						} catch (URISyntaxException e) {
							ExceptionDialog.showMessage(e, ExceptionDialog.relativePosition(RequestLicenseDialogStep2B.this));
						}
						
					}
				}
			});
			

		}
		return jPanelPaypal;
	}
	
	private JCheckBox getChckbxAgreeTerms() {
		if (this.chckbxAgreeTerms == null) {
			
			chckbxAgreeTerms = new JCheckBox(Messages.getString("RequestLicenseDialogStep2B.chckbxIAgreeProceed.text"));
			chckbxAgreeTerms.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Unticking hides the pane again, so the link is reachable only while the
					// terms are accepted.
					if(chckbxAgreeTerms.isSelected())
					{
						// show the payment button
						jLabel10.setVisible(true);
					}
					else
					{
						// hide the payment button
						jLabel10.setVisible(false);
					}
				}
			});
		}
		
		return chckbxAgreeTerms;
	}
	private JTextPane getTextPaneTermsOfPurchase() {
		if (textPaneTermsOfPurchase == null) {
			textPaneTermsOfPurchase = new JTextPane();
			// The content type comes from the message bundle and is set before the text so the
			// terms are rendered in that format.
			textPaneTermsOfPurchase.setContentType(Messages.getString("RequestLicenseDialogStep2B.textPaneTermsOfPurchase.contentType"));
			textPaneTermsOfPurchase.setText(Messages.getString("LICENSE_REQUEST_ONE_SHOT_LICENSE_STEP_TERMS"));
		}
		return textPaneTermsOfPurchase;
	}

	/**
	 * Checked exception that holds only a message, visible within this package.
	 */
	static class RequestException extends Exception {

		private static final long serialVersionUID = 47654865L;

		RequestException(String message) {
			super(message);
		}
	}

}
