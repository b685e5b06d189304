/*
 * Modal first step of the license request. A white panel shows an icon, an HTML message with
 * clickable links, and three buttons: user request, corporate request and cancel. Once this dialog
 * has opened, it hides and disposes the previous dialog passed in. The user and corporate buttons
 * both open RequestLicenseDialogStep2A with this dialog's owner and this dialog as arguments,
 * passing true and false respectively, and dispose it once its setVisible call returns. Cancel
 * closes this dialog and shows an information message. main shows the dialog on its own with no
 * parent and no previous dialog.
 */
package com.rs.lic;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.util.RSStaticAndUser;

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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class RequestLicenseDialogStep1 extends JDialog {
	private static final long serialVersionUID = 14574574564L;
	private JPanel jContentPane = null;
	private JPanel jButtonsPanel = null;
	private JButton jOKButton = null;
	private JButton jCancelButton = null;
	private JPanel jPanel = null;
	private JPanel jPanelTop = null;
	private JLabel jLabel4 = null;
	private JTextPane jTextPane = null;
	private Dialog previous = null;
	private JButton btnCorporativa;

	public RequestLicenseDialogStep1( Window parent, Dialog previous ) {
		super( parent, ModalityType.APPLICATION_MODAL );
		this.previous = previous;
		initialize();
		ExceptionDialog.centeredInScreen( this );
	}

	private void initialize() {
		this.setSize( 500, 250 );
		this.setModal( true );
		this.setTitle( Messages.getString( "LICENSE_REQUEST_TITLE_STEP1" ) );
		this.setContentPane( getJContentPane() );
		// The icon images are copied only when a previous dialog exists. main passes null, so it
		// gets none.
		if( previous != null ) {
			setIconImages( previous.getIconImages() );
		}
		setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		// The previous dialog is hidden and disposed only after this one is on screen, so some
		// window stays visible throughout the switch.
		addWindowListener( new WindowAdapter() {

			@Override
			public void windowOpened( WindowEvent e ) {
				if( previous != null ) {
					previous.setVisible( false );
					previous.dispose();
				}
			}

			@Override
			public void windowClosed( WindowEvent e ) {
			}
		} );
	}

	private JPanel getJContentPane() {
		if( jContentPane == null ) {
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.BOTH;
			gridBagConstraints2.weighty = 1.0;
			gridBagConstraints2.weightx = 1.0;
			// Single cell with weight and BOTH fill, so the inner panel takes all the space except
			// the 15-pixel side margins.
			gridBagConstraints2.insets = new Insets( 5, 15, 5, 15 );

			jContentPane = new JPanel();
			jContentPane.setLayout( new GridBagLayout() );
			jContentPane.setBackground( Color.white );
			jContentPane.add( getJPanel(), gridBagConstraints2 );
		}
		return jContentPane;
	}

	private JPanel getJButtonsPanel() {
		if( jButtonsPanel == null ) {
			GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
			gridBagConstraints22.gridy = 0;
			gridBagConstraints22.insets = new Insets( 0, 2, 0, 2 );
			gridBagConstraints22.gridx = 1;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.insets = new Insets( 0, 0, 0, 3 );
			gridBagConstraints.gridy = 0;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 3;
			gridBagConstraints1.insets = new Insets( 0, 3, 0, 0 );
			gridBagConstraints1.gridy = 0;
			jButtonsPanel = new JPanel();
			jButtonsPanel.setLayout( new GridBagLayout() );
			jButtonsPanel.setBackground( Color.white );
			// The buttons sit in columns 1 (user), 2 (corporate) and 3 (cancel), with 2 to 3
			// pixels between them.
			jButtonsPanel.add( getJUserButton(), gridBagConstraints22 );
			GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
			gridBagConstraints32.insets = new Insets( 0, 2, 0, 2 );
			gridBagConstraints32.gridx = 2;
			gridBagConstraints32.gridy = 0;
			jButtonsPanel.add( getBtnCorporativa(), gridBagConstraints32 );
			jButtonsPanel.add( getJCancelButton(), gridBagConstraints1 );
		}
		return jButtonsPanel;
	}

	private JButton getJUserButton() {
		if( jOKButton == null ) {
			jOKButton = new JButton();
			jOKButton.setToolTipText( Messages.getString( "RequestLicenseDialogStep1.jOKButton.toolTipText" ) );
			jOKButton.setText( Messages.getString( "LICENSE_REQUEST_USER_BUTTON" ) );
			jOKButton.addActionListener( new java.awt.event.ActionListener() {

				@Override
				public void actionPerformed( java.awt.event.ActionEvent e ) {
					// getOwner() gives step 2 the same owner as this dialog, and this dialog is
					// passed as its previous dialog. The true flag is what separates this path
					// from the corporate button.
					RequestLicenseDialogStep2A dlg = new RequestLicenseDialogStep2A( getOwner(), RequestLicenseDialogStep1.this, true );
					dlg.setVisible( true );
					dlg.dispose();
				}
			} );
		}
		return jOKButton;
	}

	private JButton getJCancelButton() {
		if( jCancelButton == null ) {
			jCancelButton = new JButton();
			jCancelButton.setText( Messages.getString( "LICENSE_REQUEST_CANCEL_BUTTON" ) );
			jCancelButton.addActionListener( new java.awt.event.ActionListener() {

				@Override
				public void actionPerformed( java.awt.event.ActionEvent e ) {
					// Disposes first so the message appears alone. It has no parent component
					// because this dialog is already gone.
					dispose();
					JOptionPane.showMessageDialog( null, Messages.getString( "LICENSE_REQUEST_USER_CANCELLED" ),
							Messages.getString( "LICENSE_REQUEST_USER_CANCELLED_TITLE" ), JOptionPane.INFORMATION_MESSAGE );
				}
			} );
		}
		return jCancelButton;
	}

	private JPanel getJPanel() {
		if( jPanel == null ) {
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
			// The column weights array says 0.0, but the top panel's weightx of 1.0 on this cell
			// still gives the column the spare width. The button row below fills across it without
			// weight.
			gridBagConstraints1.weightx = 1.0;
			gridBagConstraints1.gridy = 0;

			jPanel = new JPanel();
			GridBagLayout gridBagLayout = new GridBagLayout();
			gridBagLayout.columnWeights = new double[] { 0.0 };
			jPanel.setLayout( gridBagLayout );

			jPanel.setBackground( Color.white );
			jPanel.add( getJPanelTop(), gridBagConstraints1 );

			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints3.gridy = 1;
			jPanel.add( getJButtonsPanel(), gridBagConstraints3 );
		}
		return jPanel;
	}

	private JPanel getJPanelTop() {
		if( jPanelTop == null ) {
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			// The text pane in column 1 takes all spare space. The icon label, added with default
			// constraints, lands first in column 0 at its natural size.
			gridBagConstraints.gridx = 1;
			jLabel4 = new JLabel();
			// The image must be at the classpath root. If getResource returns null, building the
			// ImageIcon fails.
			jLabel4.setIcon( new ImageIcon( getClass().getResource( "/rs-64x64.png" ) ) );
			jPanelTop = new JPanel();
			jPanelTop.setLayout( new GridBagLayout() );
			jPanelTop.setBackground( Color.white );
			jPanelTop.add( jLabel4, new GridBagConstraints() );
			jPanelTop.add( getJTextPane(), gridBagConstraints );
		}
		return jPanelTop;
	}

	private JTextPane getJTextPane() {
		if( jTextPane == null ) {
			jTextPane = new JTextPane();
			// The content type is set before setText so the message is parsed as HTML and its
			// anchors become links.
			jTextPane.setContentType( "text/html" );
			jTextPane.setText( Messages.getString( "LICENSE_REQUEST_HEADER_STEP1" ) );
			// A JEditorPane fires hyperlink events only when it is not editable, so this line is
			// what makes the links clickable.
			jTextPane.setEditable( false );
			jTextPane.addHyperlinkListener( new HyperlinkListener() {

				@Override
				public void hyperlinkUpdate( HyperlinkEvent hle ) {
					// Only clicks (ACTIVATED) open the system browser. Hover events (ENTERED and
					// EXITED) are ignored.
					if( HyperlinkEvent.EventType.ACTIVATED.equals( hle.getEventType() ) ) {
						try {
							Desktop.getDesktop().browse( hle.getURL().toURI() );
						} catch( IOException | URISyntaxException ex ) {
						}
					}
				}
			} );
		}
		return jTextPane;
	}

	public static void main( String[] args ) {

		// Builds the GUI on the event dispatch thread after RSStaticAndUser.setupGUI. With both
		// arguments null, no icons are copied and no previous dialog is closed.
		SwingUtilities.invokeLater( new Runnable() {

			@Override
			public void run() {
				RSStaticAndUser.setupGUI();
				new RequestLicenseDialogStep1( null, null ).setVisible( true );
			}
		} );

	}

	/**
	 * Checked exception that carries only a message. Its constructor is package-private, so only
	 * code in com.rs.lic can create it.
	 */
	static class RequestException extends Exception {
		private static final long serialVersionUID = 47654865L;

		RequestException( String message ) {
			super( message );
		}
	}

	private JButton getBtnCorporativa() {
		if( btnCorporativa == null ) {
			btnCorporativa = new JButton( Messages.getString( "RequestLicenseDialogStep1.btnCorporativa.text" ) );
			btnCorporativa.addActionListener( new ActionListener() {

				@Override
				public void actionPerformed( ActionEvent e ) {
					// Same flow as the user button, except it passes false to
					// RequestLicenseDialogStep2A.
					RequestLicenseDialogStep2A dlg = new RequestLicenseDialogStep2A( getOwner(), RequestLicenseDialogStep1.this, false );
					dlg.setVisible( true );
					dlg.dispose();
				}
			} );
			btnCorporativa.setToolTipText( Messages.getString( "RequestLicenseDialogStep1.btnCorporativa.toolTipText" ) );
		}
		return btnCorporativa;
	}
}
