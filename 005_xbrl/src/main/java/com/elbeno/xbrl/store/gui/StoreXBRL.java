/*
 * Runs a Swing window that loads XBRL documents, validates them and stores them in a relational
 * database through an ExtractionEngine subclass, writing progress into an embedded log panel. The
 * constructor works in a fixed order: it registers the frame with AppContext, loads settings from
 * a per-user properties file, builds the database access object, configures the JVM proxy and
 * default Authenticator, then builds the menus and starts a background thread that connects the
 * database document explorer. Single "Open and Save" hands a composed DTS to the engine's
 * doStoreDTS. Bulk mode queues file URIs in a LocalSaveInThread, which loads and stores each file
 * on one worker thread with a Hibernate session per file. One Properties object holds window
 * geometry, log level, user data model jars and database settings, and it is saved when the log
 * level or user data model changes and on exit.
 */
package com.elbeno.xbrl.store.gui;

import com.elbeno.xbrl.database.common.DatabaseManagerGUI;
import com.elbeno.xbrl.database.common.HasDatabaseManagerGUI;
import com.elbeno.xbrl.gui.basic.AppContext;
import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.gui.basic.MainWindowTools;
import com.elbeno.xbrl.gui.common.userdatamodel.DlgUserDataModel;
import com.elbeno.xbrl.gui.common.userdatamodel.UserDataModelApp;
import com.elbeno.xbrl.gui.interfaces.HasEnableDisableOpenMenus;
import com.elbeno.xbrl.gui.interfaces.HasEnableDisableSaveCloseExitMenus;
import com.elbeno.xbrl.gui.interfaces.HasErrorsHandler;
import com.elbeno.xbrl.gui.interfaces.HasFrame;
import com.elbeno.xbrl.gui.interfaces.HasLoadingBar;
import com.elbeno.xbrl.gui.interfaces.HasLogPanel;
import com.elbeno.xbrl.gui.interfaces.HasProperties;
import com.elbeno.xbrl.manage.DatabaseManager;
import com.elbeno.xbrl.manage.DatabaseManagerBase;
import com.elbeno.xbrl.manage.RegisterExtraClasses;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.pojo.DatabaseUriResolver;
import com.elbeno.xbrl.pojo.etl.ExtractionEngine;
import com.elbeno.xbrl.pojo.user.RegisterUserObjects;
import com.elbeno.xbrl.store.HasStoreUserQuestions;
import com.elbeno.xbrl.store.StorageEvent;
import com.elbeno.xbrl.store.StorageEventListener;
import com.elbeno.xbrl.store.StoreXBRLThread;
import com.elbeno.xbrl.uitools.ComposeDTS;
import com.elbeno.xbrl.uitools.DTSLoadingBar;
import com.elbeno.xbrl.uitools.DatabaseDocumentExplorer;
import com.elbeno.xbrl.uitools.DlgProxySettings;
import com.elbeno.xbrl.uitools.DlgValidationErrors;
import com.elbeno.xbrl.uitools.HasProxyGUI;
import com.elbeno.xbrl.uitools.JLogPanel;
import com.elbeno.xbrl.uitools.ProxyGUIImplementor;
import com.elbeno.xbrl.uitools.ProxySettingsAction;
import com.elbeno.xbrl.uitools.RSStaticGUITools;
import com.elbeno.xbrl.uitools.Splash;
import com.elbeno.xbrl.uitools.TCPopupEventQueue;
import com.elbeno.xbrl.uitools.XBRLFileViewWithIcons;
import com.elbeno.xbrl.uitools.catalog.DocumentTypePanel;
import com.elbeno.xbrl.util.LastDirectoryManager;
import com.elbeno.xbrl.util.LoadDTSInThread;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.ProxyConfigurationManager;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.XBRLFileViewClass;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;
import com.rs.xbrl.common.gui.AboutDialog;
import com.rs.xbrl.common.gui.MemoryOptionsMenuHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * The frame fills many callback roles at once, so calls such as doStoreDTS and StoreXBRLThread
 * receive getInstance() for several parameters. Because of that, one object answers menu-state,
 * log, loading-bar, error-handling, storage and proxy requests.
 */
public final class StoreXBRL extends JFrame implements HasFrame, HasEnableDisableOpenMenus, HasEnableDisableSaveCloseExitMenus, HasLogPanel, HasLoadingBar, StorageEventListener, HasErrorsHandler, HasStoreUserQuestions, HasDatabaseManagerGUI, HasProperties, HasProxyGUI, AboutDialog.HasAboutDialogImage
{
	private static final Logger log = LogManager.getLogger( StoreXBRL.class ); 

	private static final long serialVersionUID = 5935865090775742747L;

	/**
	 * Extra class registrations handed to the user data model app in getUserDataModelApp; the
	 * static block fills the single slot before any frame is built.
	 */
	private static RegisterExtraClasses ext[] = new RegisterExtraClasses[ 1 ];
	static
	{
		ext[ 0 ] = new RegisterUserObjects();
	}

	/**
	 * Binds the extraction engine to the classes of the user data model and to the merged settings
	 * from workOutProperties. As an inner class, its constructor can call the enclosing frame's
	 * getUserDataModelApp and proxy manager.
	 */
	private class DataAccess extends ExtractionEngine
	{
		public DataAccess( Properties props )
		{
			super( getUserDataModelApp().getUserClasses(), workOutProperties( props ), true );
		}
		
		// make it accessible
		private DatabaseManagerBase getDbmb()
		{
			// Exposes the inherited dbmb field so getGuiClass can wrap it in a DatabaseManager.
			return dbmb;
		}
	}

	/**
	 * Null until getDataAccess builds it. It is set back to null when a databaseAvailable event
	 * carries false, and the next getDataAccess call then rebuilds it.
	 */
	private transient DataAccess dataAccess = null; 
	
	private JPanel jContentPane = null;
	private JMenuBar jJMenuBar = null;

	private JMenu fileMenu = null;
	private JMenu editMenu = null;
	private JMenu helpMenu = null;
	private JMenuItem exitMenuItem = null;
	private DTSLoadingBar lb = null;
	private JMenuItem aboutMenuItem = null;
	private JMenuItem cutMenuItem = null;
	private JMenuItem copyMenuItem = null;
	private JMenuItem pasteMenuItem = null;
	private JDialog aboutDialog = null;
	private JMenuItem jOpenMenuItem = null;
	private JMenuItem jOpenBulkMenuItem = null;

	/**
	 * Set by whichever menu started a store; documentStoredEvent shows the success dialog only in
	 * SINGLE_MODE, so in BULK_MODE a successful file gives no dialog.
	 */
	private final static int SINGLE_MODE = 0;
	private final static int BULK_MODE = 1;
	private int storageMode = SINGLE_MODE;

	
	private JLogPanel jLogPanel = null;
	private JMenu jOptionsMenu = null;
	private JSeparator separator;
	private JMenuItem mntmUserDataModel;

	/**
	 * Bare file name that RSStaticAndUser maps to the per-user path; a file with this name in the
	 * current directory is handled as a leftover copy by loadProperties.
	 */
	private static String propertiesFileName = "StoreXBRL.properties";
	
	private Properties appProps = new Properties();

