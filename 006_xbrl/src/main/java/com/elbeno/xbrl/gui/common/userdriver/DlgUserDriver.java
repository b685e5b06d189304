/*
 * Configures the inherited dialog with a title read from Messages under this class's key, and with
 * JDBC's java.sql.Driver as the class that getClassToSearch returns.
 */
package com.elbeno.xbrl.gui.common.userdriver;

import com.elbeno.xbrl.gui.jarsearch.DlgSearchJarAndClass;

import java.awt.Window;
import java.sql.Driver;

public class DlgUserDriver extends DlgSearchJarAndClass {
	private static final long serialVersionUID = 1377710338986711984L;

	public DlgUserDriver(Window owner) {
		super(owner);
	}

	@Override
	public String getDialogTitle() {
		return Messages.getString("DlgUserDriver.this.title"); //$NON-NLS-1$
	}
	
	@Override
	public Class<?> getClassToSearch() {
		return Driver.class;
	}
	
}
