/*
 * Shows a modal dialog that reports the result of a license check as HTML text and offers buttons
 * to delete, request or renew, and install a license. setProblem stores the current
 * LicenseVerificationException and fires the PROBLEMSET property; a listener registered in
 * initialize rebuilds the text and swaps the request/renew action and the visibility of the
 * install controls. When the install or delete action reports its result, checkAgain re-runs the
 * supplied LicenseCheck, shows any new exception, and closes the dialog only when verification
 * returns true. Components are built lazily by getters, first reached from initialize through
 * getJContentPane.
 */
package com.rs.lic;

import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.util.URITools;
import com.rs.lic.LicenseVerificationException.LicenseVerificationExceptionType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class LicenseErrorDialog extends JDialog {
	/**
	 * Property name fired by setProblem; the listener added in initialize reacts to it by
	 * refreshing the text and buttons.
	 */
	public static final String PROBLEMSET = "ProblemSet";
	private static final long serialVersionUID = 87653424344L;

	/**
	 * Field initializers run after the JDialog super constructor, so getParentWindow already sees
	 * the owner frame passed to the constructor.
	 */
	private transient Action installLicenseAction = new InstallLicense(this);
	private transient Action deleteLicenseAction = new DeleteLicense(this);
	private transient Action requestLicenseAction = new RequestLicense(this, getParentWindow());
	private RenewLicense renewLicenseAction = new RenewLicense(this, getParentWindow());

	private JPanel jContentPane = null;
	private JTextPane jTextPane = null;

	private JButton btnClose = null;

	/**
	 * Null means nothing to report: getProblemMessage then returns a fixed string and the
	 * request/renew button is disabled.
	 */
	private LicenseVerificationException problem;

	private JPanel pnlButtons = null;

	private JButton btnInstallLicense = null;

	private JButton btnDeleteLicense = null;

	private JButton btnRequestOrRenewLicense = null;

	private JScrollPane jScrollPane = null;
	/**
	 * Re-verification callback used by checkAgain; when null, installing or deleting a license
	 * never closes the dialog.
	 */
	private transient LicenseCheck code = null;
	private JLabel lblRequestOrRenew;
	private JLabel lblInstall;
	private JPanel pnlSubPanel;
	private Component horizontalGlue;

	/**
	 * initialize must run before setProblem, because the PROBLEMSET listener it registers writes
	 * to jTextPane, lblRequestOrRenew, lblInstall and btnRequestOrRenewLicense, which exist only
	 * after the content pane is built.
	 */
	public LicenseErrorDialog(Frame parent, LicenseVerificationException problem, LicenseCheck code) {
		super(parent, true);
		this.code = code;
		initialize();
		setLocationRelativeTo(getRootPane());
		setProblem(problem);
	}

	private Window getParentWindow() {
		return recurseSearchForWindowParent(getParent());
	}

	/**
	 * Walks up the parent chain and returns the first Window found, or null when the chain ends
	 * without one.
	 */
	private Window recurseSearchForWindowParent(Container c) {
		if (c instanceof Window)
			return (Window) c;
		if (c == null)
			return null;
		return recurseSearchForWindowParent(c.getParent());
	}

	/**
	 * Both the property event and the enable rule below run on every call, including when the new
	 * problem is null.
	 */
	public void setProblem(LicenseVerificationException newProblem) {
		LicenseVerificationException oldProblem = this.problem;
		this.problem = newProblem;
		firePropertyChange(PROBLEMSET, oldProblem, this.problem);
		// This runs after firePropertyChange, so it overrides the listener, which always enables
		// the button; for example LICENSE_REVOKED or LICENSE_BAD_SIGNATURE leave it disabled,
		// while LICENSE_EXPIRED leaves it enabled.
		getBtnRequestOrRenewLicense()
				.setEnabled(
						newProblem != null
								&& (newProblem.getReason() == LicenseVerificationExceptionType.LICENSE_IS_VALID
										|| newProblem.getReason() == LicenseVerificationExceptionType.LICENSE_FILE_NOT_FOUND
										|| newProblem.getReason() == LicenseVerificationExceptionType.LICENSE_EXPIRED
										||
										newProblem.getReason() == LicenseVerificationExceptionType.LICENSE_DOES_NOT_ALLOWS_FUNCTIONALITY
										|| newProblem.getReason() == LicenseVerificationExceptionType.LICENSE_EXPIRED_FOR_VERSION || newProblem
										.getReason() == LicenseVerificationExceptionType.LICENSE_HARDWARE_TOKEN_CHANGED));
	}

	/**
	 * Fixed 360x400, modal, hidden rather than disposed by the window close button; disposal
	 * happens through Close or a successful re-check.
	 */
	private void initialize() {
		this.setSize(360, 400);

		this.setResizable(false);
		this.setModal(true);
		this.setDefaultCloseOperation(HIDE_ON_CLOSE);
		this.setTitle(Messages.getString("LicenseErrorDialog.this.title")); //$NON-NLS-1$
		this.setContentPane(getJContentPane());
		// Resets the vertical scroll bar once the window first opens, so the HTML text is shown
		// from its top.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				getJScrollPane().getVerticalScrollBar().setValue(0);
			}
		});
		// Loads one key icon per size from the class path so the platform can choose the size it
		// needs.
		List<Image> icons = new ArrayList<Image>();
		for (int size : new int[] { 16, 24, 32, 48, 64 }) {
			URL resource = getClass().getClassLoader().getResource("key-" + size + ".png");
			icons.add(Toolkit.getDefaultToolkit().getImage(resource));
		}
		setIconImages(icons);

		// Three cases: a missing file offers Request and Install with Delete disabled; any other
		// failure offers Renew, Install and Delete; a valid or null problem offers Renew and
		// Delete and hides Install.
		addPropertyChangeListener(PROBLEMSET, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				jTextPane.setText(String.format(Messages.getString("LicenseErrorDialog.this.LicenseMessage"), //$NON-NLS-1$
						getProblemMessage(), new GregorianCalendar()));

				if (problem != null
						&& !problem.getReason().equals(LicenseVerificationExceptionType.LICENSE_IS_VALID)) {
					if (problem.getReason().equals(LicenseVerificationExceptionType.LICENSE_FILE_NOT_FOUND)) {
						deleteLicenseAction.setEnabled(false);
						lblRequestOrRenew.setText(Messages.getString("LicenseErrorDialog.lblRequest.text"));
						btnRequestOrRenewLicense.setAction(requestLicenseAction);
						btnRequestOrRenewLicense.setEnabled(true);
						installLicenseAction.setEnabled(true);
						btnInstallLicense.setVisible(true);
						lblInstall.setVisible(true);
					} else {
						deleteLicenseAction.setEnabled(true);
						lblRequestOrRenew.setText(Messages.getString("LicenseErrorDialog.lblRenew.text"));
						btnRequestOrRenewLicense.setAction(renewLicenseAction);
						btnRequestOrRenewLicense.setEnabled(true);
						installLicenseAction.setEnabled(true);
						btnInstallLicense.setVisible(true);
						lblInstall.setVisible(true);
					}
				} else {
					deleteLicenseAction.setEnabled(true);
					lblRequestOrRenew.setText(Messages.getString("LicenseErrorDialog.lblRenew.text"));
					btnRequestOrRenewLicense.setAction(renewLicenseAction);
					btnRequestOrRenewLicense.setEnabled(true);
					btnInstallLicense.setVisible(false);
					lblInstall.setVisible(false);
					installLicenseAction.setEnabled(false);
				}
			}
		});
		// Delete and install actions report completion through these named properties; either one
		// triggers a re-check that may close the dialog.
		deleteLicenseAction.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if ("DeleteResult".equals(evt.getPropertyName())) {
					if (checkAgain()) {
						dispose();
					}
				}
			}
		});
		installLicenseAction.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if ("InstallResult".equals(evt.getPropertyName())) {
					if (checkAgain()) {
						dispose();
					}
				}
			}
		});
	}

	/**
	 * Returns true only when the callback's verify returns true. A thrown
	 * LicenseVerificationException becomes the displayed problem and yields false.
	 */
	private boolean checkAgain() {
		if (code != null) {
			try {
				Platform.getVerifier().resetFeatures();
				boolean ret = code.verify();
				// Reached only when verify did not throw, so the text switches to license details
				// even if verify returned false.
				setProblem(new LicenseVerificationException(LicenseVerificationExceptionType.LICENSE_IS_VALID));
				return ret;
			} catch (LicenseVerificationException e) {
				setProblem(e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Builds the HTML fragment inserted into the LicenseMessage template: license details when
	 * valid, a request hint when the file is missing, or the error with token and support link
	 * otherwise.
	 */
	public String getProblemMessage() {
		if (problem == null) {
			return "Everything all right";
		}
		StringBuilder sb = new StringBuilder();

		if (problem.getReason().equals(LicenseVerificationExceptionType.LICENSE_IS_VALID)) {
			// A LicenseVerificationException from the verifier ends this block early and keeps
			// whatever text was already appended.
			try {
				sb.append(Messages.getString("LICENSE_DIALOG_LICENSED_TO"));
				sb.append(":<br/><b>");
				sb.append(Platform.getVerifier().getFeature("Name"));
				sb.append("</b><br/><b>");
				sb.append(Platform.getVerifier().getFeature("Company"));
				sb.append("</b><br/><b>");
				sb.append(Platform.getVerifier().getFeature("Email"));
				sb.append("</b><br/>");
				sb.append(Messages.getString("LICENSE_DIALOG_VERSION"));
				sb.append(": ");
				sb.append(Platform.getVerifier().getFeature("Version"));
				sb.append("<br/>");
				sb.append(Messages.getString("LICENSE_DIALOG_ISSUED"));
				sb.append(": ");
				sb.append(Platform.getVerifier().getFeature("Issued"));
				sb.append("<br/>");
				sb.append(Messages.getString("LICENSE_DIALOG_LICENSE_TYPE"));
				sb.append(": ");
				if (Platform.getVerifier().isProductionLicense()) {
					sb.append(Messages.getString("LICENSE_DIALOG_PRODUCTION"));
				} else {
					sb.append(Messages.getString("LICENSE_DIALOG_EVALUATION"));
				}
				sb.append("<br/>");
				sb.append(Messages.getString("LICENSE_DIALOG_EXPIRATION"));
				sb.append(": ");
				// A license that never expires shows the days of updates left; any other
				// expiration shows its date and the days left of the license.
				if ("never".equals(Platform.getVerifier().getFeature("Expiration"))) {
					sb.append(Messages.getString("never"));
					sb.append("<br/>");
					sb.append(Messages.getString("LICENSE_DIALOG_SUPPORT_DAYS_LEFT"));
					sb.append(": ");
					long updateDaysLeft = Platform.getVerifier().updateDaysLeft();
					// Below 30 days the number is red and above 1000 it becomes "...": 12 shows a
					// red 12, 1500 shows ..., and 200 shows plain 200.
					if (updateDaysLeft < 30) {
						sb.append("<span style=\"color: red\">");
					}
					if (updateDaysLeft > 1000) {
						sb.append("...");
					} else {
						sb.append(updateDaysLeft);
					}
					if (updateDaysLeft < 30) {
						sb.append("</span>");
					}
				} else {
					sb.append(Platform.getVerifier().getFeature("Expiration"));
					sb.append("<br/>");
					if (Platform.getVerifier().isProductionLicense()) {
						sb.append(Messages.getString("LICENSE_DIALOG_PROD_DAYS_LEFT"));
					} else {
						sb.append(Messages.getString("LICENSE_DIALOG_EVAL_DAYS_LEFT"));
					}
					sb.append(": ");
					long daysLeft = Platform.getVerifier().daysLeft();
					if (daysLeft < 30) {
						sb.append("<span style=\"color: red\">");
					}
					if (daysLeft > 1000) {
						sb.append("...");
					} else {
						sb.append(daysLeft);
					}
					if (daysLeft < 30) {
						sb.append("</span>");
					}
				}
			} catch (LicenseVerificationException e) {
			}
		} else if (problem.getReason().equals(LicenseVerificationExceptionType.LICENSE_FILE_NOT_FOUND)) {
			// if we are here the file is missing
			sb.append("<b>");
			sb.append(Messages.getString("LICENSE_ADV_CLICK_ON_REQUEST"));
			sb.append("</b>");
			sb.append("<br/>");
		} else {
			// Any other reason shows the exception message, an optional help link from getLink,
			// the computer token, and a mail link for support.
			sb.append("<b>");
			sb.append(problem.getMessage());
			String link = problem.getLink();
			if (link != null) {
				sb.append(".<br/>");
				sb.append(String.format(Messages.getString("CLICK_HERE_MESSAGE"), link));
			}
			sb.append("</b>");
			sb.append("<br/>Token: ");
			sb.append(MacBasedComputerToken.newLicenseToken());
			sb.append("<br/>");
			sb.append("<br/>");
			sb.append(Messages.getString("LICENSE_ADV_SEND_EMAIL_TO_SUPPORT"));
			sb.append("<br/>");
			sb.append(getSupportEmailLink());
		}
		return sb.toString();
	}

	/**
	 * Builds a mailto anchor whose subject and body are URI-encoded; the body repeats the error,
	 * adds an encoded line break, then the token.
	 */
	private String getSupportEmailLink() {
		StringBuilder sb = new StringBuilder();
		sb.append("<a href=\"mailto:support@vendor.example?");
		sb.append("subject=");
		String error = URITools.encodeUri(problem.getMessage());
		sb.append(error);
		sb.append("&body=");
		sb.append(error + URITools.encodeUri("\r\n"));
		sb.append(URITools.encodeUri("Token: " + MacBasedComputerToken.newLicenseToken()));
		sb.append("\">");
		sb.append(Messages.getString("LICENSE_SEND_EMAIL_TO_SUPPORT_LINK"));
		sb.append("</a>.");
		return sb.toString();
	}

	/**
	 * Grid of two columns: the logo in cell (0,0), the scrolling text in (1,0) taking all extra
	 * space through its weights, and the button panel spanning both columns on row 1.
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			GridBagConstraints scrollConstraints = new GridBagConstraints();
			scrollConstraints.insets = new Insets(0, 0, 5, 0);
			scrollConstraints.gridx = 1;
			scrollConstraints.gridy = 0;
			scrollConstraints.fill = GridBagConstraints.BOTH;
			scrollConstraints.weighty = 1;
			scrollConstraints.weightx = 1;
			GridBagConstraints buttonsConstraints = new GridBagConstraints();
			buttonsConstraints.fill = GridBagConstraints.HORIZONTAL;
			buttonsConstraints.gridwidth = 2;
			buttonsConstraints.gridx = 0;
			buttonsConstraints.gridy = 1;
			buttonsConstraints.insets = new Insets(10, 0, 10, 0);
			GridBagConstraints closeConstraints = new GridBagConstraints();
			closeConstraints.gridx = 1;
			closeConstraints.fill = GridBagConstraints.HORIZONTAL;
			closeConstraints.insets = new Insets(10, 10, 0, 10);
			closeConstraints.gridwidth = 2;
			closeConstraints.gridy = 1;
			GridBagConstraints imageConstraints = new GridBagConstraints();
			imageConstraints.gridx = 0;
			imageConstraints.insets = new Insets(10, 10, 5, 5);
			imageConstraints.anchor = GridBagConstraints.WEST;
			imageConstraints.gridy = 0;

			JLabel lblImage = new JLabel();
			lblImage.setIcon(new ImageIcon(getClass().getResource("/rs-64x64.png")));

			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.setBackground(Color.white);
			jContentPane.add(lblImage, imageConstraints);
			jContentPane.add(getJScrollPane(), scrollConstraints);
			jContentPane.add(getPnlButtons(), buttonsConstraints);
		}
		return jContentPane;
	}

	/**
	 * Shows HTML, so the markup from getProblemMessage renders; the text is set here once and then
	 * replaced by the PROBLEMSET listener.
	 */
	private JTextPane getJTextPane() {
		if (jTextPane == null) {
			jTextPane = new JTextPane();
			jTextPane.setContentType("text/html");
			jTextPane.setEditable(false);
			jTextPane.setText(String.format(Messages.getString("LicenseErrorDialog.this.LicenseMessage"), //$NON-NLS-1$
					getProblemMessage(), new GregorianCalendar()));
			jTextPane.addHyperlinkListener(new HyperlinkListener() {

				@Override
				public void hyperlinkUpdate(HyperlinkEvent e) {
					// Only clicks open links; hover enter and exit events are skipped.
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						try {
							Desktop.getDesktop().browse(e.getURL().toURI());
						} catch (IOException | URISyntaxException e1) {
							// just ignore it.
						}
					}

				}
			});
		}
		return jTextPane;
	}

	private JButton getBtnClose() {
		if (btnClose == null) {
			btnClose = new JButton();
			btnClose.setText(Messages.getString("CLOSE_LICENSE_BUTTON")); //$NON-NLS-1$
			btnClose.setToolTipText(Messages.getString("CLOSE_LICENSE_TOOLTIP")); //$NON-NLS-1$
			btnClose.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					LicenseErrorDialog.this.dispose();
				}
			});
		}
		return btnClose;
	}

	/**
	 * This method initializes pnlButtons
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlButtons() {
		// Rows 0 to 2 pair a right-aligned label in column 0, which takes the extra width, with
		// its button in column 1: delete, request or renew, install; row 3 holds the Close
		// sub-panel.
		if (pnlButtons == null) {
			pnlButtons = new JPanel();
			GridBagLayout gbl_pnlButtons = new GridBagLayout();
			gbl_pnlButtons.columnWeights = new double[] { 1.0, 0.0 };
			pnlButtons.setLayout(gbl_pnlButtons);
			pnlButtons.setBackground(Color.white);
			GridBagConstraints gbc_label = new GridBagConstraints();
			gbc_label.fill = GridBagConstraints.HORIZONTAL;
			gbc_label.insets = new Insets(0, 5, 5, 5);
			gbc_label.gridx = 0;
			gbc_label.gridy = 0;
			JLabel lblDelete = new JLabel(Messages.getString("LicenseErrorDialog.lblDelete.text"));
			lblDelete.setHorizontalAlignment(SwingConstants.TRAILING);
			lblDelete.setFont(new Font("Tahoma", Font.PLAIN, 12));
			pnlButtons.add(lblDelete, gbc_label);
			GridBagConstraints gbc_btnDeleteLicense = new GridBagConstraints();
			gbc_btnDeleteLicense.fill = GridBagConstraints.HORIZONTAL;
			gbc_btnDeleteLicense.insets = new Insets(0, 0, 5, 5);
			gbc_btnDeleteLicense.gridx = 1;
			gbc_btnDeleteLicense.gridy = 0;
			pnlButtons.add(getBtnDeleteLicense(), gbc_btnDeleteLicense);
			GridBagConstraints gbc_lblRequestOrRenew = new GridBagConstraints();
			gbc_lblRequestOrRenew.fill = GridBagConstraints.HORIZONTAL;
			gbc_lblRequestOrRenew.insets = new Insets(0, 5, 5, 5);
			gbc_lblRequestOrRenew.gridx = 0;
			gbc_lblRequestOrRenew.gridy = 1;
			lblRequestOrRenew = new JLabel();
			lblRequestOrRenew.setHorizontalAlignment(SwingConstants.TRAILING);
			lblRequestOrRenew.setFont(new Font("Tahoma", Font.PLAIN, 12));
			// The constructor calls initialize before setProblem, so problem is still null here
			// and the Renew text is used; the listener sets the right text later.
			if ((problem != null)
					&& (problem.getReason().equals(LicenseVerificationExceptionType.LICENSE_FILE_NOT_FOUND))) {
				lblRequestOrRenew.setText(Messages.getString("LicenseErrorDialog.lblRequest.text"));
			} else {
				lblRequestOrRenew.setText(Messages.getString("LicenseErrorDialog.lblRenew.text"));
			}
			pnlButtons.add(lblRequestOrRenew, gbc_lblRequestOrRenew);
			GridBagConstraints gbc_btnRequestOrRenewLicense = new GridBagConstraints();
			gbc_btnRequestOrRenewLicense.fill = GridBagConstraints.HORIZONTAL;
			gbc_btnRequestOrRenewLicense.insets = new Insets(0, 0, 5, 5);
			gbc_btnRequestOrRenewLicense.gridx = 1;
			gbc_btnRequestOrRenewLicense.gridy = 1;
			pnlButtons.add(getBtnRequestOrRenewLicense(), gbc_btnRequestOrRenewLicense);
			GridBagConstraints gbc_lblInstall = new GridBagConstraints();
			gbc_lblInstall.fill = GridBagConstraints.HORIZONTAL;
			gbc_lblInstall.insets = new Insets(0, 5, 5, 5);
			gbc_lblInstall.gridx = 0;
			gbc_lblInstall.gridy = 2;
			lblInstall = new JLabel();
			lblInstall.setHorizontalAlignment(SwingConstants.TRAILING);
			lblInstall.setFont(new Font("Tahoma", Font.PLAIN, 12));
			lblInstall.setText(Messages.getString("LicenseErrorDialog.lblInstall.text"));
			pnlButtons.add(lblInstall, gbc_lblInstall);
			GridBagConstraints gbc_btnInstallLicense = new GridBagConstraints();
			gbc_btnInstallLicense.fill = GridBagConstraints.HORIZONTAL;
			gbc_btnInstallLicense.insets = new Insets(0, 0, 5, 5);
			gbc_btnInstallLicense.gridx = 1;
			gbc_btnInstallLicense.gridy = 2;
			pnlButtons.add(getBtnInstallLicense(), gbc_btnInstallLicense);
			GridBagConstraints gbc_pnlSubPanel = new GridBagConstraints();
			gbc_pnlSubPanel.fill = GridBagConstraints.HORIZONTAL;
			gbc_pnlSubPanel.gridwidth = 2;
			gbc_pnlSubPanel.insets = new Insets(0, 5, 5, 5);
			gbc_pnlSubPanel.gridx = 0;
			gbc_pnlSubPanel.gridy = 3;
			pnlButtons.add(getPnlSubPanel(), gbc_pnlSubPanel);
		}
		return pnlButtons;
	}

	/**
	 * Places a glue component in column 0 and the Close button in column 3 of a single row.
	 */
	private JPanel getPnlSubPanel() {
		if (pnlSubPanel == null) {
			pnlSubPanel = new JPanel();
			GridBagLayout gbl_pnlSubPanel = new GridBagLayout();
			gbl_pnlSubPanel.columnWeights = new double[] { 0.0, 1.0, 0.0, 0.0 };
			pnlSubPanel.setLayout(gbl_pnlSubPanel);
			pnlSubPanel.setBackground(Color.white);
			GridBagConstraints gbc_horizontalGlue = new GridBagConstraints();
			gbc_horizontalGlue.insets = new Insets(0, 0, 0, 5);
			gbc_horizontalGlue.gridx = 0;
			gbc_horizontalGlue.gridy = 0;
			pnlSubPanel.add(getHorizontalGlue(), gbc_horizontalGlue);
			GridBagConstraints gbc_btnClose = new GridBagConstraints();
			gbc_btnClose.gridx = 3;
			gbc_btnClose.gridy = 0;
			pnlSubPanel.add(getBtnClose(), gbc_btnClose);
		}
		return pnlSubPanel;
	}

	private JButton getBtnInstallLicense() {
		if (btnInstallLicense == null) {
			// A button built on an Action follows that action's enabled state, so the listener
			// toggles these buttons through the actions.
			btnInstallLicense = new JButton(installLicenseAction);
		}
		return btnInstallLicense;
	}

	private JButton getBtnDeleteLicense() {
		if (btnDeleteLicense == null) {
			btnDeleteLicense = new JButton(deleteLicenseAction);
		}
		return btnDeleteLicense;
	}

	private JButton getBtnRequestOrRenewLicense() {
		if (btnRequestOrRenewLicense == null) {
			// As with the label, problem is null on first construction, so the disabled request
			// action is chosen and setProblem then swaps it.
			if ((problem != null)
					&& (!problem.getReason().equals(LicenseVerificationExceptionType.LICENSE_FILE_NOT_FOUND))) {
				btnRequestOrRenewLicense = new JButton(renewLicenseAction);
			} else {
				btnRequestOrRenewLicense = new JButton(requestLicenseAction);
				btnRequestOrRenewLicense.setEnabled(false);
			}
		}
		return btnRequestOrRenewLicense;
	}

	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setBorder(null);
			jScrollPane.setViewportView(getJTextPane());
		}
		return jScrollPane;
	}

	private Component getHorizontalGlue() {
		if (horizontalGlue == null) {
			horizontalGlue = Box.createHorizontalGlue();
		}
		return horizontalGlue;
	}

	/**
	 * Callback that re-verifies the license; true lets the dialog close, and a thrown exception is
	 * shown as the new problem.
	 */
	public interface LicenseCheck {
		boolean verify() throws LicenseVerificationException;
	}

}
