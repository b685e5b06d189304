/*
 * Sets up database access for an application: it loads or creates connection properties,
 * optionally shows a configuration dialog, merges caller properties, and builds a DbUtil that
 * produces the Hibernate SessionFactory. Construction runs createDatabaseManagerBase, then the
 * main constructor, then initialize, either right away or later on a background thread through the
 * protected overload. showDbSettings lets the user edit the settings and rebuilds the DbUtil, and
 * clear drops it. dbUtil and dbProperties are the shared state: each of those methods reads or
 * replaces them.
 */
package com.elbeno.xbrl.database.common;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.manage.DatabaseManager;
import com.elbeno.xbrl.manage.DatabaseManagerBase;
import com.elbeno.xbrl.manage.DbUtil;
import com.elbeno.xbrl.manage.RegisterExtraClasses;

import java.awt.Component;
import java.awt.Point;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.hibernate.SessionFactory;

public abstract class XBRLDatabaseAccessApp {

	private DbUtil 	   dbUtil 	    = null;
	private Properties dbProperties = null;
	/**
	 * Holds the configuration status that getStatus and showDbSettings report.
	 */
	protected DatabaseManagerBase dbmb = null;
	
	public XBRLDatabaseAccessApp(RegisterExtraClasses[] registerExtraClasses, Properties properties, boolean bCreateDefault, boolean bHasGUI) {
		this(createDatabaseManagerBase(bCreateDefault, bHasGUI), registerExtraClasses, properties, bCreateDefault, bHasGUI);
	}
	public XBRLDatabaseAccessApp(RegisterExtraClasses[] registerExtraClasses, Properties properties, boolean bCreateDefault, boolean bHasGUI, boolean initializeNow) {
		this(createDatabaseManagerBase(bCreateDefault, bHasGUI), registerExtraClasses, properties, bCreateDefault, bHasGUI, initializeNow);
	}

	/**
	 * The loadProperties call is skipped only when no properties file exists and defaults may not
	 * be created; both paths return the same object.
	 */
	private static DatabaseManagerBase createDatabaseManagerBase(boolean bCreateDefault, boolean bHasGUI) {
		DatabaseManagerBase databaseManagerBase = new DatabaseManagerBase(bCreateDefault, bHasGUI);
		if (databaseManagerBase.getStatus().equals(DatabaseManagerBase.DatabaseConfigurationInformationStatus.NO_PROPERTIES_FILE_EXIST)) {
			if (!bCreateDefault) {
				return databaseManagerBase;
			}
			databaseManagerBase.loadProperties(true, bHasGUI);
		}
		return databaseManagerBase;
	}

	public XBRLDatabaseAccessApp(DatabaseManagerBase databaseManagerBase, RegisterExtraClasses[] registerExtraClasses, Properties properties, boolean bCreateDefault, boolean bHasGUI) {
		this(databaseManagerBase, registerExtraClasses, properties, bCreateDefault, bHasGUI, true);
	}
	public XBRLDatabaseAccessApp(DatabaseManagerBase databaseManagerBase, RegisterExtraClasses[] registerExtraClasses, Properties properties, boolean bCreateDefault, boolean bHasGUI, boolean initializeNow) {
		dbmb = databaseManagerBase;
		// A freshly created properties file is shown in a modal dialog first, and only when a GUI
		// is allowed.
		if (bHasGUI && this.dbmb.getStatus().equals(DatabaseManagerBase.DatabaseConfigurationInformationStatus.NEW_PROPERTIES_CREATED)) {
			createDefaultDbProperties(registerExtraClasses);
		}
		dbProperties = this.dbmb.getProperties();
		
		// Add properties coming from the parameter
		if (properties != null) {
			// Only String keys with String values are copied; other entries are skipped. They are
			// written into the Properties object from dbmb, so caller values win over loaded ones.
			for (Object o : properties.keySet()) {
				if (o instanceof String) {
					Object val = properties.get(o);
					if (val instanceof String) {
						dbProperties.setProperty((String) o, (String) val);
					}
				}
			}
		}
		
		dbUtil = new DbUtil(dbProperties);
		
		// With initializeNow false, the subclass is expected to call an initialize overload
		// itself.
		if (initializeNow) {
			initialize(registerExtraClasses, bCreateDefault, bHasGUI);
		}
	}
	private void initialize(RegisterExtraClasses[] registerExtraClasses, boolean bCreateDefault, boolean bHasGUI) {
		SessionFactory sf = dbUtil.getSessionFactory(registerExtraClasses);
		// A missing factory is reported only when bCreateDefault is set, as a dialog with a GUI or
		// a stack trace without one; otherwise it fails silently.
		if (sf == null) {
			if (bCreateDefault) {
				if (bHasGUI) {
					ExceptionDialog.showMessage(dbUtil.getLastException());
				} else {
					if (dbUtil.getLastException() != null){
						dbUtil.getLastException().printStackTrace();
					}
				}
			}
			return;
		}
		// The session is fetched only to make the first connection now; it is not kept.
		sf.getCurrentSession();
	}
	
