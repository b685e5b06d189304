/*
 * Lets a component supply the settings dialog that showDbSettings displays.
 */
package com.elbeno.xbrl.database.common;

public interface HasDatabaseManagerGUI {
	public DatabaseManagerGUI getGuiClass();
}
