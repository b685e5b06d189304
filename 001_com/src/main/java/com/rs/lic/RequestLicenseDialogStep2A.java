/*
 * Collects a name, surname, email, phone and company in a modal dialog and sends them as a license
 * request. The request goes either by posting to a license web service or by opening a prefilled
 * mailto message. Both request buttons start disabled and are switched by the policies panel's
 * item events. The Online button is only added when the constructor's flag is set; otherwise the
 * email path first asks for a corporate address. The online path writes the encoded request to the
 * connection, filters the XML reply through FilterHandler into a temporary HTML file and opens it
 * in the browser. Opening this dialog disposes the previous one, and closing this one ends the
 * process.
 */
package com.rs.lic;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.util.URITools;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.MaskFormatter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * <b>Step 2A</b> of process for requesting a license. For the given data a license file is requested
 */
public class RequestLicenseDialogStep2A extends JDialog {
	private static final long serialVersionUID = 14574574564L;

	/**
	 * Resource keys, not display text: each is passed through Messages.getString before it becomes
	 * a dialog title.
	 */
	private static final String LICENSE_REQUEST_INVALID_DATA_TITLE = "LICENSE_REQUEST_INVALID_DATA_TITLE";
	private static final String LICENSE_REQUEST_ERROR_TITLE = "LICENSE_REQUEST_ERROR_TITLE";

	private JPanel jContentPane = null;
	private JPanel jButtonsPanel = null;
	private JButton jOKButton = null;
	private JButton jCancelButton = null;
	private JPanel jPanel = null;
	private JTextField txtName = null;
	private JTextField txtSurname = null;
	private JTextField txtCompany = null;
	private JTextField txtEmail = null;
	private JTextField txtPhone = null;
	private JPanel jPanelTop = null;
	private JTextPane jTextPane = null;
	private JButton jEmailButton = null;
	private JCheckBox chkLicense = null;
    private PoliciesPanel pnlPol = null;
	private JCheckBox chkAcceptData = null;
	/**
	 * Dialog from the step before, or null; it is hidden and disposed once this dialog opens, and
	 * disposed again after a mailto request is launched.
	 */
	private Dialog previous = null;
	/**
	 * True shows the Online button and mails the fixed address; false leaves the Online button out
	 * and makes the email path ask for a corporate address.
	 */
	private boolean bOnlineButton = true;

	/**
	 * Carries the email body out of the email path's failure handlers, so the caller can show it
	 * for manual sending.
	 */
	static class RequestException extends Exception {
		private static final long serialVersionUID = 47654865L;

		RequestException(String message) {
			super(message);
		}
	}

