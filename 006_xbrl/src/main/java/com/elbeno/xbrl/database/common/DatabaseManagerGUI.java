/*
 * Contract for a database settings dialog: the caller places it, gives it properties and the
 * current status, shows it, then reads back how it closed and whether the connection works.
 */
package com.elbeno.xbrl.database.common;

import com.elbeno.xbrl.manage.DatabaseManagerBase;

import java.util.Properties;

public interface DatabaseManagerGUI {
	public enum DbStatus {
		UNKNOWN, OK, ERROR
	}
	/**
	 * getStatus returns one of these two close codes, while getDatabaseStatus reports the
	 * connection result separately.
	 */
	public final static int CANCEL = -1;
	public final static int OK	   = 0;
	
	public void setLocation(int x, int y);
	public void setProperties(Properties prop);
	public void setVisible();
	
	public int getStatus();
	public DbStatus getDatabaseStatus();
	public Properties getProperties();
	public void updateAllFields();
	public void setDbStatus(DatabaseManagerBase.DatabaseConfigurationInformationStatus status, boolean dbConnectionWorks);
}