	/**
	 * Default geometry, replaced by saved values in propertiesToPositionAndSize and captured from
	 * the live window by ExitAction.
	 */
	private Point mainWndPosition = new Point( 0, 0 );
	private Dimension mainWndSize = new  Dimension( 448, 290 );
	private JMenuItem jMenuItemClearLog = null;
	private JMenuItem dbsettingsMenuItem = null;
	private JMenu logMenu = null;
	private JCheckBoxMenuItem logAll = null;
	/**
	 * ALL is only the value before settings load; a loaded file without a logLevel key yields
	 * ERROR through propertiesToLogLevel.
	 */
	private Level logLevel = Level.ALL;
	private JCheckBoxMenuItem logSevere = null;
	private JMenuItem jOptionTranslateURI = null;
	/**
	 * When non-null, bulk-stored documents get this base resolved against their file name as their
	 * stored URI; null keeps each document's own URI.
	 */
	private URI baseURI = null;
	private MemoryOptionsMenuHelper memoryOptionsMenuHelper = null;
	private DlgUserDataModel dlgUserDataModel = null;
	private transient UserDataModelApp userDataModelApp = null;
	
	private transient ProxyGUIImplementor pxGUI = null; 
	private ProxySettingsAction proxySettingsAction = new ProxySettingsAction( this );
	private JMenuItem proxySettingsMenu = null;
	
	/**
	 * loadProperties runs first because getDataAccess reads database settings from the same
	 * Properties object and initialize reads the saved window geometry from the fields it fills.
	 */
	private StoreXBRL()
	{
		super();
		AppContext.setApplication( this );
		loadProperties();
		dataAccess = getDataAccess();
		// Applies the proxy settings to the JVM; the next line installs the matching Authenticator
		// as the process-wide default used by URL connections.
		getProxyGUIImplementor().configureJavaProxy();
		Authenticator.setDefault( getAuthenticator() );
		initialize();
	}

