/*
 * Action whose label and tooltip come from message keys. When triggered, it first lets the
 * previous dialog run its preAction if that dialog implements HasPreAction. It then shows the
 * step-1 request dialog, which is created on first use and reused on later triggers.
 */
package com.rs.lic;

import com.elbeno.xbrl.gui.interfaces.HasPreAction;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RequestLicense extends AbstractAction {
	private static final long serialVersionUID = 99275922345L;
	private Window parent;
	private Dialog previous;
	private RequestLicenseDialogStep1 dlg = null;

	public RequestLicense( Dialog previous, java.awt.Window parent ) {
		super( Messages.getString( "REQUEST_LICENSE_BUTTON" ) );
		putValue( AbstractAction.SHORT_DESCRIPTION, Messages.getString( "REQUEST_LICENSE_TOOLTIP" ) );
		this.parent = parent;
		this.previous = previous;
	}

	@Override
	public void actionPerformed( ActionEvent arg0 ) {
		// instanceof is false for null, so a null previous skips the pre-action.
		if( previous instanceof HasPreAction ) {
			HasPreAction action = (HasPreAction) this.previous;
			action.preAction( arg0 );
		}
		getRequestLicenseDialog().setVisible( true );
	}

	private RequestLicenseDialogStep1 getRequestLicenseDialog() {
		if( dlg == null ) {
			// Built once with the parent and previous given to the constructor, so later triggers
			// reuse the same dialog.
			dlg = new RequestLicenseDialogStep1( parent, previous );
		}
		return dlg;
	}

}
