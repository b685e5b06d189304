/*
 * Button action for the license request flow: its label and tooltip come from Messages, and a
 * click shows RequestLicenseDialogStep2B with the stored parent window and previous dialog, then
 * disposes it once setVisible returns.
 */
package com.rs.lic;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class Purchase7DaysLicense extends AbstractAction {

	private Dialog previous;
	private Window parent;

	public static final String Purchase7DaysLicenseAction = ("Purchase7DaysLicense");
	private static final long serialVersionUID = 24555234L;

	public Purchase7DaysLicense(Dialog previous, Window parent) {
		super(Messages.getString("LICENSE_REQUEST_USER_VIP_BUTTON"));
		this.putValue(SHORT_DESCRIPTION, Messages.getString("RequestLicenseDialogStep1.jEmailButton.toolTipText"));
		this.previous = previous;
		this.parent = parent;

	}

	@Override
	public void actionPerformed(ActionEvent aevt) {

		RequestLicenseDialogStep2B dialog = new RequestLicenseDialogStep2B(parent, previous);

		dialog.setVisible(true);
		dialog.dispose();
	}
}