	/**
	 * Handler for the Online button: validates the form, then posts it. It is marked transient so
	 * it is left out if the serializable dialog is serialized.
	 */
	private transient ActionListener requestLicenseAction = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
	    	LicenseRequest request = new LicenseRequest(txtName.getText(),txtSurname.getText(),
	    			txtCompany.getText(),txtEmail.getText(),txtPhone.getText());
			// isValidLicenseRequest fills this two-slot array on failure; slot 0 is shown as the
			// message and slot 1 as the title.
			String[] message = new String[2];
	    	if(!request.isValidLicenseRequest(message)) {
	    		JOptionPane.showMessageDialog(RequestLicenseDialogStep2A.this,message[0],message[1],
	    				JOptionPane.ERROR_MESSAGE);
	    	} else {
				try {
					// Only the UnsupportedEncodingException from building the encoded string
					// reaches this catch; network and parse errors are handled inside sendData.
					sendData(request.getRequestAsEncodedString());
				} catch (UnsupportedEncodingException ueex)
				{
					JOptionPane.showMessageDialog(RequestLicenseDialogStep2A.this,
							"Internal error, iso-8859-1 encoding not supported!",
							Messages.getString(LICENSE_REQUEST_INVALID_DATA_TITLE),
							JOptionPane.ERROR_MESSAGE);
				}
	    	}
		}

		private void sendData(String request) {
			try {
		    	// The target comes from the com.rs.lic.requestURL system property, falling back to
		    	// the built-in default, and is passed through URITools.getURLAfterRedirects before
		    	// connecting.
		    	URL url = URITools.getURLAfterRedirects(new URL(System.getProperty("com.rs.lic.requestURL", "https://license-server.example/WebServiceCreateLicense")));
				URLConnection connection = url.openConnection();
				URITools.configureURLConnection(connection);
				// Must be set before getOutputStream, which otherwise throws ProtocolException.
				connection.setDoOutput(true);
				// Writes with the platform default charset; the request text was already encoded
				// by getRequestAsEncodedString.
				OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
				out.write(request);
				out.flush();
		    	// The filtered reply goes to a temp file with an .html suffix, so the desktop
		    	// browser opens it as a page.
		    	File file = File.createTempFile("LicenseResponse-",".html");
		    	OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
		        FilterHandler handler = new FilterHandler(writer);
		    	SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				// Rejecting DOCTYPE declarations and turning off external DTD loading keep the
				// parser from fetching or expanding entities declared in the server's reply.
				saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				SAXParser saxParser = saxParserFactory.newSAXParser();
				saxParser.getXMLReader().setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// Calling getInputStream after the flush sends the request and reads the reply;
				// the handler writes its output to the temp file while parsing.
				saxParser.parse(connection.getInputStream(), handler);
				out.close();
				writer.close();
		    	Desktop.getDesktop().browse(file.toURI());
		    	// Dispose only after the browser is launched; disposing fires windowClosed, which
		    	// exits the process.
		    	dispose();
			} catch (MalformedURLException murlex) {
				ExceptionDialog.showMessage(RequestLicenseDialogStep2A.this, murlex,
						Messages.getString(LICENSE_REQUEST_INVALID_DATA_TITLE), JOptionPane.ERROR_MESSAGE);
			} catch (FileNotFoundException fnfex) {
				try {
					// The exception message is parsed as a URI and opened in the browser; if it is
					// not a valid URI, the exception itself is shown instead.
					tryBrowse(new URI(fnfex.getMessage()), fnfex);
				} catch (URISyntaxException urisex) {
					ExceptionDialog.showMessage(RequestLicenseDialogStep2A.this, fnfex,
							Messages.getString(LICENSE_REQUEST_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
				}
			} catch (java.net.ConnectException cex) {
				// A refused connection gets a localized message instead of the raw exception.
				JOptionPane.showMessageDialog(RequestLicenseDialogStep2A.this,
						Messages.getString("LICENSE_REQUEST_CONNECT_ERROR"),Messages.getString(LICENSE_REQUEST_ERROR_TITLE),
						JOptionPane.ERROR_MESSAGE);
		    } catch(ParserConfigurationException | SAXException | IOException ex) {
				ExceptionDialog.showMessage(RequestLicenseDialogStep2A.this, ex,
						Messages.getString(LICENSE_REQUEST_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
		    }
		}

		// Opens the URI in the desktop browser; if that fails, the message shows the text of the
		// original FileNotFoundException, not the browse error.
		private void tryBrowse(URI uri, FileNotFoundException fnfex) {
			try {
				Desktop.getDesktop().browse(uri);
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(RequestLicenseDialogStep2A.this,
						"IOException openning error message URL in a browser \n"+fnfex.getMessage(),
						Messages.getString(LICENSE_REQUEST_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
			}
		}
	};

	/**
	 * Handler for the Email button: validates the same fields as the online path and, on success,
	 * opens a prefilled mailto message. If that fails, the RequestException carries the body so
	 * the user can send it by hand.
	 */
	private transient ActionListener requestLicenseViaEmailActionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
	    	LicenseRequest request = new LicenseRequest(txtName.getText(),
	    			txtSurname.getText(),txtCompany.getText(),txtEmail.getText(),txtPhone.getText());
			String[] message = new String[2];
	    	if(!request.isValidLicenseRequest(message)) {
	    		JOptionPane.showMessageDialog(RequestLicenseDialogStep2A.this,message[0],message[1],
	    				JOptionPane.ERROR_MESSAGE);
	    	} else {
				String mailToBody = request.getRequestAsEmailMessage();
				try {
					sendData(mailToBody);
				} catch (RequestException rex) {
					// The localized LICENSE_REQUEST_MANUALLY text is used as a format string, with
					// the email body from the exception as its argument.
					JOptionPane.showMessageDialog(RequestLicenseDialogStep2A.this,
							String.format(Messages.getString("LICENSE_REQUEST_MANUALLY"),rex.getMessage()),
							Messages.getString("LICENSE_REQUEST_INFO_TITLE"), JOptionPane.INFORMATION_MESSAGE);
				}
	    	}
		}

		// Builds and opens the mailto URI, then disposes this dialog and the previous one. Every
		// failure shows a dialog first and then throws RequestException with the body, so the
		// caller can fall back to manual sending.
		private void sendData(String mailToBody) throws RequestException {
			try {
		    	// Default recipient, used unchanged when the Online button is shown.
		    	String emailAddress = "info@license-server.example";
		    	if (!bOnlineButton) {
		    		// prompt user for corporate email address
		    		boolean showDialog;
		    		// Loops until the entered address passes the check below; each rejected entry
		    		// shows an error and asks again.
		    		do {
						emailAddress = JOptionPane.showInputDialog(
								RequestLicenseDialogStep2A.this,
								Messages.getString("CORPORATE_EMAIL_ADDRESS"),
								Messages.getString("CORPORATE_EMAIL_ADDRESS_TITLE"),
								JOptionPane.QUESTION_MESSAGE
	    				);
	    				int indexOfAt = emailAddress.indexOf('@');
	    				int indexOfDot = emailAddress.indexOf('.', indexOfAt < 0 ? 0 : indexOfAt);
	    				showDialog = indexOfAt <= 0 || indexOfDot <= indexOfAt;
		    			if (showDialog) {
			    			JOptionPane.showMessageDialog(
									RequestLicenseDialogStep2A.this,
			    					Messages.getString("INVALID_CORPORATE_EMAIL_ADDRESS"),
			    					Messages.getString(LICENSE_REQUEST_INVALID_DATA_TITLE),
									JOptionPane.ERROR_MESSAGE
		    					);
		    			}
	    			} while (showDialog);
		    	}
		    	// Subject and body are encoded with URITools.encodeUri, but the address is
		    	// concatenated as entered, so a character not allowed in a URI raises
		    	// URISyntaxException and ends in RequestException.
		    	URI uri = new URI("mailto:"+emailAddress+"?subject="+URITools.encodeUri(Messages.getString("LICENSE_REQUEST_EMAIL_SUBJECT"))
		    	+"&body="+URITools.encodeUri(mailToBody));
		    	// The mailto URI is handed to Desktop.browse, which leaves the choice of handler
		    	// to the desktop.
		    	Desktop.getDesktop().browse(uri);
				// Disposing fires windowClosed, which exits the process, so the following line
				// runs only if the exit does not happen first.
				dispose();
				if (previous!=null) {
					previous.dispose();
				}
			} catch (URISyntaxException | MalformedURLException usex) {
				ExceptionDialog.showMessage(RequestLicenseDialogStep2A.this, usex,
						Messages.getString(LICENSE_REQUEST_INVALID_DATA_TITLE), JOptionPane.ERROR_MESSAGE);
				throw new RequestException(mailToBody);
			} catch (FileNotFoundException fnfex) {
				try {
					tryBrowse(new URI(fnfex.getMessage()), fnfex,mailToBody);
				} catch (URISyntaxException urisex) {
					ExceptionDialog.showMessage(RequestLicenseDialogStep2A.this, fnfex,
							Messages.getString(LICENSE_REQUEST_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
					throw new RequestException(mailToBody);
				}
			} catch (java.net.ConnectException cex) {
				JOptionPane.showMessageDialog(RequestLicenseDialogStep2A.this,
						Messages.getString("LICENSE_REQUEST_CONNECT_ERROR"),
						Messages.getString(LICENSE_REQUEST_ERROR_TITLE),
						JOptionPane.ERROR_MESSAGE);
				throw new RequestException(mailToBody);
			} catch(IOException ex) {
				ExceptionDialog.showMessage(RequestLicenseDialogStep2A.this, ex,
						Messages.getString(LICENSE_REQUEST_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
				throw new RequestException(mailToBody);
			}
		}

		// Like the online variant, but a browse failure shows the original exception and then
		// throws RequestException with the body.
		private void tryBrowse(URI uri, FileNotFoundException fnfex, String mailToBody) throws RequestException {
			try {
				Desktop.getDesktop().browse(uri);
			} catch (IOException ex) {
				ExceptionDialog.showMessage(RequestLicenseDialogStep2A.this, fnfex,
						Messages.getString(LICENSE_REQUEST_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
				throw new RequestException(mailToBody);
			}
		}
	};

	/**
	 * Application modal, so other windows of the application are blocked while it shows.
	 * bOnlineButton must be stored before initialize, because the buttons panel reads it while
	 * being built.
	 */
	public RequestLicenseDialogStep2A(Window owner, Dialog previous, boolean bOnlineButton) {
        super(owner, ModalityType.APPLICATION_MODAL);
		this.previous = previous;
		this.bOnlineButton = bOnlineButton;
		initialize();
		// Centering comes after initialize so it uses the 600 by 550 size set there.
		ExceptionDialog.centeredInScreen(this);
	}

	/**
	 * Builds the whole component tree through the lazy getters, copies icons from the previous
	 * dialog when there is one, and installs the window listener.
	 */
	private void initialize() {
        setSize(600, 550);
        setModal(true);
        setTitle(Messages.getString("LICENSE_REQUEST_TITLE_STEP2A"));
        setContentPane(getJContentPane());
        if (previous != null) {
        	this.setIconImages(previous.getIconImages());
        }
        // DISPOSE_ON_CLOSE makes the title-bar close button dispose the dialog, which in turn
        // fires windowClosed.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.addWindowListener(new WindowAdapter(){
            @Override
            public void windowOpened(WindowEvent evt)
            {
            	// The previous step stays up until this one is shown; then it is hidden and
            	// disposed.
            	if (previous!=null) {
            		previous.setVisible(false);
            		previous.dispose();
            	}
            }

            @Override
            public void windowClosed(WindowEvent e){
           		// Runs after any dispose of this dialog, whether from Cancel, the close button or
           		// a successful request, and ends the whole JVM.
           		System.exit(0);
            }
        });

	}

	/**
	 * Wraps the form panel so it fills the dialog in both directions with a 5 pixel side margin.
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraintsX = new GridBagConstraints();
			gridBagConstraintsX.fill = GridBagConstraints.BOTH;
			gridBagConstraintsX.weighty = 1.0;
			gridBagConstraintsX.insets = new Insets(0, 5, 0, 5);
			gridBagConstraintsX.weightx = 1.0;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.setBackground(Color.WHITE);
			jContentPane.add(getJPanel(), gridBagConstraintsX);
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
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.insets = new Insets(0, 10, 0, 10);
			gridBagConstraints2.gridx = 1;
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 2;
			gridBagConstraints4.insets = new Insets(0, 10, 0, 10);
			gridBagConstraints4.gridy = 0;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 3;
			gridBagConstraints3.insets = new Insets(0, 10, 0, 10);
			gridBagConstraints3.gridy = 0;
			jButtonsPanel = new JPanel();
			jButtonsPanel.setLayout(new GridBagLayout());
			jButtonsPanel.setBackground(Color.WHITE);
			// The Online button takes column 1 only when the flag is set; otherwise column 1 stays
			// empty and Email and Cancel keep columns 2 and 3.
			if (bOnlineButton) {
				jButtonsPanel.add(getJOKButton(), gridBagConstraints2);
			}
			jButtonsPanel.add(getJCancelButton(), gridBagConstraints3);
			jButtonsPanel.add(getJEmailButton(), gridBagConstraints4);
		}
		return jButtonsPanel;
	}

	/**
	 * This method initializes jOKButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getJOKButton() {
		if (jOKButton == null) {
			jOKButton = new JButton();
			jOKButton.setText("Online");
			// Starts disabled; the policies panel's item listener enables it on a SELECTED event.
			jOKButton.setEnabled(false);
			jOKButton.setPreferredSize(new Dimension(60, 60));
			jOKButton.addActionListener(requestLicenseAction);
		}
		return jOKButton;
	}

	/**
	 * This method initializes jCancelButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getJCancelButton() {
		if (jCancelButton == null) {
			jCancelButton = new JButton();
			jCancelButton.setText(Messages.getString("LICENSE_REQUEST_CANCEL_BUTTON"));
			jCancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// With a null parent the message is centered on the screen instead of on this
					// dialog.
					JOptionPane.showMessageDialog(
							null,
							Messages.getString("LICENSE_REQUEST_USER_CANCELLED"),
							Messages.getString("LICENSE_REQUEST_USER_CANCELLED_TITLE"),
							JOptionPane.INFORMATION_MESSAGE
					);
					// Disposing ends the process through windowClosed.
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
			// Rows used below: 0 header, 1 name, 2 surname, 3 email, 4 phone, 5 company, 11
			// policies, 12 buttons. GridBagLayout gives empty rows no height, so the jump from 5
			// to 11 leaves no gap.
			GridBagConstraints gridBagConstraintsX = new GridBagConstraints();
			gridBagConstraintsX.gridwidth = 2;
			gridBagConstraintsX.gridx = 0;
			gridBagConstraintsX.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraintsX.gridy = 12;
			GridBagConstraints gridBagConstraintsPan = new GridBagConstraints();
			gridBagConstraintsPan.gridx = 1;
			gridBagConstraintsPan.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraintsPan.gridy = 11;
			gridBagConstraintsPan.insets = new Insets(25, 0, 25, 0);

			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			gridBagConstraints9.gridx = 0;
			gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints9.gridwidth = 2;
			gridBagConstraints9.weightx = 1.0;
			gridBagConstraints9.gridy = 0;
			gridBagConstraints9.insets = new Insets(0, 0, 25, 0);
			GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
			gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints8.gridy = 4;
			gridBagConstraints8.weightx = 1.0;
			gridBagConstraints8.gridx = 1;
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.gridx = 0;
			gridBagConstraints7.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints7.anchor = GridBagConstraints.EAST;
			gridBagConstraints7.gridy = 4;
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints6.gridy = 3;
			gridBagConstraints6.weightx = 1.0;
			gridBagConstraints6.gridx = 1;
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints5.anchor = GridBagConstraints.EAST;
			gridBagConstraints5.gridy = 3;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints3.anchor = GridBagConstraints.EAST;
			gridBagConstraints3.gridy = 5;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints2.gridy = 5;
			gridBagConstraints2.weightx = 1.0;
			gridBagConstraints2.gridx = 1;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints1.gridy = 2;
			gridBagConstraints1.weightx = 1.0;
			gridBagConstraints1.gridx = 1;
			GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
			gridBagConstraints25.gridx = 0;
			gridBagConstraints25.anchor = GridBagConstraints.EAST;
			gridBagConstraints25.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints25.gridy = 2;
			// The constructor text is replaced at once by the localized label with a trailing
			// colon.
			JLabel textField = new JLabel("LICENSE_REQUEST_NAME");
			textField.setText(Messages.getString("LICENSE_REQUEST_NAME")+":");
			JLabel jLabelSurname = new JLabel("LICENSE_REQUEST_SURNAME");
			jLabelSurname.setText(Messages.getString("LICENSE_REQUEST_SURNAME")+":");
			JLabel jLabelEmail = new JLabel("LICENSE_REQUEST_EMAIL");
			jLabelEmail.setText(Messages.getString("LICENSE_REQUEST_EMAIL")+":");
			JLabel jLabelCompany = new JLabel("LICENSE_REQUEST_COMPANY");
			jLabelCompany.setText(Messages.getString("LICENSE_REQUEST_COMPANY")+":");
			JLabel jLabelPhone = new JLabel("LICENSE_REQUEST_PHONE");
			jLabelPhone.setText(Messages.getString("LICENSE_REQUEST_PHONE")+":");
			GridBagConstraints gridBagConstraintsx1 = new GridBagConstraints();
			gridBagConstraintsx1.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraintsx1.gridy = 1;
			gridBagConstraintsx1.weightx = 1.0;
			gridBagConstraintsx1.gridx = 1;
			GridBagConstraints gridBagConstraintsX1 = new GridBagConstraints();
			gridBagConstraintsX1.gridx = 0;
			gridBagConstraintsX1.anchor = GridBagConstraints.EAST;
			gridBagConstraintsX1.insets = new Insets(0, 5, 0, 5);
			gridBagConstraintsX1.gridwidth = 1;
			gridBagConstraintsX1.gridy = 1;
			jPanel = new JPanel();
			GridBagLayout gbl = new GridBagLayout();
	        // Column 1 still stretches because each text field's constraints carry weightx 1.0.
	        gbl.columnWeights = new double[] {0.0, 0.0};
			jPanel.setLayout(gbl);
			jPanel.setBackground(Color.WHITE);
			jPanel.add(textField, gridBagConstraintsX1);
			jPanel.add(getTxtName(), gridBagConstraintsx1);
			jPanel.add(jLabelSurname, gridBagConstraints25);
			jPanel.add(getTxtSurname(), gridBagConstraints1);
			jPanel.add(jLabelEmail, gridBagConstraints5);
			jPanel.add(getTxtEmail(), gridBagConstraints6);
			jPanel.add(jLabelPhone, gridBagConstraints7);
			jPanel.add(getTxtPhone(), gridBagConstraints8);
			jPanel.add(jLabelCompany, gridBagConstraints3);
			jPanel.add(getTxtCompany(), gridBagConstraints2);
			jPanel.add(getJPanelTop(), gridBagConstraints9);
			// Sits in column 1 only, under the text fields, with 25 pixels above and below.
			jPanel.add(getPoliciesPanel(), gridBagConstraintsPan);
			jPanel.add(getJButtonsPanel(), gridBagConstraintsX);
		}
		return jPanel;
	}

    /**
     * This method initializes the policies panel
     * @return PoliciesPanel
     */
    private PoliciesPanel getPoliciesPanel()
    {
        if (pnlPol == null)
        {
            pnlPol = new PoliciesPanel(RequestLicenseDialogStep2A.this);
            pnlPol.addItemListener(new java.awt.event.ItemListener()
            {
                public void itemStateChanged(java.awt.event.ItemEvent e)
                {
                    // Both request buttons follow the panel's item state: enabled on SELECTED and
                    // disabled otherwise. The Online button is updated even when it was never
                    // added to the layout.
                    getJOKButton().setEnabled(e.getStateChange() == ItemEvent.SELECTED);
                    getJEmailButton().setEnabled(e.getStateChange() == ItemEvent.SELECTED);
                }
            });
        }
        return pnlPol;
    }

	/**
	 * This method initializes txtName
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getTxtName() {
		if (txtName == null) {
			txtName = new JTextField();
		}
		return txtName;
	}

	/**
	 * This method initializes txtSurname
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getTxtSurname() {
		if (txtSurname == null) {
			txtSurname = new JTextField();
		}
		return txtSurname;
	}

	/**
	 * This method initializes txtCompany
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getTxtCompany() {
		if (txtCompany == null) {
			txtCompany = new JTextField();
		}
		return txtCompany;
	}

	/**
	 * This method initializes txtEmail
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getTxtEmail() {
		if (txtEmail == null) {
			txtEmail = new JTextField();
		}
		return txtEmail;
	}

	/**
	 * This method initializes txtPhone
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getTxtPhone() {
		if (txtPhone == null) {
			MaskFormatter formatter = null;
			try
			{
				// 23 positions, each limited to the characters listed below, so the phone field
				// holds at most 23 digits, spaces, dots, plus signs or parentheses.
				formatter = new MaskFormatter("***********************");
                formatter.setValidCharacters("+()0123456789 .");
			} catch (ParseException e) { }
			txtPhone = new JFormattedTextField(formatter);
		}
		return txtPhone;
	}

	/**
	 * This method initializes jPanelTop
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelTop() {
		if (jPanelTop == null) {
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.fill = GridBagConstraints.BOTH;
			gridBagConstraints11.gridy = 0;
			gridBagConstraints11.weightx = 1.0;
			gridBagConstraints11.weighty = 1.0;
			gridBagConstraints11.gridx = 1;
			JLabel jLabel = new JLabel();
			// The logo is loaded from the classpath root; the header text fills the remaining
			// width in column 1.
			jLabel.setIcon(new ImageIcon(getClass().getResource("/rs-64x64.png")));
			jPanelTop = new JPanel();
			jPanelTop.setLayout(new GridBagLayout());
			jPanelTop.setBackground(Color.WHITE);
			jPanelTop.add(jLabel, new GridBagConstraints());
			jPanelTop.add(getJTextPane(), gridBagConstraints11);
		}
		return jPanelTop;
	}

	/**
	 * This method initializes jTextPane
	 *
	 * @return javax.swing.JTextPane
	 */
	private JTextPane getJTextPane() {
		if (jTextPane == null) {
			jTextPane = new JTextPane();
			jTextPane.setContentType("text/html");
			// Rendered as HTML, so links in the localized header become clickable.
			jTextPane.setText(Messages.getString("LICENSE_REQUEST_HEADER_STEP2A"));
			jTextPane.setEditable(false);
			jTextPane.addHyperlinkListener(new HyperlinkListener(){

				public void hyperlinkUpdate(HyperlinkEvent e) {
					// Only clicks open a link; hover enter and exit events are ignored.
					if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						try {
							Desktop.getDesktop().browse(e.getURL().toURI());
						} catch (URISyntaxException | IOException ue) {
						}
					}
				}
			});
		}
		return jTextPane;
	}

	/**
	 * This method initializes jEmailButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getJEmailButton() {
		if (jEmailButton == null) {
			jEmailButton = new JButton();
			jEmailButton.setText("Email");
			jEmailButton.setEnabled(false);
			// Takes the Cancel button's preferred size so the two match; the Online button has its
			// own fixed 60 by 60.
			jEmailButton.setPreferredSize(getJCancelButton().getPreferredSize());
			jEmailButton.addActionListener(requestLicenseViaEmailActionListener);
		}
		return jEmailButton;
	}

	/**
	 * This method initializes chkLicense
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getChkLicense() {
		if (chkLicense == null) {
			chkLicense = new JCheckBox();
			chkLicense.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Enables both buttons only when this box has just been selected and the data
					// box is already selected.
					getJOKButton().setEnabled(e.getStateChange()==ItemEvent.SELECTED && getChkAcceptData().isSelected());
					getJEmailButton().setEnabled(e.getStateChange()==ItemEvent.SELECTED && getChkAcceptData().isSelected());
				}
			});
		}
		return chkLicense;
	}

	/**
	 * This method initializes chkAcceptData
	 *
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getChkAcceptData() {
		if (chkAcceptData == null) {
			chkAcceptData = new JCheckBox();
			chkAcceptData.addItemListener(new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Mirror of the license box's listener: this box must be the one just selected
					// and the license box must already be selected.
					getJOKButton().setEnabled(e.getStateChange()==ItemEvent.SELECTED && getChkLicense().isSelected());
					getJEmailButton().setEnabled(e.getStateChange()==ItemEvent.SELECTED && getChkLicense().isSelected());
				}
			});
		}
		return chkAcceptData;
	}

}
