package com.rs.xbrl.common.gui;

import com.elbeno.xbrl.om.Platform;
import com.rs.lic.LicenseErrorDialog;
import com.rs.lic.LicenseVerificationException;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action "License...": checks the installed licence and shows the licence dialog with the
 * result, from which a licence can be installed, requested or renewed. The optional check is the
 * LicenseErrorDialog.LicenseCheck to run; by default the XBRL API feature is checked.
 */
public class LicenseAction extends AbstractAction {

	private static final long serialVersionUID = 8329440390432577683L;
	private final Frame parent;
	private final LicenseErrorDialog.LicenseCheck check;

	public LicenseAction(Frame parent, Object check) {
		super("License...");
		this.parent = parent;
		this.check = check instanceof LicenseErrorDialog.LicenseCheck ? (LicenseErrorDialog.LicenseCheck) check
				: new LicenseErrorDialog.LicenseCheck() {
					public boolean verify() throws LicenseVerificationException {
						return Platform.getVerifier().verifyFeature("API", "The supplied license does not support XBRL 2.1 API. Contact Example Vendor Ltd. sales at http://www.vendor.example");
					}
				};
	}

	public void actionPerformed(ActionEvent e) {
		LicenseVerificationException problem = null;
		try {
			check.verify();
		} catch (LicenseVerificationException ex) {
			problem = ex;
		}
		new LicenseErrorDialog(parent, problem, check).setVisible(true);
	}
}
