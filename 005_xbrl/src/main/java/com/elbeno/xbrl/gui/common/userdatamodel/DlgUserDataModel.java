package com.elbeno.xbrl.gui.common.userdatamodel;

import com.elbeno.xbrl.gui.jarsearch.DlgSearchJarAndClass;
import com.elbeno.xbrl.manage.RegisterExtraClasses;

import java.awt.Window;

/**
 * Dialog used for loading extra data model to the user interface 
 */
public class DlgUserDataModel extends DlgSearchJarAndClass {
	private static final long serialVersionUID = -8601130570576774964L;

	/**
	 * Create the dialog.
	 */
	public DlgUserDataModel(Window window) {
		super(window);
	}

	/**
	 * Return the dialog title
	 * 
	 * @return title of the dialog
	 */
	@Override
	public String getDialogTitle() {
		return Messages.getString("DlgUserDataModel.this.title"); //$NON-NLS-1$
	}
	
    /**
     * The class used for searching and then using the initialize method
     * 
     * @return the class the user loaded classes must implement
     */
    public Class<?> getClassToSearch() {
        // Classes the user picks must implement RegisterExtraClasses, because UserDataModelApp
        // casts each loaded instance to it before registering it.
        return RegisterExtraClasses.class;
    }

}