	/**
	 * Same steps as the private initialize, but on a daemon thread, so a slow connection neither
	 * blocks the caller nor keeps the JVM alive. onConnection runs on that thread, and only after
	 * the factory is obtained.
	 */
	protected void initialize (final RegisterExtraClasses [] registerExtraClasses, final boolean bCreateDefault, final boolean bHasGUI, final Runnable onConnection) {
		Thread t = new Thread(new Runnable() {
			public void run () {
				SessionFactory sf = dbUtil.getSessionFactory(registerExtraClasses);
				if (sf == null) {
					if (bCreateDefault) {
						if (bHasGUI) {
							ExceptionDialog.showMessage(dbUtil.getLastException());
						} else {
							if (dbUtil.getLastException() != null){
								dbUtil.getLastException().printStackTrace();
							}
						}
					}
					return;
				}
				sf.getCurrentSession();
				onConnection.run();
			}
		}, "databaseDelayedInitializationThread");
		t.setDaemon(true);
		t.start();
	}
	
	public DbUtil getDbUtil () {
		return dbUtil;
	}
	public DatabaseManagerBase.DatabaseConfigurationInformationStatus getStatus() {
		return dbmb.getStatus();
	}

	/**
	 * The dialog is shown modally. If it reports ERROR, the application shows a message and exits
	 * with status -1.
	 */
	private void createDefaultDbProperties(RegisterExtraClasses[] registerExtraClasses) {
		DatabaseManager dbm = new DatabaseManager (registerExtraClasses, dbmb);
		dbm.setModal(true);
		dbm.setVisible(true);
		if (dbm.getDatabaseStatus() == DatabaseManagerGUI.DbStatus.ERROR) {
			JOptionPane.showMessageDialog(null, "Cannot connect to the database\nApplication cannot continue", "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}
	}
	
	/**
	 * Places the dialog 20 pixels right of and below the component. Returns true only when the
	 * dialog was closed with OK and reports the database OK, and then the new properties replace
	 * the DbUtil.
	 */
	public boolean showDbSettings(HasDatabaseManagerGUI hasDatabaseManagerGUI, Component location, RegisterExtraClasses[] registerExtraClasses) {
		DatabaseManagerGUI dbmgui = hasDatabaseManagerGUI.getGuiClass();
		Point loc = location.getLocation();
		dbmgui.setLocation(loc.x + 20, loc.y + 20);
		// After clear(), the dialog's own properties are used as the starting point.
		if (dbProperties == null) {
			dbProperties = dbmgui.getProperties();
		}
		dbmgui.setProperties(dbProperties);
		// With no DbUtil, as after clear(), the connection is reported as not working.
		dbmgui.setDbStatus(dbmb.getStatus(), dbUtil == null ? false : dbUtil.isDatabaseAvailable());
		dbmgui.setVisible();
		if (dbmgui.getStatus() == DatabaseManagerGUI.OK && dbmgui.getDatabaseStatus() == DatabaseManagerGUI.DbStatus.OK) {
			dbProperties = dbmgui.getProperties();
			// The factory is built eagerly with the new properties, and its result is not checked
			// before returning true.
			dbUtil = new DbUtil(dbProperties);
			dbUtil.getSessionFactory(registerExtraClasses);
			return true;
		}
		return false;
	}
	
	/**
	 * Afterwards getDbUtil returns null until showDbSettings succeeds again.
	 */
	public void clear() {
		if (dbUtil != null) {
			dbUtil.clear();
			dbUtil = null;
		}
		dbProperties = null;
	}
}
