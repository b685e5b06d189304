/*
 * Configures the inherited dialog with a title read from Messages under this class's key, and with
 * Hibernate's Dialect as the class that getClassToSearch returns.
 */
package com.elbeno.xbrl.gui.common.userdriver;

import com.elbeno.xbrl.gui.jarsearch.DlgSearchJarAndClass;

import java.awt.Window;

import org.hibernate.dialect.Dialect;

public class DlgUserDialect extends DlgSearchJarAndClass {
	private static final long serialVersionUID = 4648281814529574854L;

	public DlgUserDialect(Window owner) {
		super(owner);
	}

	@Override
	public String getDialogTitle() {
		return Messages.getString("DlgUserDialect.this.title"); //$NON-NLS-1$
	}
	
	@Override
	public Class<?> getClassToSearch() {
		return Dialect.class;
	}
}