	private DataAccess getDataAccess()
	{
		// The schema key below is written into the shared appProps, not a copy, so it is also
		// written to the properties file on the next save. On a HibernateException the error is
		// shown. If the user agrees, an engine is built from empty settings; if they decline, null
		// is returned and the next call tries again.
		if( dataAccess == null )
		{
			// Create the database tables if needed
			getProperties().setProperty( "hibernate.hbm2ddl.auto", "update" );
			try
			{
				dataAccess = new DataAccess( getProperties() );
			}
			catch( HibernateException he )
			{
				ExceptionDialog.showMessage( he );
				if( JOptionPane.showConfirmDialog( null, "There were problems connecting to the database\nDo you want to clean configuration?", "", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
				{
					// The empty set affects this engine only; appProps still holds the saved
					// database settings, and workOutProperties still adds the proxy entries and
					// authenticator.
					dataAccess = new DataAccess( new Properties() );
				}
			}
		}
		return dataAccess;
	}
	
	/**
	 * Returns the frame itself, which anonymous listeners and inner classes need because inside
	 * them "this" is the inner object.
	 */
	private StoreXBRL getInstance()
	{
		return this;
	}
	
	
	/**
	 * This method saves the settings in the form of a properties (java properties)
	 * file in the current user's home directory
	 */
	public void saveProperties()
	{
		String fileName = RSStaticAndUser.getUserPropertiesFileName( propertiesFileName );
		RSStaticAndUser.createRSPropertiesDir();
		try( FileOutputStream fs = new FileOutputStream( fileName ) )
		{
			getProperties().store( fs, "" );
		}
		catch( IOException e )
		{
			JOptionPane.showMessageDialog( getInstance().getJFrame(), e.getLocalizedMessage() + "\nSaving the properties file." , "Error saving properties file", JOptionPane.ERROR_MESSAGE );
			e.printStackTrace();
		}
	}
	
	/**
	 * This method loads the properties file (java properties file) and puts them
	 * into an internal class property, that could be used to access them later.
	 * If not found then a properties file is created on the current user's home
	 * directory
	 */
	@SuppressWarnings( "resource" )
	private void loadProperties()
	{
		// Finds the settings file in up to three steps. First it opens the per-user path directly.
		// Failing that, it moves a copy from the current directory to that path, or migrates from
		// the older folder under the user home. Then it opens the path again. If the second open
		// also fails, defaults are written and nothing is loaded.
		FileInputStream fs = null;
		
		String fileName = RSStaticAndUser.getUserPropertiesFileName( propertiesFileName );
		

		try
		{
			// if the current user has a properties file
			fs = new FileInputStream( fileName );
			// Once the per-user file has opened, a copy in the current directory is deleted, so a
			// later start cannot move it over the user's file.
			File f = new File( propertiesFileName );
			if( f.exists() )
				f.delete();
		}
		catch( FileNotFoundException e )
		{
			// the loading from the user's home directory has failed
			// move the file in the current directory if any there
			File oldfile = new File( propertiesFileName );
			File newfile = new File( fileName );
			if( oldfile.exists() )
			{
				// rename and move -- i.e. new location
				RSStaticAndUser.createRSPropertiesDir();
				// Moves the current-directory copy to the per-user path; renameTo signals failure
				// only by its return value, and the retry below then sees a missing file.
				oldfile.renameTo( newfile );
			}
			else
			{
				// check if there is any properties file in the old location
				File oldFile = new File(  System.getProperty( "user.home" ) + File.separator + "ReportingStandardXBRLTools" + File.separator + propertiesFileName );
				if( oldFile.exists() )
				{
					// Hands the old and new parent folders to RSStaticAndUser so the file can be
					// found at the per-user path by the retry below.
					RSStaticAndUser.updateAllProperityFilesToNewLocation( oldFile.getParentFile(), newfile.getParentFile() );
				}
			}

			// try again to open the file in the user dir after moving it there
			try
			{
				fs = new FileInputStream( fileName );
			}
			catch( FileNotFoundException e1 )
			{
				// we are here only if the loading from the user's home 
				// directory has failed and also from the current dir 
				createDefaultProperties();
				return;
			}
		}


		// load the properties
		try
		{
			// Loading must come before the three readers that follow, since each takes its values
			// from the Properties just filled.
			getProperties().load( fs );
			propertiesToPositionAndSize();
			// now load the log level and set
			propertiesToLogLevel();
			getUserDataModelApp().propertiesToExternalJarAndClasses();
		}
		catch( IOException e )
		{
			JOptionPane.showMessageDialog( getInstance().getJFrame(), e.getLocalizedMessage() + "\nA new properties file has been created." , "Error reading properties file", JOptionPane.ERROR_MESSAGE );
			e.printStackTrace();
			// After a read error, createDefaultProperties writes the current geometry and log
			// level into appProps and saves it, replacing the unreadable file.
			createDefaultProperties();
		}
		finally
		{
			try
			{
				fs.close();
			}
			catch( IOException e )
			{
				JOptionPane.showMessageDialog( getInstance().getJFrame(), e.getLocalizedMessage() + "\nWhile closing the properties file.\n" + fileName , "Error reading properties file", JOptionPane.ERROR_MESSAGE );
				e.printStackTrace();
			}
		}
		
		
	}


	/**
	 * Each pair is applied only when both keys are present, so a file with MainWndX but no
	 * MainWndY keeps the default position. Values are parsed as doubles because
	 * positionAndSizeToProperties writes them that way, for example "746.0".
	 */
	private void propertiesToPositionAndSize()
	{
		// load main window position and size
		String x = getProperties().getProperty( "MainWndX" );
		String y = getProperties().getProperty( "MainWndY" );
		if( x != null && y != null )
		{
			// Point.setLocation(double, double) rounds to the nearest integer, so a saved X of
			// 120.6 places the window at 121.
			mainWndPosition.setLocation( Double.valueOf( x ), Double.valueOf( y ) );
		}
		x = getProperties().getProperty( "MainWndW" );
		y = getProperties().getProperty( "MainWndH" );
		if( x != null && y != null )
		{
			// Dimension.setSize(double, double) rounds up, so a saved width of 447.2 gives 448.
			mainWndSize.setSize( Double.valueOf( x ), Double.valueOf( y ) );
		}
	}
	
	/**
	 * Stores coordinates as double strings; a 746-pixel width becomes MainWndW=746.0, the form
	 * that propertiesToPositionAndSize parses back.
	 */
	private void positionAndSizeToProperties()
	{
		getProperties().setProperty( "MainWndX", String.valueOf( mainWndPosition.getX() ) );
		getProperties().setProperty( "MainWndY", String.valueOf( mainWndPosition.getY() ) );
		getProperties().setProperty( "MainWndW", String.valueOf( mainWndSize.getWidth() ) );
		getProperties().setProperty( "MainWndH", String.valueOf( mainWndSize.getHeight() ) );
	}
	
	/**
	 * Writes the current geometry and log level into appProps and saves at once, so the file
	 * exists on the next start.
	 */
	private void createDefaultProperties()
	{
		positionAndSizeToProperties();
		logLevelToProperties();
		saveProperties();
	}
	
	
	/**
	 * @see com.elbeno.xbrl.gui.interfaces.HasEnableDisableOpenMenus#disableOpen()
	 */
	public void disableOpen()
	{
		getJOpenMenuItem().setEnabled( false );
	}


	/**
	 * @see com.elbeno.xbrl.gui.interfaces.HasEnableDisableOpenMenus#enableOpen()
	 */
	public void enableOpen()
	{
		getJOpenMenuItem().setEnabled( true );
	}


	/**
	 * @see com.elbeno.xbrl.gui.interfaces.HasEnableDisableSaveCloseExitMenus#disableSaveCloseExit()
	 */
	public void disableSaveCloseExit()
	{
		// Disabling the File menu makes all three of its items unreachable, including bulk open
		// and Exit. The open item's own flag is cleared as well, so it stays off if only the menu
		// is re-enabled.
		getFileMenu().setEnabled( false );
		getJOpenMenuItem().setEnabled( false );
	}

	/**
	 * @see com.elbeno.xbrl.gui.interfaces.HasEnableDisableSaveCloseExitMenus#enableSaveCloseExit()
	 */
	public void enableSaveCloseExit()
	{
		getFileMenu().setEnabled( true );
		getJOpenMenuItem().setEnabled( true );
	}


	/**
	 * @see com.elbeno.xbrl.gui.interfaces.HasLoadingBar#getLoadingBar()
	 */
	public DTSLoadingBar getLoadingBar()
	{
		// Built lazily with the frame as owner and reused for every load, so single and bulk loads
		// share one bar.
		if( lb == null )
		{
			lb = new DTSLoadingBar( getInstance().getJFrame() );
		}
		return lb;
	}

	/**
	 * This method initializes jOpenBulkMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getJOpenBulkMenuItem()
	{
		if( jOpenBulkMenuItem == null )
		{
			jOpenBulkMenuItem = new JMenuItem();
			jOpenBulkMenuItem.setText( "Open and Save a set of files..." );
			jOpenBulkMenuItem.setToolTipText( "Loads each one of the files individually, performs XBRL 2.1 validation and save it to the database" );
			jOpenBulkMenuItem.addActionListener( new java.awt.event.ActionListener() { 
				// Lets the user pick several files and starts a background thread that stores them
				// one by one; nothing happens if the chooser is cancelled.
				public void actionPerformed( java.awt.event.ActionEvent e )
				{
					// Key under which LastDirectoryManager keeps the folder of the last bulk
					// selection; the documents folder is used when none is stored yet.
					final String lastDirectoryKey = "OpenDTSForBulkStorage";
					String defaultStartDirIfNoLast = RSStaticAndUser.getMyXBRLDocumentsFolder();
					
					String lastDirectory = LastDirectoryManager.INSTANCE.getLastDirectory( lastDirectoryKey, defaultStartDirIfNoLast );
					JFileChooser fc = new JFileChooser( lastDirectory );
					fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
					fc.setMultiSelectionEnabled( true );
					fc.setAcceptAllFileFilterUsed( true );
					fc.addChoosableFileFilter( XBRLFileViewClass.XBRLGENERICDOCUMENTFILEFILTER );
					fc.addChoosableFileFilter( XBRLFileViewClass.XBRLDOCUMENTFILEFILTER );
					fc.addChoosableFileFilter( XBRLFileViewClass.XBRLREPORTSFILEFILTER );
					fc.addChoosableFileFilter( XBRLFileViewClass.XMLFILEFILTER );
					fc.addChoosableFileFilter( XBRLFileViewClass.XBRLFILEFILTER );
					fc.addChoosableFileFilter( XBRLFileViewClass.XSDFILEFILTER );
					// The reports filter is preselected among the six added filters, while the
					// accept-all filter stays available.
					fc.setFileFilter( XBRLFileViewClass.XBRLREPORTSFILEFILTER );
					fc.setDialogTitle( "Select documents to add to the DTS" );
					fc.setDialogType( JFileChooser.OPEN_DIALOG );
					fc.setFileView( new XBRLFileViewWithIcons() );
					DocumentTypePanel accessory = new DocumentTypePanel();
					// Registered as a property change listener because JFileChooser reports
					// selection changes as property changes, and the accessory must follow them.
					fc.addPropertyChangeListener( accessory );
					fc.setAccessory( accessory );
					// getLocation returns a copy, so shifting it 20 pixels right and down moves
					// only the chooser, not the frame.
					Point p = getInstance().getLocation();
					p.x += 20;
					p.y += 20;
					fc.setLocation( p );
					if( fc.showOpenDialog( getJFrame() ) == JFileChooser.APPROVE_OPTION )
					{
						// Set before the worker starts, so documentStoredEvent already sees
						// BULK_MODE for the first stored file.
						storageMode = BULK_MODE;
						LocalSaveInThread invokeLater = new LocalSaveInThread();
						String lastOkDirectory = null;
						for( File file : fc.getSelectedFiles() )
						{
							// Each selected file is queued as a URI; the parent folder of the last
							// file in the loop is the one remembered.
							lastOkDirectory = file.getParent();
							invokeLater.add( file.toURI() );
						}

						// save the last parent dir
						if( lastOkDirectory != null )
							LastDirectoryManager.INSTANCE.setLastDirectory( lastDirectoryKey, lastOkDirectory );

						// The whole batch runs on one StorageThread, file after file, so the Swing
						// thread returns at once.
						new Thread( invokeLater, "StorageThread" ).start();
					}
				}
			} );
		}
		return jOpenBulkMenuItem;
	}

	/**
	 * This method initializes jOpenMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getJOpenMenuItem()
	{
		if( jOpenMenuItem == null )
		{
			jOpenMenuItem = new JMenuItem();
			jOpenMenuItem.setText( "Open and Save ..." );
			jOpenMenuItem.setToolTipText( "Loads the DTS, performs XBRL 2.1 validation and save it to the database" );
			jOpenMenuItem.addActionListener( new java.awt.event.ActionListener() { 
				public void actionPerformed( java.awt.event.ActionEvent e )
				{
					// getStatus and getURLs are read right after setVisible returns, and only
					// status 1 leads to storing.
					ComposeDTS composeDocument = new ComposeDTS( getInstance().getJFrame() );
					// Called on the Swing thread, this may wait up to 10 seconds for the connect
					// thread and can pass null if the explorer is still not built.
					composeDocument.setDbExp( getDatabaseDocumentExplorer( null ) );
					composeDocument.setVisible( true );
					if( composeDocument.getStatus() == 1 )
					{
						storageMode = SINGLE_MODE;
						URI doneUrl[] = composeDocument.getURLs();
						// The frame is passed for each of the five GUI roles and as the only
						// storage listener. The engine's own doStoreDTS does the work with its
						// DbUtil, and getDataAccess rebuilds the engine first if it was dropped.
						getDataAccess().doStoreDTS( doneUrl, composeDocument.getDTSName(), getDataAccess().getDbUtil(), getInstance(), getInstance(), getInstance(), getInstance(), getInstance(), true, false, new StorageEventListener[]{getInstance()} );
					}
				}
			} );
		}
		return jOpenMenuItem;
	}

	
	/**
	 * Used by LocalSaveInThread to tell each loader which level to log at, derived from the level
	 * chosen in the Log menu.
	 */
	public org.apache.log4j.Level getDesiredLogLevel()
	{
		// The loaders take log4j 1 levels; the names are the same.
		return org.apache.log4j.Level.toLevel( logLevel.toString() );
	}

	/**
	 * This method initializes jLogPanel	
	 * 	
	 * @return com.elbeno.xbrl.uitools.JLogPanel	
	 */
	public JLogPanel getJLogPanel()
	{
		// Created once and placed in the centre of the content pane; bulk loads send their log
		// records to its handler.
		if( jLogPanel == null )
		{
			jLogPanel = new JLogPanel();
		}
		return jLogPanel;
	}

	/**
	 * This method initializes jMenu	
	 * 	
	 * @return javax.swing.JMenu	
	 */
	private JMenu getOptionsMenu()
	{
		// Assembles the Options menu from the lazily built items below, in the order they appear.
		if( jOptionsMenu == null )
		{
			jOptionsMenu = new JMenu();
			jOptionsMenu.setText( "Options" );
			jOptionsMenu.add( getJMenuItemClearLog() );
			jOptionsMenu.add( getMemoryOptionsMenuItem() );
			jOptionsMenu.add( getProxyOptionsMenu() );
			jOptionsMenu.add( getDbsettingsMenuItem() );
			jOptionsMenu.add( getTranslatedURIMenuItem() );
			jOptionsMenu.add( getLogMenuItem() );
			jOptionsMenu.add( getSeparator() );
			jOptionsMenu.add( getMntmUserDataModel() );
		}
		return jOptionsMenu;
	}
	
	private JMenuItem getProxyOptionsMenu()
	{
		if( proxySettingsMenu == null )
		{
			// Wraps the shared ProxySettingsAction, which was created with this frame when the
			// field was initialised.
			proxySettingsMenu = new JMenuItem( proxySettingsAction );
		}
		return proxySettingsMenu;
	}

	private JSeparator getSeparator()
	{
		if( separator == null )
		{
			separator = new JSeparator();
		}
		return separator;
	}

	private JMenuItem getMntmUserDataModel()
	{
		if( mntmUserDataModel == null )
		{
			mntmUserDataModel = new JMenuItem( "User data model..." );
			mntmUserDataModel.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					
					DlgUserDataModel dlg = getDlgUserDataModel();
					dlg.setExternalJars( getUserDataModelApp().getExternalJarAndClasses() );
					dlg.setVisible( true );
					// Status 0 is the accept path. The new jar list goes to the app, is copied
					// into the properties and saved, and only then are the classes reloaded into
					// the application.
					if( dlg.getStatus() == 0 )
					{
						getUserDataModelApp().setExternalJarAndClasses( dlg.getExternalJars() );
						getUserDataModelApp().externalJarAndClassesToProperties();
						saveProperties();
						getUserDataModelApp().loadRegisteredClassesToApplication();
					}
				}
			} );
		}
		return mntmUserDataModel;
	}

	private DlgUserDataModel getDlgUserDataModel()
	{
		if( dlgUserDataModel == null )
		{
			dlgUserDataModel = new DlgUserDataModel( getJFrame() );
		}
		return dlgUserDataModel;
	}

	@SuppressWarnings( "rawtypes" )
	private UserDataModelApp getUserDataModelApp()
	{
		// First use comes from the DataAccess constructor and from loadProperties, both during
		// startup. The listener rebuilds the engine on NewDataAvailable only when one already
		// exists, so an event fired before dataAccess is first assigned does not build a second
		// engine.
		if( userDataModelApp == null )
		{
			userDataModelApp = new UserDataModelApp( this );
			userDataModelApp.setAppRegisterClasses( ext );
			userDataModelApp.addPropertyChangeListener( "NewDataAvailable", new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					if( dataAccess != null )
						createDataAccess();
					
				}
			} );
		}
		return userDataModelApp;
	}

	
	private boolean isDbOk()
	{
		// All three conditions must hold; the && order short-circuits, so a null engine is never
		// dereferenced.
		return dataAccess != null && dataAccess.getDbUtil().isDatabaseAvailable() && dataAccess.getSession().isOpen();
	}


	protected void createDataAccess()
	{
		// firePropertyChange sends nothing when old and new values are equal, so this notifies
		// only if the database was available before, and the event after the rebuild only if the
		// new engine is available.
		firePropertyChange( "databaseAvailable", isDbOk(), false );
		if( dataAccess != null )
		{
			try
			{
				// A HibernateException while closing the old session is shown to the user but does
				// not stop the rebuild below.
				Session session = dataAccess.getSession();
				if( session != null )
				{
					session.close();
				}
			}
			catch( HibernateException he )
			{
				ExceptionDialog.showMessage( he );
			}
		}
		dataAccess = new DataAccess( getProperties() );
		firePropertyChange( "databaseAvailable", false, isDbOk() );
	}

	
	private JMenuItem getMemoryOptionsMenuItem()
	{
		if( memoryOptionsMenuHelper == null )
		{
			// The helper is itself a JMenuItem and receives the frame at construction.
			memoryOptionsMenuHelper = new MemoryOptionsMenuHelper( this );
		}
		return memoryOptionsMenuHelper;
	}

	private JMenuItem getTranslatedURIMenuItem()
	{
		if( jOptionTranslateURI == null )
		{
			jOptionTranslateURI = new JMenuItem();
			jOptionTranslateURI.setText( "Set base URI for bulk loading" );
			jOptionTranslateURI.addActionListener( new java.awt.event.ActionListener() { 
				public void actionPerformed( java.awt.event.ActionEvent e )
				{
					doAskURI();
				}
			} );
		}
		return jOptionTranslateURI;
	}

	private void doAskURI()
	{
		// Cancel clears the base. An entry that does not parse, or is not absolute, shows an error
		// and also clears it: "docs/" has no scheme and is rejected, and so is an empty entry.
		String uriMask = JOptionPane.showInputDialog( getJFrame(), "Absolute URI that is the base for documents loaded in bulk mode", "" );
		if( uriMask == null ) // null means user has clicked "No" or "Cancel"
		{
			baseURI = null;
		}
		else
		{
			try
			{
				baseURI = new URI( uriMask );
				// isAbsolute is true only when a scheme is present, which resolve needs in order
				// to give each stored document a full URI.
				if( !baseURI.isAbsolute() )
				{
					throw new URISyntaxException( uriMask, "is not absolute" );
				}
			}
			catch( URISyntaxException e )
			{
				baseURI = null;
				JOptionPane.showMessageDialog( getJFrame(), "Invalid value\n" + uriMask, "Error", JOptionPane.ERROR_MESSAGE );
			}
		}
	}

	/**
	 * This method initializes jMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenu getLogMenuItem()
	{
		// Holds the two check items ERROR and ALL, which act as a pair: selecting one clears the
		// other.
		if( logMenu == null )
		{
			logMenu = new JMenu();
			logMenu.setText( "Log" );
			logMenu.add( getLogSevere() );
			logMenu.add( getLogAll() );
		}
		return logMenu;
	}
	
	/**
	 * This method initializes jMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getLogAll()
	{
		if( logAll == null )
		{
			logAll = new JCheckBoxMenuItem();
			logAll.setText( Level.ALL.toString() );
			// The check state reflects the level loaded from the settings, because menus are built
			// in initialize after loadProperties.
			logAll.setSelected( logLevel == Level.ALL );
			logAll.addItemListener( new java.awt.event.ItemListener()
			{
				public void itemStateChanged( java.awt.event.ItemEvent e )
				{
					// Only the SELECTED transition acts, so clearing the other item fires
					// DESELECTED there and is ignored, which stops the two listeners from calling
					// each other in a loop. Unchecking the active item by hand leaves the level
					// unchanged.
					if( e.getStateChange() == ItemEvent.SELECTED )
					{
						logLevel = Level.ALL;
						getJLogPanel().setLevel( logLevel );
						getLogSevere().setSelected( false );
						logLevelToProperties();
						saveProperties();
					}					
				}
			} );
		}
		return logAll;
	}

	/**
	 * This method initializes jMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getLogSevere()
	{
		if( logSevere == null )
		{
			logSevere = new JCheckBoxMenuItem();
			logSevere.setText( Level.ERROR.toString() );
			logSevere.setSelected( logLevel == Level.ERROR );
			logSevere.addItemListener( new java.awt.event.ItemListener()
			{
				public void itemStateChanged( java.awt.event.ItemEvent e )
				{
					if( e.getStateChange() == ItemEvent.SELECTED )
					{
						logLevel = Level.ERROR;
						getJLogPanel().setLevel( logLevel );
						getLogAll().setSelected( false );
						logLevelToProperties();
						saveProperties();
					}					
				}
			} );
		}
		return logSevere;
	}

		private void logLevelToProperties()
	{
		getProperties().setProperty( "logLevel", logLevel.toString() );
	}
	
	public Properties getProperties()
	{
		return appProps;
	}


	private void propertiesToLogLevel()
	{
		// A missing key yields ERROR; log4j's Level.toLevel returns DEBUG for a name it does not
		// recognise.
		logLevel = Level.toLevel( getProperties().getProperty( "logLevel", Level.ERROR.toString() ) );
	}
	
	
	/**
	 * This method initializes jMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getJMenuItemClearLog()
	{
		if( jMenuItemClearLog == null )
		{
			jMenuItemClearLog = new JMenuItem();
			jMenuItemClearLog.setText( "Clear log" );
			jMenuItemClearLog.addActionListener( new java.awt.event.ActionListener() { 
				public void actionPerformed( java.awt.event.ActionEvent e )
				{
					getJLogPanel().resetLog();
				}
			} );
		}
		return jMenuItemClearLog;
	}

	/**
	 * This method initializes jMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getDbsettingsMenuItem()
	{
		if( dbsettingsMenuItem == null )
		{
			dbsettingsMenuItem = new JMenuItem();
			dbsettingsMenuItem.setText( "DB Settings..." );
			dbsettingsMenuItem.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent e )
				{
					// Goes through getDataAccess, so if the engine was dropped it is rebuilt
					// first, which may bring up the clean-configuration question.
					getDataAccess().showDbSettings( getInstance(), getJFrame(), null );
				}
			} );
		}
		return dbsettingsMenuItem;
	}

	/**
	 * Application entry point
	 * 
	 * @param args
	 */
	public static void main( final String[] args )
	{
		// All startup runs on the Swing event thread: the look and feel is configured first, then
		// the splash is shown with SplashMethods, whose createInstance builds the frame.
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				RSStaticGUITools.configureUI();
				try
				{
					new Splash( new SplashMethods( args ) ).setVisible( true );
				}
				catch( Exception e )
				{
					ExceptionDialog.showMessage( e );
				}
			}
		} );
	}
	

	private static class SplashMethods implements Splash.SplashCallbacks
	{
		private String[] args = null;
		public SplashMethods( String[] args )
		{
			this.args = args;
		}

		public Component createInstance( Splash f ) 
		{
			// The popup event queue is pushed before the frame is built, so every window created
			// afterwards has its events dispatched through it.
			Toolkit.getDefaultToolkit().getSystemEventQueue().push( new TCPopupEventQueue() );
			return new StoreXBRL().getJFrame();
		}
		
		public void postProcess(Component c) 
		{
		}

		public String[] getArgs() 
		{
			return args;
		}

		public Image getImage() 
		{
			return getApplicationImageStatic();
		}

	}

	private static String applicationImageSVGResource = "nd0044-64.png"; 
	private static Image applicationImage = null;

	private static Image getApplicationImageStatic()
	{
		// Loaded once through the context class loader; if the lookup throws, the exception is
		// ignored and the image stays null, so the next call tries again.
		if( applicationImage == null )
		{
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			URL url = classLoader.getResource( applicationImageSVGResource );
			try
			{
				applicationImage = Toolkit.getDefaultToolkit().createImage( url );
			}
			catch( Exception e )
			{
				XMLTools.noopExceptionIgnored( e );
			}
		}
		return applicationImage;
	}

	public Image getApplicationImage()
	{
		return getApplicationImageStatic();
	}

	
	public JFrame getJFrame()
	{
		return this;
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize()
	{
		// The saved or default position is applied here and again after the content pane is set.
		setLocation( MainWindowTools.checkVisible( mainWndPosition ) );
		this.setDefaultCloseOperation( javax.swing.JFrame.EXIT_ON_CLOSE );
		this.setJMenuBar( getJJMenuBar() );
		// The fixed 746x453 size is replaced immediately by the saved or default size on the next
		// line.
		this.setSize( 746, 453 );
		this.setSize( mainWndSize );
		List<Image> iconList = new ArrayList<>();
		// One icon per size from 16 to 64 pixels is loaded from the classpath, and setIconImages
		// lets the platform pick the best fit.
		for( int n : new int[]{ 16, 24, 32, 48, 64 } )
		{
			URL url = this.getClass().getClassLoader().getResource( "nd0044-" + n + ".png" );
			iconList.add( Toolkit.getDefaultToolkit().getImage( url ) );			
		}
		this.setIconImages( iconList );
		this.setContentPane( getJContentPane() );
		setLocation( MainWindowTools.checkVisible( mainWndPosition ) );
		setTitle( "Store XBRL in a relational database" );
		// Closing the window runs the Exit action, which saves geometry and calls System.exit;
		// listeners run before JFrame applies EXIT_ON_CLOSE, so the settings are saved first.
		this.addWindowListener( new WindowAdapter()
		{
			public void windowClosing( WindowEvent evt )
			{
				getExitMenuItem().getAction().actionPerformed( null );
			}
		} );
		
		addPropertyChangeListener( "ProxySettings", new PropertyChangeListener()
		{
			public void propertyChange( PropertyChangeEvent evt )
			{
				createDataAccess();
			}
		} );

		addPropertyChangeListener( "databaseAvailable", new PropertyChangeListener()
		{
			public void propertyChange( PropertyChangeEvent evt )
			{
				Object o = evt.getNewValue();
				// Only an explicit false drops the engine; true or a non-Boolean value leaves it
				// in place.
				if( o instanceof Boolean && !( Boolean ) o )
				{
					dataAccess = null;
				}
			}
		} );
		initDbExpInThread();
	}

	protected void initDbExpInThread()
	{
		// At most one ConnectToDb thread runs at a time. That thread name is what
		// getDatabaseDocumentExplorer checks to decide whether to build the explorer itself or
		// wait.
		if( thConnectDb == null || !thConnectDb.isAlive() )
		{
			thConnectDb = new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						getDatabaseDocumentExplorer( new Runnable()
						{
							@Override
							public void run()
							{
								StoreXBRL.this.disableOrEnable( null );
							}
						} );
					}
					catch( HibernateException e1 )
					{
						// Only a HibernateException is logged here; the explorer stays null and a
						// later caller starts a new connect thread.
						log.error( e1 );
					}

				}
			}, "ConnectToDb" );
			thConnectDb.start();
		}
	}

	/**
	 * Empty hook handed to the explorer as its completion callback from the connect thread.
	 */
	protected void disableOrEnable( Object object )
	{
	}

	private transient Thread thConnectDb = null;
	private DatabaseDocumentExplorer dbExp = null;


	public synchronized DatabaseDocumentExplorer getDatabaseDocumentExplorer( Runnable runWhenFinished )
	{
		if( dbExp == null )
		{
			// On the connect thread the explorer is built under the frame's lock, and notifyAll in
			// finally wakes any waiting caller, even when construction throws.
			if( "ConnectToDb".equals( Thread.currentThread().getName() ) )
			{
				try
				{
					dbExp = new DatabaseDocumentExplorer( runWhenFinished );
				}
				finally
				{
					notifyAll();
				}
			}
			else
			{
				// Any other thread starts the connect thread if none is alive, then waits on the
				// frame.
				if( thConnectDb == null || !thConnectDb.isAlive() )
					initDbExpInThread();

				if( thConnectDb != null )
				{
					try
					{
						// Waiting on this frame gives up its lock, which the connect thread
						// needs to build the explorer. That thread notifies when it is done, so
						// this wait returns early. Otherwise it gives up after 10 seconds, and
						// dbExp may still be null on return.
						if( thConnectDb.isAlive() )
							wait( 10000 );
					}
					catch( InterruptedException e )
					{
						// If the wait is interrupted, the explorer is built on the calling thread.
						// This is the only path where a waiting caller's runWhenFinished is used.
						if( dbExp == null )
							dbExp = new DatabaseDocumentExplorer( runWhenFinished );
					}
				}
			}
		}
		return dbExp;
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane()
	{
		if( jContentPane == null )
		{
			jContentPane = new JPanel();
			jContentPane.setLayout( new BorderLayout() );
			jContentPane.add( getJLogPanel(), java.awt.BorderLayout.CENTER );
		}
		return jContentPane;
	}

	/**
	 * This method initializes jJMenuBar
	 * 
	 * @return javax.swing.JMenuBar
	 */
	private JMenuBar getJJMenuBar()
	{
		if( jJMenuBar == null )
		{
			jJMenuBar = new JMenuBar();
			jJMenuBar.add( getFileMenu() );
			jJMenuBar.add( getEditMenu() );
			jJMenuBar.add( getOptionsMenu() );
			jJMenuBar.add( getHelpMenu() );
		}
		return jJMenuBar;
	}

	/**
	 * This method initializes jMenu
	 * 
	 * @return javax.swing.JMenu
	 */
	private JMenu getFileMenu()
	{
		if( fileMenu == null )
		{
			fileMenu = new JMenu();
			fileMenu.setText( "File" );
			fileMenu.add( getJOpenMenuItem() );
			fileMenu.add(getJOpenBulkMenuItem());
			fileMenu.add( getExitMenuItem() );
		}
		return fileMenu;
	}

	/**
	 * This method initializes jMenu1
	 * 
	 * @return javax.swing.JMenu
	 */
	private JMenu getEditMenu()
	{
		if( editMenu == null )
		{
			editMenu = new JMenu();
			editMenu.setText( "Edit" );
			editMenu.add( getCutMenuItem() );
			editMenu.add( getCopyMenuItem() );
			editMenu.add( getPasteMenuItem() );
		}
		return editMenu;
	}

	/**
	 * This method initializes jMenu3
	 * 
	 * @return javax.swing.JMenu
	 */
	private JMenu getHelpMenu()
	{
		if( helpMenu == null )
		{
			helpMenu = new JMenu();
			helpMenu.setText( "Help" );
			helpMenu.add( getAboutMenuItem() );
		}
		return helpMenu;
	}

	/**
	 * This method initializes jMenuItem
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getExitMenuItem()
	{
		if( exitMenuItem == null )
		{
			exitMenuItem = new JMenuItem( new ExitAction() );
		}
		return exitMenuItem;
	}

	/**
	 * Copies the live on-screen location and size into the fields, writes them to the properties
	 * and saves before System.exit, so the next start reopens the window where it was left.
	 */
	private class ExitAction extends AbstractAction
	{
		private static final long serialVersionUID = -3930248316827032989L;
		private ExitAction() { super( "Exit" ); }
		public void actionPerformed( ActionEvent e )
		{
			Window sx = getJFrame();
			mainWndPosition = sx.getLocationOnScreen();
			mainWndSize = sx.getSize();
			positionAndSizeToProperties();
			saveProperties();
			System.exit( 0 );
		}
	}
	
	/**
	 * This method initializes jMenuItem
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getAboutMenuItem()
	{
		if( aboutMenuItem == null )
		{
			aboutMenuItem = new JMenuItem();
			aboutMenuItem.setText( "About" );
			aboutMenuItem.addActionListener( new java.awt.event.ActionListener() { 
				public void actionPerformed( java.awt.event.ActionEvent e )
				{
					JDialog db = getAboutDialog();
					// The shared dialog is packed on every open and placed 20 pixels right and
					// down from the frame.
					db.pack();
					Point p = getJFrame().getLocation();
					p.translate( 20, 20 );
					db.setLocation( p );
					db.setVisible( true );
				}
			} );
		}
		return aboutMenuItem;
	}

	/**
	 * This method initializes aboutDialog	
	 * 	
	 * @return javax.swing.JDialog	
	 */
	private JDialog getAboutDialog()
	{
		if( aboutDialog == null )
		{
			aboutDialog = new AboutDialog( getJFrame(), "Store XBRL Simple GUI", "20.26.1.1488" );
		}
		return aboutDialog;
	}

	/**
	 * This method initializes jMenuItem
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getCutMenuItem()
	{
		if( cutMenuItem == null )
		{
			cutMenuItem = new JMenuItem();
			cutMenuItem.setText( "Cut" );
			// The third argument true binds the Ctrl+X accelerator to key release rather than key
			// press; Copy and Paste below do the same with C and V.
			cutMenuItem.setAccelerator( javax.swing.KeyStroke.getKeyStroke( java.awt.event.KeyEvent.VK_X, java.awt.Event.CTRL_MASK, true ) );
		}
		return cutMenuItem;
	}

	/**
	 * This method initializes jMenuItem1
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getCopyMenuItem()
	{
		if( copyMenuItem == null )
		{
			copyMenuItem = new JMenuItem();
			copyMenuItem.setText( "Copy" );
			copyMenuItem.setAccelerator( javax.swing.KeyStroke.getKeyStroke( java.awt.event.KeyEvent.VK_C, java.awt.Event.CTRL_MASK, true ) );
		}
		return copyMenuItem;
	}

	/**
	 * This method initializes jMenuItem2
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getPasteMenuItem()
	{
		if( pasteMenuItem == null )
		{
			pasteMenuItem = new JMenuItem();
			pasteMenuItem.setText( "Paste" );
			pasteMenuItem.setAccelerator( javax.swing.KeyStroke.getKeyStroke( java.awt.event.KeyEvent.VK_V, java.awt.Event.CTRL_MASK, true ) );
		}
		return pasteMenuItem;
	}

	public void documentStoredEvent( final StorageEvent se )
	{
		// An OK status with a pojo container or instance counts as success. OK with neither means
		// conversion failed, and the event's message is shown in both modes. Any other status
		// shows the event's exception later on the Swing thread.
		if( se.getStatus() == StorageEvent.OK )
		{
			if( ( se.getPojoContainer() != null || se.getPojoInstance() != null ) )
			{
				if( getStorageMode() == SINGLE_MODE )
					JOptionPane.showMessageDialog( getJFrame(), "Conversion was OK.\nStorage succesful.", "Result", JOptionPane.INFORMATION_MESSAGE );
			}
			else
				JOptionPane.showMessageDialog( getJFrame(), "Conversion was NOT possible:\n" + se.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE );
		}
		else
		{
			// Deferred with invokeLater because bulk stores report from the StorageThread, not the
			// Swing thread.
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					ExceptionDialog.showMessage( se.getException() );
				}
			} );
		}
	}
	
	private int getStorageMode()
	{
		return storageMode;
	}


	public void showErrors( final XBRLValidationReport valReport )
	{
		// show the validation result
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				// Runs on the Swing thread; ValidationResultSet is fired with the report once
				// setVisible returns.
				DlgValidationErrors g = new DlgValidationErrors( getJFrame(), valReport );
				g.setVisible( true );
				
				getInstance().firePropertyChange( "ValidationResultSet", null, valReport );
			}
		} );
	}
	
	public void setExtraErrorsReport( XBRLValidationReport extraErrors )
	{
//		Do nothing
	}
	
	/**
	 * Returns null because this frame keeps no report of its own.
	 */
	public XBRLValidationReport getValidationReport()
	{
		return null;
	}

	public boolean continueProcessing( HasErrorsHandler valGUI, XBRLValidationReport valReport )
	{
		// Storing continues without asking when the report has no inconsistencies.
		boolean docContinueStore = true;
		if( valReport.getInconsistencies().hasNext() )
		{
			String[] buttons = { "Yes", "No", "See warnings" };
			int n = JOptionPane.showOptionDialog( getJFrame(), 
					"The DTS contains warnings.\nContinue saving it to the database?",
					"DTS With XBRL warnings", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
					null,
					buttons,
					buttons[ 0 ] );
			
			// The three custom buttons map to indices 0, 1 and 2, so "See warnings" returns
			// CANCEL_OPTION: it shows the report through valGUI and asks again with plain Yes/No,
			// where anything but Yes stops storing. Closing the first dialog returns CLOSED_OPTION
			// (-1), which matches neither branch and keeps docContinueStore true.
			if( n == JOptionPane.CANCEL_OPTION )
			{
				valGUI.showErrors( valReport );
				n = JOptionPane.showOptionDialog( getJFrame(), 
						"Save DTS to the database?",
						"Confirm",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, null, null );
				docContinueStore = ( n == JOptionPane.YES_OPTION );
			}
			else if( n == JOptionPane.NO_OPTION )
			{
				docContinueStore = false;
			}
		}
		return docContinueStore;
	}

	public DatabaseManagerGUI getGuiClass()
	{
		// A new DatabaseManager is built on every call, wrapping the current engine's dbmb;
		// getDataAccess rebuilds the engine first if it was dropped.
		return new DatabaseManager( null, getDataAccess().getDbmb() );
	}

	public JFrame getFrameForDialogs()
	{
		return this;
	}

	public XBRLValidationReport validateDTS(XBRLInstance instance)
	{
		return null;
	}
	
	private ProxyGUIImplementor getProxyGUIImplementor()
	{
		// Created on first use, which happens in the constructor before initialize builds any
		// window, with the frame as parent for the proxy dialogs.
		if( pxGUI == null )
		{
			pxGUI = new ProxyGUIImplementor( getFrameForDialogs() );
		}
		return pxGUI;
	}

	public Authenticator getAuthenticator()
	{
		return getProxyGUIImplementor().getAuthenticator();
	}

	public DlgProxySettings getDlgProxySettings()
	{
		return getProxyGUIImplementor().getDlgProxySettings();
	}

	public ProxyConfigurationManager getProxyConfigurationManager()
	{
		return getProxyGUIImplementor().getProxyConfigurationManager();
	}

	private Properties workOutProperties( Properties props )
	{
		// Works on a fresh copy, so the proxy entries and the authenticator never enter appProps
		// and are never saved to the file.
		Properties helper = new Properties();
		Set<Entry<Object, Object>> es = props.entrySet();
		for( Entry<Object, Object> next : es )
		{
			helper.put( next.getKey(), next.getValue() );
		}
		es = getProxyConfigurationManager().getProxyProperties().entrySet();
		for( Entry<Object, Object> next : es )
		{
			// setProperty runs after the copy loop, so a proxy key replaces a saved key of the
			// same name; the keys and values must be Strings or the casts throw.
			helper.setProperty( ( String ) next.getKey(), ( String ) next.getValue() );
		}
		// The authenticator is stored with put as a non-String value, which Properties.getProperty
		// does not return; a consumer has to read it with get.
		helper.put( "http://www.reportingstandard.com/properties/authenticator", getAuthenticator() );
		return helper;
	}



	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.gui.interfaces.HasErrorsHandler#getUserSelectedAssertionResult()
	 */
	public XBRLAssertionResult getUserSelectedAssertionResult()
	{
		// do nothing - not used here because this implementation does not show
		// assertion results
		return null;
	}
	
	/**
	 * The Vector holds the queued URIs; it is filled on the Swing thread before the thread starts
	 * and only read afterwards. It is also its own storage listener, logging each outcome, while
	 * the frame's listener shows the dialogs.
	 */
	private class LocalSaveInThread extends Vector<URI> implements Runnable, StorageEventListener
	{
		private static final long serialVersionUID = -8926888578045639516L;
		public Logger log = LogManager.getLogger( LocalSaveInThread.class );

		public void run()
		{
			// The thread id prefixes every log line, so messages from a batch can be told apart in
			// the log.
			long threadId = Thread.currentThread().getId();
			if( LogUtils.isEnabledFor( log, Level.INFO ) )
			{
				log.info( "Thread " + threadId + " started for storing " + size() + " uri" + ( ( size() > 1 ) ? "s" : "" ) );
			}
			for( URI uri : this )
			{
				Session session = null;
				try
				{
					// A new loader is made for each URI and writes to the log panel's handler at
					// the level chosen in the Log menu.
					LoadDTSInThread loadFile = new LoadDTSInThread( new URI[] { uri }, true, true, true, false, getInstance().getJLogPanel().getLogHandler(), getInstance().getDesiredLogLevel(), getInstance().getLoadingBar(), getInstance(), null, null, null );
					// A new session is opened for every file and closed once it is done. With
					// FlushMode.COMMIT, changes reach the database only when a transaction commits.
					session = getDataAccess().getDbUtil().getSessionFactory( null ).openSession();
					session.setFlushMode( FlushMode.COMMIT );
					// Wraps the DTS's resolver with one that uses this file's session, and
					// installs it before loadFile.run, so discovery during loading goes through
					// it.
					DatabaseUriResolver db = new DatabaseUriResolver( loadFile.getDts().getDTSURIResolver(), session );
					loadFile.getDts().installDTSURIResolver( db );
					loadFile.getDts().setSerializationMethod( 1 );
					if( LogUtils.isEnabledFor( log, Level.INFO ) )
					{
						log.info( "On thread " + threadId + "; Loading document at " + uri.toString() );
					}
					loadFile.run();
					if( LogUtils.isEnabledFor( log, Level.INFO ) )
					{
						log.info( "On thread " + threadId + "; Preparing to store document on the database" );
					}
					XBRLDocument doc = loadFile.getDoc();
					// A null document means loading failed; nothing is stored and only an INFO
					// line records it.
					if( doc != null )
					{
						if( baseURI != null )
						{
							String path = uri.getPath();
							int p = path.lastIndexOf( '/' );
							String fileName = path.substring( p + 1 );
							// Only the last path segment is kept. With a base ending in "/out/"
							// and a file at "/in/a.xml", the result ends in "/out/a.xml". A base
							// ending in "/out" without the slash gives "/a.xml", because resolve
							// replaces the last segment.
							doc.setURI( baseURI.resolve( fileName ) );
						}
						if( LogUtils.isEnabledFor( log, Level.INFO ) )
						{
							log.info( "On thread " + threadId + "; file will be stored in the database as " + doc.getDocumentURI().toString() );
						}
						// The frame fills three GUI roles. This worker logs outcomes and the frame
						// shows dialogs, with the frame's dialogs limited to failures in
						// BULK_MODE.
						StoreXBRLThread sx = new StoreXBRLThread( new XBRLDocument[] { doc }, session, getInstance(), getInstance(), getInstance(), getDataAccess().getDbUtil(), false );
						sx.addStorageEventListener( this );
						sx.addStorageEventListener( getInstance() );
						if( LogUtils.isEnabledFor( log, Level.INFO ) )
						{
							log.info( "On thread " + threadId + "; save document" );
						}
						// run is called directly rather than start, so storing finishes on this
						// thread before the finally below closes the session.
						sx.run();
					}
					else
					{
						if( LogUtils.isEnabledFor( log, Level.INFO ) )
						{
							log.info( "On thread " + threadId + "; after trying to load document at " + uri.toString() + " returned document is (null). No document has been stored in the database" );
						}
					}
				}
				catch( HibernateException he )
				{
					// Each of these three exceptions is logged and the loop moves on to the next
					// URI; any other exception closes the session in finally and then ends the
					// whole batch.
					if( LogUtils.isEnabledFor( log, Level.ERROR ) )
					{
						log.error( "On thread " + threadId + "; HibernateException: " + he.getMessage() );
					}
				}
				catch( LicenseVerificationException e )
				{
					if( LogUtils.isEnabledFor( log, Level.ERROR ) )
					{
						log.error( "On thread " + threadId + "; LicenseVerificationException: " + e.getMessage() );
					}
				}
				catch( DTSDiscoveryException e )
				{
					if( LogUtils.isEnabledFor( log, Level.ERROR ) )
					{
						log.error( "On thread " + threadId + "; DTSDiscoveryException: " + e.getMessage() );
					}
				}
				finally
				{
					// The per-file session is closed whether the file was stored, skipped or
					// failed.
					if( session != null )
						session.close();
				}
			}
		}

		public void documentStoredEvent( StorageEvent se )
		{
			long threadId = Thread.currentThread().getId();
			// Mirrors the frame's own documentStoredEvent, but only logs, at INFO for OK outcomes
			// and at ERROR for a failed store.
			if( se.getStatus() == StorageEvent.OK )
			{
				if( ( se.getPojoContainer() != null || se.getPojoInstance() != null ) )
				{
					if( LogUtils.isEnabledFor( log, Level.INFO ) )
					{
						log.info( "On thread " + threadId + "; Conversion OK. Storage successful" );
					}
				}
				else
				{
					if( LogUtils.isEnabledFor( log, Level.INFO ) )
					{
						log.info( "On thread " + threadId + "; Conversion was NOT possible: " + se.getMessage() );
					}
				}
			}
			else
			{
				if( LogUtils.isEnabledFor( log, Level.ERROR ) )
				{
					log.error( "On thread " + threadId + "; Storage Exception: " + se.getException().getMessage() );
				}
			}
		}
	}
	
	
	
// Not used here	
	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.gui.interfaces.HasErrorsHandler#getUserSelectedInconsistency()
	 */
	public XBRLInconsistency getUserSelectedInconsistency()
	{
		// do nothing - not used here
		return null;
	}

// Not used here	
	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.gui.interfaces.HasErrorsHandler#getUserSelectedSearchFact()
	 */
	public XBRLFact getUserSelectedSearchFact()
	{
		// do nothing - not used here
		return null;
	}

}
