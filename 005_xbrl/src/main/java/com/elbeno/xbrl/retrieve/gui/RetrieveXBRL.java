/*
 * Provides a Swing window for browsing XBRL documents, namespaces and qualified names held in a
 * Hibernate-backed database, and for trying ad hoc HQL or XBRLq queries against it. A tab change,
 * an Exec press or a combo selection all reach UpdateAction. UpdateAction runs on a background
 * thread, builds the query for the visible tab, executes it through one shared session and passes
 * the scrollable result to the visible list or table model. Those models then fetch rows on
 * demand. Window geometry and the queries marked as saved live in a per-user properties file,
 * which the constructor loads and later changes write back. Popup menus on the document lists
 * extract, replace or delete stored documents.
 */
package com.elbeno.xbrl.retrieve.gui;

import com.elbeno.xbrl.database.common.DatabaseManagerGUI;
import com.elbeno.xbrl.database.common.HasDatabaseManagerGUI;
import com.elbeno.xbrl.gui.basic.AppContext;
import com.elbeno.xbrl.gui.basic.AtEndLongTask;
import com.elbeno.xbrl.gui.basic.BackgroundProcessWithGui;
import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.gui.basic.MainWindowTools;
import com.elbeno.xbrl.gui.basic.PrepareGUIForLongTask;
import com.elbeno.xbrl.gui.common.userdatamodel.DlgUserDataModel;
import com.elbeno.xbrl.gui.common.userdatamodel.UserDataModelApp;
import com.elbeno.xbrl.gui.interfaces.HasFrame;
import com.elbeno.xbrl.gui.interfaces.HasProperties;
import com.elbeno.xbrl.manage.DatabaseManager;
import com.elbeno.xbrl.manage.DatabaseManagerBase;
import com.elbeno.xbrl.manage.RegisterExtraClasses;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.pojo.Namespace;
import com.elbeno.xbrl.pojo.QName;
import com.elbeno.xbrl.pojo.XBRLContext;
import com.elbeno.xbrl.pojo.XBRLDocument;
import com.elbeno.xbrl.pojo.XBRLFact;
import com.elbeno.xbrl.pojo.XBRLFactDouble;
import com.elbeno.xbrl.pojo.XBRLFactItem;
import com.elbeno.xbrl.pojo.XBRLFactString;
import com.elbeno.xbrl.pojo.XBRLFactTuple;
import com.elbeno.xbrl.pojo.XBRLInstance;
import com.elbeno.xbrl.pojo.XBRLLinkbase;
import com.elbeno.xbrl.pojo.XBRLTaxonomy;
import com.elbeno.xbrl.pojo.XMLAttribute;
import com.elbeno.xbrl.pojo.etl.ExtractionEngine;
import com.elbeno.xbrl.pojo.user.RegisterUserObjects;
import com.elbeno.xbrl.uitools.DlgProxySettings;
import com.elbeno.xbrl.uitools.HasProxyGUI;
import com.elbeno.xbrl.uitools.ProxyGUIImplementor;
import com.elbeno.xbrl.uitools.RSStaticGUITools;
import com.elbeno.xbrl.uitools.Splash;
import com.elbeno.xbrl.uitools.TCPopupEventQueue;
import com.elbeno.xbrl.uitools.WaitImage;
import com.elbeno.xbrl.uitools.XBRLFileViewWithIcons;
import com.elbeno.xbrl.util.LastDirectoryManager;
import com.elbeno.xbrl.util.ProxyConfigurationManager;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.XBRLFileViewClass;
import com.elbeno.xbrl.util.XMLTools;
import com.elbeno.xbrl.xbrlq.XBRLq;
import com.elbeno.xbrl.xbrlq.XBRLqParserException;
import com.elbeno.xbrl.xbrlq.XBRLqResult;
import com.rs.xbrl.common.gui.AboutDialog;
import com.rs.xbrl.common.gui.JWikiDelegate;
import com.rs.xbrl.common.gui.JWikiMenu;
import com.rs.xbrl.common.gui.LicenseAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * The frame is also the application context, the properties holder and the proxy host; its
 * constructor is private, so instances come only from within this class, which does it in
 * SplashMethods.createInstance.
 */
public final class RetrieveXBRL extends JFrame implements HasDatabaseManagerGUI, HasProperties, HasFrame, AboutDialog.HasAboutDialogImage, HasProxyGUI {
	private static final long serialVersionUID = 2470290119866145820L;
	/**
	 * Prefix of the property keys holding saved HQL queries; the suffix is an integer position,
	 * for example "Query.0" and "Query.1", and it is parsed back with Integer.parseInt, so the
	 * suffix must stay numeric.
	 */
	private static final String QUERY_SAVED_PROPERTY_PREFIX = "Query.";
	private DataAccess dataAccess = null;
	/**
	 * Help-page descriptor for the wiki menu; it is built in a field initializer, which runs
	 * before the constructor body, and getInstance() simply returns this, so the frame reference
	 * is already valid here.
	 */
	private JWikiDelegate.JWikiData WIKI_XBRLDATABASE_MAIN_WINDOW_PAGE = new JWikiDelegate.JWikiData("XBRL_Database", getInstance());

	private JPanel jContentPane = null;

	private JMenuBar jJMenuBar = null;

	private JMenu fileMenu = null;

	private JMenu editMenu = null;

	private JMenu jOptionsMenu = null;

	private JMenu helpMenu = null;
	
	private JWikiMenu jWikiMenu = null;

	private JMenuItem exitMenuItem = null;

	private JMenuItem aboutMenuItem = null;

	private JMenuItem cutMenuItem = null;

	private JMenuItem copyMenuItem = null;

	private JMenuItem pasteMenuItem = null;
	
	private JMenuItem jLicenseMenuItem = null;

	private JMenuItem dbsettingsMenuItem = null;

	private JDialog aboutDialog = null;

	private JLabel jlTotal = null;
	
	/**
	 * Caches one popup adapter per list, so repeated calls to getMenuMouseAdapter for the same
	 * list return the same listener instead of stacking new ones.
	 */
	private HashMap<JList<?>, MouseAdapter> mouseAdapter = new HashMap<JList<?>, MouseAdapter>();

	private JPanel pHQL = null;
	private JTabbedPane jtpDocs = null;
	private JScrollPane jspDocs = null;
	private JScrollPane jspInstances = null;
	private JScrollPane jspTaxonomies = null;
	private JScrollPane jspLinkbases = null;
	private JScrollPane jspNamespcs = null;
	private JScrollPane jspQNames = null;
	private JScrollPane jspHQL = null;

	private JList<Object> jlDocs = null;
	private JList<Object> jlInstances = null;
	private JList<Object> jlLinkbases = null;
	private JList<Object> jlTaxonomies = null;
	private JList<Object> jlNamespcs = null;
	private JList<Object> jlQNames = null;
	private JTable jtHQL = null;
	private JTable jtXBRLq = null;
	private JLabel jlHql = null;
	private JComboBox<StoredQuery> jHQLText = null;
	private JButton btnHql = null;
	private JTextField jXBRLqText = null;
	private JPanel pXBRLq = null;
	private JMenuItem jUpdateQueryMenuItem = null;
	/**
	 * Single Hibernate session shared by queries, deletions and document updates;
	 * getCurrentSession opens it lazily, the Exit action closes it, and createDataAccess closes
	 * and clears it so that the next use opens one from the new factory.
	 */
	private Session currentSession = null;
	/**
	 * Window geometry: these defaults apply when the properties lack the MainWnd keys;
	 * propertiesToPositionAndSize overwrites them on load and the Exit action overwrites them from
	 * the live frame.
	 */
	private Point mainWndPosition = new Point(0, 0);
	private Dimension mainWndSize = new Dimension(638, 406);
	private DlgUserDataModel dlgUserDataModel = null;
	private UserDataModelApp userDataModelApp = null;
	private static String propertiesFileName = "RetrieveXBRL.properties";
	private Properties appProps = new Properties();
	/**
	 * Length of sampleListValue, the prototype cell value: a string of 512 'X' characters, so
	 * every list cell is sized from that string rather than from each element, and Swing need not
	 * read elements to lay out the list.
	 */
	private static int charLength = 512;
	private static String sampleListValue = null;
	/**
	 * Extra class registrations handed to the user data model app in getUserDataModelApp.
	 */
	private static RegisterExtraClasses[] ext = new RegisterExtraClasses[] { new RegisterUserObjects()};
	private JSeparator separator;
	private JMenuItem mntmUserDataModel;
	private JButton btnClean;
	private Component horizontalGlue;
	private WaitImage waitImage;
	private JButton btnSave;
	private ProxyGUIImplementor pxGUI = null;
	/**
	 * Reentrancy guard, true while propertiesToStoredQueries fills the combo box; selection events
	 * fired by addItem then reach updateSaveIcon, which skips writing the half-filled list back to
	 * the properties file.
	 */
	private boolean bLoadingQueries = false;
	private static String applicationImageSVGResource = "nd0051-64.png";
	private static Image applicationImage = null;

	/**
	 * This is the default constructor
	 */
	private RetrieveXBRL() {
		super();
		AppContext.setApplication(getInstance());
		// Order matters: properties must be loaded before getDataAccess reads database settings
		// from them, and before initialize sizes and places the window from the geometry that
		// loading sets.
		loadProperties();
		// dataAccess is still null here, so getDataAccess builds it from the loaded properties; if
		// that fails and the user declines the reset, it stays null, and the DB Settings item and
		// isDbOk check for that.
		dataAccess = getDataAccess();
		// Prototype value used to size the list cells.
		StringBuffer sb = new StringBuffer(charLength);
		for(int i = 0; i < charLength; i++) {
			sb.append('X');
		}
		sampleListValue = sb.toString();
		// The proxy configuration and the process-wide default Authenticator are installed before
		// the window is built and before any query runs.
		getProxyGUIImplementor().configureJavaProxy();
		Authenticator.setDefault(getAuthenticator());
		initialize();
	}
	
	public Authenticator getAuthenticator() {
		return getProxyGUIImplementor().getAuthenticator();
	}

	public DlgProxySettings getDlgProxySettings() {
		return getProxyGUIImplementor().getDlgProxySettings();
	}
	
	public ProxyConfigurationManager getProxyConfigurationManager() {
		return getProxyGUIImplementor().getProxyConfigurationManager();
	}

	/**
	 * Created lazily on first use, which is the configureJavaProxy call in the constructor; the
	 * three public proxy getters all delegate to this one instance.
	 */
	private ProxyGUIImplementor getProxyGUIImplementor() {
		if(pxGUI == null) {
			pxGUI = new ProxyGUIImplementor(getJFrame());
		}
		return pxGUI;
	}

	/**
	 * Opened once from the data access's session factory and reused; FlushMode.COMMIT makes
	 * Hibernate write pending changes only when a transaction commits, not before each query.
	 */
	private Session getCurrentSession() {
		if(currentSession == null) {
			currentSession = getDataAccess().getDbUtil().getSessionFactory(null).openSession();
			currentSession.setFlushMode(FlushMode.COMMIT);
		}
		return currentSession;
	}

	/**
	 * Before building the access object this forces "hibernate.hbm2ddl.auto" to "update" in the
	 * shared application properties, so the next saveProperties writes it to the file as well. On
	 * a HibernateException the error is shown and the user may start again from empty properties.
	 * Answering no leaves the field null, and the method returns null.
	 */
	private DataAccess getDataAccess() {
		if(dataAccess == null) {
			getProperties().setProperty("hibernate.hbm2ddl.auto", "update");
			try {
				dataAccess = new DataAccess(getProperties());
			} catch(HibernateException e) {
				ExceptionDialog.showMessage(e);
				if(JOptionPane.showConfirmDialog(null, "There were problems connecting to the database\nDo you want to clean configuration?", "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					dataAccess = new DataAccess(new Properties());
				}
			}
		}
		return dataAccess;
	}

	/**
	 * Turns a query result element into an object whose toString reads well in a list or table
	 * cell. Documents, namespaces, qualified names, facts and contexts get the wrapper classes
	 * below, and strings get a "String: " prefix. Numbers show their simple class name, so an
	 * Integer 42 becomes "Integer: 42". Any other object shows its full canonical class name, and
	 * null stays null.
	 */
	private static Object getWrapperObject(Object o) {
		if(o instanceof XBRLDocument) {
			return new XBRLDocumentWrapper((XBRLDocument)o);
		}
		if(o instanceof Namespace) {
			return new XBRLNamespaceWrapper((Namespace)o);
		}
		if(o instanceof QName) {
			return new XBRLQNameWrapper((QName)o);
		}
		if(o instanceof String) {
			return "String: " + o;
		}
		if(o instanceof XBRLFact) {
			return new XBRLFactWrapper((XBRLFact)o);
		}
		if(o instanceof XBRLContext) {
			return new XBRLContextWrapper((XBRLContext)o);
		}
		if(o instanceof Number) {
			String clsName = o.getClass().getCanonicalName();
			clsName = clsName.substring(clsName.lastIndexOf('.') + 1);
			return clsName + ": " + o.toString();
		}
		if(o != null) {
			String clsName = o.getClass().getCanonicalName();
			return clsName + ": " + o.toString();
		}
		return null;
	}

	/**
	 * This method initializes jTable
	 * 
	 * @return javax.swing.JTable
	 */
	private JTable getJtHQL() {
		if(jtHQL == null) {
			jtHQL = new JTable();
			// The table gets the custom model, which UpdateAction later fills through
			// updateToList; cells are read from the query result on demand, not stored in the
			// table.
			jtHQL.setModel(new XBRLComponentsTableModel());
		}
		return jtHQL;
	}

	/**
	 * This method initializes jList
	 * 
	 * @return javax.swing.JList
	 */
	private JList<Object> getJlDocs() {
		if(jlDocs == null) {
			jlDocs = new JList<Object>();
			jlDocs.setPrototypeCellValue(sampleListValue);
			// The documents list, like the namespaces and QNames lists, gets no popup adapter;
			// extracting, updating or deleting is offered only on the instances, taxonomies and
			// linkbases tabs.
			jlDocs.setModel(new XBRLComponentsListModel());
		}
		return jlDocs;
	}

	/**
	 * This method initializes jList
	 * 
	 * @return javax.swing.JList
	 */
	private JList<Object> getJlTaxonomies() {
		if(jlTaxonomies == null) {
			jlTaxonomies = new JList<Object>();
			jlTaxonomies.setPrototypeCellValue(sampleListValue);
			jlTaxonomies.setModel(new XBRLComponentsListModel());
			jlTaxonomies.addMouseListener(getMenuMouseAdapter(jlTaxonomies));
		}
		return jlTaxonomies;
	}

	/**
	 * This method initializes jList
	 * 
	 * @return javax.swing.JList
	 */
	private JList<Object> getJlLinkbases() {
		if(jlLinkbases == null) {
			jlLinkbases = new JList<Object>();
			jlLinkbases.setPrototypeCellValue(sampleListValue);
			jlLinkbases.setModel(new XBRLComponentsListModel());
			jlLinkbases.addMouseListener(getMenuMouseAdapter(jlLinkbases));
		}
		return jlLinkbases;
	}

	/**
	 * Both press and release are checked because platforms differ on which of them is the popup
	 * trigger. A popup appears only when the click lands inside the bounds of the already selected
	 * cell and that cell holds a document wrapper. Right-clicking an unselected row therefore
	 * shows nothing, and Delete is added only for instance documents.
	 */
	private MouseAdapter getMenuMouseAdapter(final JList<?> list) {
		if(mouseAdapter.get(list) == null) {
			mouseAdapter.put(list, new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					maybePopup(e);
				}

				public void mousePressed(MouseEvent e) {
					maybePopup(e);
				}

				private void maybePopup(MouseEvent e) {
					if(e.isPopupTrigger() && list.contains(e.getPoint())) {
						int index=list.locationToIndex(e.getPoint());
						// With an empty list or no selection both indices are -1, so this test
						// passes, and the negative check that follows rejects the click.
						if (index != list.getSelectedIndex()) {
						    return; // not on the selected item
						}
						if (index < 0) {
						    return; // no item found
						}
						boolean found=false;
						// locationToIndex returns the nearest cell even for points in the empty
						// area below the last row, so the cell-bounds test is what rejects those
						// clicks.
						if (list.getCellBounds(index, index).contains(e.getPoint())) {
							found=true;
						}
						if(!found) {
						    return; // no item found
						}
						boolean bFound = false;
						boolean bInstance = false;
						Object o = list.getSelectedValue();
						if(o instanceof XBRLDocumentWrapper) {
							bFound = true;
							if(((XBRLDocumentWrapper)o).doc instanceof XBRLInstance) {
								bInstance = true;
							}
						}
						if(!bFound) {
						    return; // no item found
						}
						// A new popup and new actions are built on each trigger; the actions work
						// on the selection of the currently visible list, which is the list
						// clicked because only the visible tab can receive the click.
						JPopupMenu popup = new JPopupMenu();
						popup.add(new JMenuItem(new ExtractDocumentAction()));
						popup.add(new JMenuItem(new UpdateDocumentAction()));
						if(bInstance) {
							popup.add(new JMenuItem(new DeleteInstanceAction()));
						}
						popup.show(list, e.getX(), e.getY());
					}
				}
			});
		}
		return mouseAdapter.get(list);
	}

	/**
	 * This method initializes jList
	 * 
	 * @return javax.swing.JList
	 */
	private JList<Object> getJlInstances() {
		if(jlInstances == null) {
			jlInstances = new JList<Object>();
			jlInstances.setPrototypeCellValue(sampleListValue);
			jlInstances.setModel(new XBRLComponentsListModel());
			jlInstances.addMouseListener(getMenuMouseAdapter(jlInstances));
		}
		return jlInstances;
	}

	/**
	 * This method initializes jList
	 * 
	 * @return javax.swing.JList
	 */
	private JList<Object> getJlNamespaces() {
		if(jlNamespcs == null) {
			jlNamespcs = new JList<Object>();
			jlNamespcs.setPrototypeCellValue(sampleListValue);
			jlNamespcs.setModel(new XBRLComponentsListModel());
		}
		return jlNamespcs;
	}

	/**
	 * This method initializes jList
	 * 
	 * @return javax.swing.JList
	 */
	private JList<Object> getJlQNames() {
		if(jlQNames == null) {
			jlQNames = new JList<Object>();
			jlQNames.setPrototypeCellValue(sampleListValue);
			jlQNames.setModel(new XBRLComponentsListModel());
		}
		return jlQNames;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJspDocs() {
		if(jspDocs == null) {
			jspDocs = new JScrollPane();
			jspDocs.setName("Docs");
			jspDocs.setViewportView(getJlDocs());
		}
		return jspDocs;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getHQL() {
		if(jspHQL == null) {
			jspHQL = new JScrollPane();
			jspHQL.setName("HQL");
			jspHQL.setViewportView(getJtHQL());
		}
		return jspHQL;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJpHQL() {
		// Row 0 holds the label, the stretching editable query combo, then the Save, Clean and
		// Exec buttons and the wait image in columns 0 to 5; row 1 holds the result table,
		// spanning all six columns and taking all extra space.
		if(pHQL == null) {
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.insets = new Insets(0, 0, 5, 5);
			gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints4.gridy = 0;
			gridBagConstraints4.weightx = 1.0;
			gridBagConstraints4.gridx = 1;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.anchor = GridBagConstraints.EAST;
			gridBagConstraints.insets = new Insets(0, 5, 5, 5);
			gridBagConstraints.gridy = 0;
			jlHql = new JLabel();
			jlHql.setText("HQL Expression:");
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.fill = GridBagConstraints.BOTH;
			gridBagConstraints1.gridy = 1;
			gridBagConstraints1.weightx = 1.0;
			gridBagConstraints1.weighty = 1.0;
			gridBagConstraints1.gridwidth = 6;
			gridBagConstraints1.gridx = 0;
			pHQL = new JPanel();
			pHQL.setName("HQL");
			GridBagLayout gridBagLayout = new GridBagLayout();
			gridBagLayout.rowWeights = new double[] { 0.0, 0.0 };
			gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
			pHQL.setLayout(gridBagLayout);
			pHQL.add(jlHql, gridBagConstraints);
			pHQL.add(getJHQLText(), gridBagConstraints4);
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.insets = new Insets(0, 0, 5, 5);
			gridBagConstraints13.gridx = 2;
			gridBagConstraints13.gridy = 0;
			pHQL.add(getBtnSave(), gridBagConstraints13);
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.insets = new Insets(0, 0, 5, 5);
			gridBagConstraints3.gridx = 3;
			gridBagConstraints3.gridy = 0;
			pHQL.add(getBtnClean(), gridBagConstraints3);
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.insets = new Insets(0, 0, 5, 5);
			gridBagConstraints2.gridx = 4;
			gridBagConstraints2.gridy = 0;
			pHQL.add(getBtnHql(), gridBagConstraints2);
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.insets = new Insets(0, 0, 5, 0);
			gridBagConstraints5.fill = GridBagConstraints.BOTH;
			gridBagConstraints5.gridx = 5;
			gridBagConstraints5.gridy = 0;
			pHQL.add(getWaitImage(), gridBagConstraints5);
			pHQL.add(getHQL(), gridBagConstraints1);
		}
		return pHQL;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJspInstances() {
		if(jspInstances == null) {
			jspInstances = new JScrollPane();
			jspInstances.setName("Instances");
			jspInstances.setViewportView(getJlInstances());
		}
		return jspInstances;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJspTaxonomies() {
		if(jspTaxonomies == null) {
			jspTaxonomies = new JScrollPane();
			jspTaxonomies.setName("Taxonomies");
			jspTaxonomies.setViewportView(getJlTaxonomies());
		}
		return jspTaxonomies;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJspLinkbases() {
		if(jspLinkbases == null) {
			jspLinkbases = new JScrollPane();
			jspLinkbases.setName("Linkbases");
			jspLinkbases.setViewportView(getJlLinkbases());
		}
		return jspLinkbases;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJspNamespaces() {
		if(jspNamespcs == null) {
			jspNamespcs = new JScrollPane();
			jspNamespcs.setName("Namespaces");
			jspNamespcs.setViewportView(getJlNamespaces());
		}
		return jspNamespcs;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJspQNames() {
		if(jspQNames == null) {
			jspQNames = new JScrollPane();
			jspQNames.setName("QNames");
			jspQNames.setViewportView(getJlQNames());
		}
		return jspQNames;
	}

	/**
	 * This method initializes jTabbedPane
	 * 
	 * @return javax.swing.JTabbedPane
	 */
	private JTabbedPane getJtpDocs() {
		if(jtpDocs == null) {
			jtpDocs = new JTabbedPane();
			// The component names set in the getters, not these tab titles, are what
			// getVisibleList, getVisibleTable and UpdateAction compare, so renaming a component
			// breaks their dispatch.
			jtpDocs.addTab("HQL", null, getJpHQL(), "Test HQL Expressions");
			jtpDocs.addTab("Docs", null, getJspDocs(), "Display Documents in the database");
			jtpDocs.addTab("Instances", null, getJspInstances(), "Display Instance Documents in the database");
			jtpDocs.addTab("Taxonomies", null, getJspTaxonomies(), "Display Taxonomies in the database");
			jtpDocs.addTab("Linkbases", null, getJspLinkbases(), "Display Linkbases in the database");
			jtpDocs.addTab("Namespaces", null, getJspNamespaces(), "Display Namespaces in the database");
			jtpDocs.addTab("QNames", null, getJspQNames(), "Display QNames in the database");
			jtpDocs.addTab("XBRLq", null, getJpXBRLq(), "Test XBRLq queries");
			// Each tab switch reruns the query for the newly shown tab through the shared
			// UpdateAction; fireHqlExec reuses this listener to run a query on demand without a
			// real tab change.
			jtpDocs.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					getUpdateQueryMenuItem().getAction().actionPerformed(null);
				}
			});
		}
		return jtpDocs;
	}

	/**
	 * Returns null on the HQL and XBRLq tabs, whose views are tables; callers then try
	 * getVisibleTableModel. The cast holds because every list getter installs an
	 * XBRLComponentsListModel.
	 */
	private XBRLComponentsListModel getVisibleListModel() {
		JList<?> l = getVisibleList();
		if(l == null) {
			return null;
		}
		return (XBRLComponentsListModel)l.getModel();
	}

	private XBRLComponentsTableModel getVisibleTableModel() {
		JTable t = getVisibleTable();
		if(t == null) {
			return null;
		}
		return (XBRLComponentsTableModel)t.getModel();
	}

	/**
	 * Maps the selected tab's component name to its list; the six browse tabs match, and the two
	 * table tabs yield null.
	 */
	private JList<Object> getVisibleList() {
		if("Docs".equals(getJtpDocs().getSelectedComponent().getName())) {
			return getJlDocs();
		}
		if("Instances".equals(getJtpDocs().getSelectedComponent().getName())) {
			return getJlInstances();
		}
		if("Taxonomies".equals(getJtpDocs().getSelectedComponent().getName())) {
			return getJlTaxonomies();
		}
		if("Linkbases".equals(getJtpDocs().getSelectedComponent().getName())) {
			return getJlLinkbases();
		}
		if("Namespaces".equals(getJtpDocs().getSelectedComponent().getName())) {
			return getJlNamespaces();
		}
		if("QNames".equals(getJtpDocs().getSelectedComponent().getName())) {
			return getJlQNames();
		}
		return null;
	}

	/**
	 * Counterpart of getVisibleList: of the eight tabs, the HQL and XBRLq tabs give a table here
	 * and the other six give a list there, so for each tab exactly one of the two methods returns
	 * non-null.
	 */
	private JTable getVisibleTable() {
		if("HQL".equals(getJtpDocs().getSelectedComponent().getName())) {
			return getJtHQL();
		}
		if("XBRLq".equals(getJtpDocs().getSelectedComponent().getName())) {
			return getJtXBRLq();
		}
		return null;
	}

	/**
	 * This method initializes jComboBox
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox<StoredQuery> getJHQLText() {
		if(jHQLText == null) {
			jHQLText = new JComboBox<StoredQuery>();
			// StoredQuery items are drawn with one reused StoredQueryPanel showing the text, the
			// last result, the item's position in the model and whether it is saved, with a light
			// tint on the selected row; anything else falls back to the default renderer.
			jHQLText.setRenderer(new ListCellRenderer<StoredQuery>() {
				private StoredQueryPanel panel = new StoredQueryPanel();
				private DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
				@Override
				public Component getListCellRendererComponent(JList<? extends StoredQuery> list, StoredQuery value, int index, boolean isSelected, boolean cellHasFocus) {
					if(value instanceof StoredQuery) {
						if(isSelected) {
							panel.setBackground(new Color(248, 248, 255));
						} else {
							panel.setBackground(new Color(255, 255, 255));
						}
						panel.setText(value.toString());
						StoredQuery sq = value;
						panel.setResult(sq.getQueryResult());
						panel.setNumber(((DefaultComboBoxModel<StoredQuery>)jHQLText.getModel()).getIndexOf(value));
						panel.setSaved(sq.isPermanent());
						return panel;
					}
					return defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				}
			});
			// Enter in the editor runs the query directly only when storeInModel reports that the
			// text is already the selected entry; new text is added and selected instead, and that
			// selection reaches the item listener below.
			jHQLText.getEditor().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(storeInModel()) {
						fireHqlExec();
					}
				}
			});
			// Choosing a stored entry reruns it and refreshes the save icon, which also rewrites
			// the saved queries to the properties file; events carrying a plain String are
			// ignored.
			jHQLText.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if(e.getStateChange() == ItemEvent.SELECTED && e.getItem() instanceof StoredQuery) {
						fireHqlExec();
						updateSaveIcon();
					}
				}
			});
			jHQLText.setEditable(true);
			// Stored queries are added only after the renderer and listeners are in place;
			// propertiesToStoredQueries raises bLoadingQueries so that the selection caused by the
			// first addItem does not write the list back.
			propertiesToStoredQueries();
		}
		return jHQLText;
	}

	/**
	 * Reads every "Query.N" property into a TreeMap keyed by N, so entries return in numeric
	 * order: Query.2 comes before Query.10, which string order would reverse. Each is added as
	 * permanent with result OK, matching the only entries savedQueriesToProperties writes. A
	 * suffix that is not an integer makes parseInt throw out of this method, and the finally still
	 * clears the guard.
	 */
	private void propertiesToStoredQueries() {
		if(bLoadingQueries) {
			return;
		}
		try {
			bLoadingQueries = true;
			TreeMap<Integer, String> values = new TreeMap<Integer, String>();
			for(Map.Entry<Object, Object> e : getProperties().entrySet()) {
				String k = e.getKey().toString();
				if(k.startsWith(QUERY_SAVED_PROPERTY_PREFIX)) {
					values.put(Integer.parseInt(k.substring(QUERY_SAVED_PROPERTY_PREFIX.length())), e.getValue().toString());
				}
			}
			for(String s : values.values()) {
				StoredQuery sq = new StoredQuery(s);
				sq.setPermanent(true);
				sq.setQueryResult(QueryResult.OK);
				jHQLText.addItem(sq);
			}
		} finally {
			bLoadingQueries = false;
		}
	}

	/**
	 * The selected item must be a StoredQuery; the item listener calls this only for such items.
	 * The icon always follows the flag, but during loading the method returns before rewriting and
	 * saving the properties file.
	 */
	private void updateSaveIcon() {
		StoredQuery sq = (StoredQuery)getJHQLText().getSelectedItem();
		getBtnSave().setIcon(StoredQueryPanel.getSavedIcon(sq.isPermanent()));
		if(bLoadingQueries) {
			return;
		}
		savedQueriesToProperties();
		saveProperties();
	}

	/**
	 * Three cases: new text is appended as a StoredQuery and selected, returning false; text equal
	 * to the selected entry returns true so the caller runs it; text matching another entry
	 * selects the plain string and returns false. Lookup uses StoredQuery.equals, which compares
	 * only query text. Example: typing "from QName" the first time appends it, and pressing Exec
	 * again with it selected returns true. A null selection counts as the empty string.
	 */
	private boolean storeInModel() {
		DefaultComboBoxModel<StoredQuery> model = (DefaultComboBoxModel<StoredQuery>)jHQLText.getModel();
		Object o = jHQLText.getSelectedItem();
		if(o == null) {
			o = "";
		}
		String s = o.toString();
		StoredQuery sq = new StoredQuery(s);
		int i = model.getIndexOf(sq);
		if(i == -1) {
			model.addElement(sq);
			model.setSelectedItem(sq);
			return false;
		}
		if(i == jHQLText.getSelectedIndex()) {
			return true;
		}
		model.setSelectedItem(s);
		return false;
	}

	/**
	 * This method initializes jButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getBtnHql() {
		if(btnHql == null) {
			btnHql = new JButton();
			btnHql.setText("Exec");
			btnHql.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(storeInModel()) {
						// Same path as Enter in the editor: the query runs here only when the text
						// is already the selected entry.
						fireHqlExec();
					}
				}
			});
		}
		return btnHql;
	}

	/**
	 * Delivers a synthetic ChangeEvent to every change listener registered on the tabbed pane,
	 * including the one that triggers UpdateAction for the visible tab, so a query runs without
	 * any real tab change.
	 */
	private void fireHqlExec() {
		ChangeEvent ev = new ChangeEvent(getJtpDocs());
		ChangeListener[] changeListeners = getJtpDocs().getChangeListeners();
		for(ChangeListener cl : changeListeners) {
			cl.stateChanged(ev);
		}
	}

	/**
	 * This method initializes jTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJXBRLqText() {
		if(jXBRLqText == null) {
			jXBRLqText = new JTextField();
			jXBRLqText.addKeyListener(new KeyAdapter() {
				@Override
				public void keyTyped(KeyEvent e) {
					if(e.getKeyChar() == '\n') {
						// Enter reuses the Exec button, whose handler passes through the HQL
						// combo's storeInModel; UpdateAction then picks the query from the visible
						// tab, which here is the XBRLq text.
						getBtnHql().doClick();
					}
				}
			});
		}
		return jXBRLqText;
	}

	/**
	 * The XBRLq tab: the query text (Enter runs it) over its results table.
	 */
	private JPanel getJpXBRLq() {
		if(pXBRLq == null) {
			pXBRLq = new JPanel(new BorderLayout());
			pXBRLq.setName("XBRLq");
			pXBRLq.add(getJXBRLqText(), BorderLayout.NORTH);
			pXBRLq.add(new JScrollPane(getJtXBRLq()), BorderLayout.CENTER);
		}
		return pXBRLq;
	}

	/**
	 * This method initializes jTable
	 * 
	 * @return javax.swing.JTable
	 */
	private JTable getJtXBRLq() {
		if(jtXBRLq == null) {
			jtXBRLq = new JTable();
			jtXBRLq.setModel(new XBRLComponentsTableModel());
		}
		return jtXBRLq;
	}

	public static void main(String[] args) {
		// The whole start-up runs on the event dispatch thread: the look and feel is configured
		// before any component exists, and the splash builds the main window through
		// SplashMethods.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				RSStaticGUITools.configureUI();
				try {
					Splash splash = new Splash(new SplashMethods(args));
					splash.setVisible(true);
				} catch(Exception e) {
					ExceptionDialog.showMessage(e);
				}
			}
		});
	}

	private static class SplashMethods implements Splash.SplashCallbacks {
		private String[] args = null;

		public SplashMethods(String[] args) {
			this.args = args;
		}

		public Component createInstance(Splash sp) {
			// The custom event queue is pushed before the frame is created, so it receives events
			// for the frame from its first moment.
			Toolkit.getDefaultToolkit().getSystemEventQueue().push(new TCPopupEventQueue());
			return new RetrieveXBRL().getJFrame();
		}

		public Image getImage() {
			return getApplicationImageStatic();
		}

		@Override
		public void postProcess(Component component) {
		}
		
		public String[] getArgs() {
			return this.args;
		}
	}
	
	/**
	 * Loads the image once into a static cache shared by the splash and the About dialog; if
	 * createImage throws, the exception is ignored, null is returned and the next call tries
	 * again.
	 */
	private static Image getApplicationImageStatic() {
		if (applicationImage == null) {
		    URL path = Thread.currentThread().getContextClassLoader()
			    .getResource(applicationImageSVGResource);

			try {
				applicationImage = Toolkit.getDefaultToolkit().createImage(path);
			} catch (Exception xe) {
				XMLTools.noopExceptionIgnored(xe);
			}
		}
		return applicationImage;
	}

	public Image getApplicationImage() {
		return getApplicationImageStatic();
	}

	
	@Override
	public Properties getProperties() {
		return appProps;
	}

	/**
	 * Writes the whole properties object to the per-user file, creating the settings directory
	 * first; the stream is closed in finally, and failures end in an error dialog and a stack
	 * trace rather than propagating.
	 */
	public void saveProperties() {
		// save to properties file
		try {
		    final String userPropertiesFileName = RSStaticAndUser.getUserPropertiesFileName(propertiesFileName); 
		    
		    RSStaticAndUser.createRSPropertiesDir();
			FileOutputStream fos = new FileOutputStream(userPropertiesFileName);
			try {
				getProperties().store(fos, "");
			} finally {
				fos.close();
			}
		} catch(FileNotFoundException e) {
			JOptionPane.showMessageDialog(getInstance().getJFrame(), e.getLocalizedMessage() + "\n"
			    + "Saving the properties file.",
			    "Error saving properties file", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} catch(IOException e) {
			JOptionPane.showMessageDialog(getInstance().getJFrame(), e.getLocalizedMessage() + "\n"
			    + "Saving the properties file.",
			    "Error saving properties file", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	/**
	 * Tries the per-user file first. If it is missing, a file of the same name in the working
	 * directory is moved there; failing that, files in an older settings folder under the user's
	 * home are migrated, and the per-user file is opened again. When nothing can be opened,
	 * defaults are written. After a successful load, window geometry and external jar settings are
	 * taken from the properties.
	 */
	private void loadProperties() {
		// Read properties file.
		FileInputStream fis = null;
		String userPropertiesFileName; 
        userPropertiesFileName = RSStaticAndUser.getUserPropertiesFileName(propertiesFileName); 
        
		try {
			fis = new FileInputStream(userPropertiesFileName);
			{
				// The per-user file opened, so a copy left in the working directory is deleted;
				// the per-user file takes precedence.
				File oldProjectFile = new File(propertiesFileName);
				if(oldProjectFile.exists()) {
					oldProjectFile.delete();
				}
			}
		} catch(FileNotFoundException e) {
			// May be the old file is in the old location.
			File oldProjectFile = new File(propertiesFileName);
			File newProjectFile = new File(userPropertiesFileName);
			if(oldProjectFile.exists()) {
				RSStaticAndUser.createRSPropertiesDir();
				// This is an old file, move the file here.
				oldProjectFile.renameTo(newProjectFile);
			} else {
				// Check the previous settings directory
				File oldDir = new File(System.getProperty("user.home") + File.separator + "ReportingStandardXBRLTools" + File.separator + propertiesFileName);
				if(oldDir.exists()) {
					RSStaticAndUser.updateAllProperityFilesToNewLocation(oldDir.getParentFile(), newProjectFile.getParentFile());
				}
			}
			
			try {
				fis = new FileInputStream(newProjectFile);
			} catch(FileNotFoundException e2) {
				fis = null;
			}
		}
		if(fis == null) {
			createDefaultProperties();
			return;
		}
		try {
			getProperties().load(fis);
			// Geometry and external jars are read only after a successful load; on a read error
			// the defaults are written instead, keeping whatever entries were already loaded.
			propertiesToPositionAndSize();
			getUserDataModelApp().propertiesToExternalJarAndClasses();
		} catch(IOException e1) {
			JOptionPane.showMessageDialog(getInstance().getJFrame(), e1.getLocalizedMessage() + "\n"
			    + "A new properties file has been created.",
			    "Error reading properties file", JOptionPane.ERROR_MESSAGE);
			e1.printStackTrace();
			createDefaultProperties();
		} finally {
			try {
				fis.close();
			} catch(IOException e) {
				JOptionPane.showMessageDialog(getInstance().getJFrame(), e.getLocalizedMessage() + "\n"
				    + "While closing the properties file.\n" + userPropertiesFileName,
				    "Error reading properties file", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Puts the current geometry, by default position 0,0 and size 638 by 406, into the properties
	 * and saves them, which creates the file on a first run.
	 */
	private void createDefaultProperties() {
		positionAndSizeToProperties();
		saveProperties();
	}

	/**
	 * Values are parsed as doubles because positionAndSizeToProperties writes doubles, such as
	 * "638.0". A position applies only when both X and Y exist, and a size only when both W and H
	 * exist. A non-numeric value throws NumberFormatException, which loadProperties does not
	 * catch.
	 */
	private void propertiesToPositionAndSize() {
		String x, y, width, height;
		x = getProperties().getProperty("MainWndX");
		y = getProperties().getProperty("MainWndY");
		if(x != null && y != null) {
			mainWndPosition.setLocation(Double.valueOf(x).doubleValue(), Double.valueOf(y).doubleValue());
		}
		width = getProperties().getProperty("MainWndW");
		height = getProperties().getProperty("MainWndH");
		if(width != null && height != null) {
			mainWndSize.setSize(Double.valueOf(width).doubleValue(), Double.valueOf(height).doubleValue());
		}
	}

	private void positionAndSizeToProperties() {
		getProperties().setProperty("MainWndX", String.valueOf(mainWndPosition.getX()));
		getProperties().setProperty("MainWndY", String.valueOf(mainWndPosition.getY()));
		getProperties().setProperty("MainWndW", String.valueOf(mainWndSize.getWidth()));
		getProperties().setProperty("MainWndH", String.valueOf(mainWndSize.getHeight()));
	}

	/**
	 * Removes every Query.* key, then numbers from 0 only the entries that are permanent and whose
	 * last run was OK, closing any gaps. Example: [A saved and OK, B unsaved, C saved and OK]
	 * becomes Query.0=A and Query.1=C.
	 */
	private void savedQueriesToProperties() {
		removeAllSavedQueries();
		int x = 0;
		for(int i = 0, n = getJHQLText().getModel().getSize(); i < n; i++) {
			StoredQuery q = getJHQLText().getModel().getElementAt(i);
			if(q.isPermanent() && q.getQueryResult() == QueryResult.OK) {
				getProperties().setProperty(QUERY_SAVED_PROPERTY_PREFIX + x, q.getQuery());
				x++;
			}
		}
	}

	/**
	 * Keys are collected first and removed afterwards because removing through the Properties map
	 * while iterating its entry set would throw ConcurrentModificationException.
	 */
	private void removeAllSavedQueries() {
		Vector<String> entries = new Vector<String>();
		for(Map.Entry<Object, Object> e : getProperties().entrySet()) {
			String k = e.getKey().toString();
			if(k.startsWith(QUERY_SAVED_PROPERTY_PREFIX)) {
				entries.add(k);
			}
		}
		for(String k : entries) {
			getProperties().remove(k);
		}
	}

	public JFrame getJFrame() {
		return this;
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		// Closing the window also goes through the window listener below, which runs the Exit
		// action, so geometry and properties are saved before the frame is disposed.
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setJMenuBar(getJJMenuBar());
		this.setSize(638, 406);
		this.setSize(mainWndSize);
		ArrayList<Image> images = new ArrayList<Image>();
		// Loads the application icon in five pixel sizes from classpath resources named by size,
		// so the platform can pick the best fit for each place it shows the icon.
		for(int s : new int[] { 16, 24, 32, 48, 64 }) {
			URL imageURL = this.getClass().getClassLoader().getResource("nd0051-" + s + ".png");
			images.add(Toolkit.getDefaultToolkit().getImage(imageURL));
		}
		setIconImages(images);
		this.setContentPane(getJContentPane());
		setLocation(MainWindowTools.checkVisible(mainWndPosition));
		this.setTitle("Test tool for data retrieval from the XBRL Repository");
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window runs the same action as File > Exit, so geometry is captured,
				// properties saved and the shared session closed on either path.
				getExitMenuItem().getAction().actionPerformed(null);
			}
		});
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if(jContentPane == null) {
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.insets = new Insets(0, 5, 0, 0);
			gridBagConstraints2.gridy = 1;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.insets = new Insets(0, 0, 5, 0);
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.weightx = 1.0;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.fill = GridBagConstraints.BOTH;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.weightx = 1.0;
			gridBagConstraints1.gridx = 0;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			// The tabs fill all extra space with weights of 1, and the record-count label sits
			// below them, stretching only horizontally.
			jContentPane.add(getJtpDocs(), gridBagConstraints);
			jContentPane.add(getJTotalLabel(), gridBagConstraints2);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jLabel
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getJTotalLabel() {
		if(jlTotal == null) {
			jlTotal = new JLabel();
			// UpdateAction replaces this text with the record count of the last query, or with a
			// Hibernate error message when counting fails.
			jlTotal.setText("Records: 0");
		}
		return jlTotal;
	}

	/**
	 * This method initializes jMenuBar
	 * 
	 * @return javax.swing.JMenuBar
	 */
	private JMenuBar getJJMenuBar() {
		if(jJMenuBar == null) {
			jJMenuBar = new JMenuBar();
			jJMenuBar.add(getFileMenu());
			jJMenuBar.add(getEditMenu());
			jJMenuBar.add(getJOptionsMenu());
			// Glue pushes the wiki and Help menus to the right end of the menu bar.
			jJMenuBar.add(getHorizontalGlue());
			jJMenuBar.add(getWikiMenu());
			jJMenuBar.add(getHelpMenu());
		}
		return jJMenuBar;
	}

	/**
	 * This method initializes the Wiki Menu
	 * 
	 * @return The Wiki Menu
	 */
	private JWikiMenu getWikiMenu() {
		if(jWikiMenu == null) {
			jWikiMenu = new JWikiMenu(WIKI_XBRLDATABASE_MAIN_WINDOW_PAGE);
		}
		return jWikiMenu;
	}

	/**
	 * This method initializes jMenu
	 * 
	 * @return javax.swing.JMenu
	 */
	private JMenu getJOptionsMenu() {
		if(jOptionsMenu == null) {
			jOptionsMenu = new JMenu();
			jOptionsMenu.setText("Options");
			jOptionsMenu.add(getDbsettingsMenuItem());
			jOptionsMenu.add(getUpdateQueryMenuItem());
			jOptionsMenu.add(getSeparator());
			jOptionsMenu.add(getMntmUserDataModel());
		}
		return jOptionsMenu;
	}

	/**
	 * This method initializes jMenuItem
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getUpdateQueryMenuItem() {
		if(jUpdateQueryMenuItem == null) {
			// This UpdateAction instance is the one that tab changes, Exec, combo selections and
			// deletions all reuse; it remembers the last query thread, so all these paths feed a
			// single chain of queries that run one after another.
			jUpdateQueryMenuItem = new JMenuItem(new UpdateAction());
		}
		return jUpdateQueryMenuItem;
	}

	/**
	 * This method initializes jMenu
	 * 
	 * @return javax.swing.JMenu
	 */
	private JMenu getFileMenu() {
		if(fileMenu == null) {
			fileMenu = new JMenu();
			fileMenu.setText("File");
			fileMenu.add(getExitMenuItem());
		}
		return fileMenu;
	}

	/**
	 * This method initializes jMenu
	 * 
	 * @return javax.swing.JMenu
	 */
	private JMenu getEditMenu() {
		if(editMenu == null) {
			editMenu = new JMenu();
			editMenu.setText("Edit");
			editMenu.add(getCutMenuItem());
			editMenu.add(getCopyMenuItem());
			editMenu.add(getPasteMenuItem());
		}
		return editMenu;
	}

	/**
	 * This method initializes jMenu
	 * 
	 * @return javax.swing.JMenu
	 */
	private JMenu getHelpMenu() {
		if(helpMenu == null) {
			helpMenu = new JMenu();
			helpMenu.setText("Help");
			helpMenu.add(getAboutMenuItem());
			helpMenu.add(getLicenseMenuItem());
		}
		return helpMenu;
	}

	private JMenuItem getLicenseMenuItem() {
		if(jLicenseMenuItem == null) {
			jLicenseMenuItem = new JMenuItem(new LicenseAction(getFrameForDialogs(), null));
		}
		return jLicenseMenuItem;
	}
	public JFrame getFrameForDialogs() {
		return this;
	}

	/**
	 * This method initializes jMenuItem
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getExitMenuItem() {
		if(exitMenuItem == null) {
			exitMenuItem = new JMenuItem(new ExitAction());
		}
		return exitMenuItem;
	}

	/**
	 * This method initializes jMenuItem
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getAboutMenuItem() {
		if(aboutMenuItem == null) {
			aboutMenuItem = new JMenuItem();
			aboutMenuItem.setText("About");
			aboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					JDialog aboutDialog = getAboutDialog();
					aboutDialog.pack();
					// The dialog is created once and reused, then packed and placed 20 pixels
					// right of and below the frame's top-left corner on each opening.
					Point p = RetrieveXBRL.this.getJFrame().getLocation();
					p.translate(20, 20);
					aboutDialog.setLocation(p);
					aboutDialog.setVisible(true);
				}
			});
		}
		return aboutMenuItem;
	}

	private JDialog getAboutDialog() {
		if(aboutDialog == null) {
			aboutDialog = new AboutDialog(getJFrame(), "Retrieve XBRL Test tool", "20.26.1.1488");
		}
		return aboutDialog;
	}

	/**
	 * This method initializes jMenuItem
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getDbsettingsMenuItem() {
		if(dbsettingsMenuItem == null) {
			dbsettingsMenuItem = new JMenuItem();
			dbsettingsMenuItem.setText("DB Settings...");
			dbsettingsMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					DataAccess da = getDataAccess();
					if(da != null) {
						// Opens the database settings for the current access object; nothing
						// happens when database access could not be created at start-up.
						da.showDbSettings(getInstance(), getJFrame(), getUserDataModelApp().getUserClasses());
					}
				}
			});
		}
		return dbsettingsMenuItem;
	}

	protected RetrieveXBRL getInstance() {
		return this;
	}

	/**
	 * This method initializes jMenuItem
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getCutMenuItem() {
		if(cutMenuItem == null) {
			cutMenuItem = new JMenuItem();
			cutMenuItem.setText("Cut");
			// The keystroke uses Command on macOS and Control elsewhere; the final true argument
			// makes it fire on key release.
			cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Platform.MAC_OS ? KeyEvent.META_MASK
			    : KeyEvent.CTRL_MASK, true));
		}
		return cutMenuItem;
	}

	/**
	 * This method initializes jMenuItem
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getCopyMenuItem() {
		if(copyMenuItem == null) {
			copyMenuItem = new JMenuItem();
			copyMenuItem.setText("Copy");
			copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Platform.MAC_OS ? KeyEvent.META_MASK
			    : KeyEvent.CTRL_MASK, true));
		}
		return copyMenuItem;
	}

	/**
	 * This method initializes jMenuItem
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getPasteMenuItem() {
		if(pasteMenuItem == null) {
			pasteMenuItem = new JMenuItem();
			pasteMenuItem.setText("Paste");
			pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Platform.MAC_OS ? KeyEvent.META_MASK
			    : KeyEvent.CTRL_MASK, true));
		}
		return pasteMenuItem;
	}

	@Override
	public DatabaseManagerGUI getGuiClass() {
		// Builds a new DatabaseManager on each call from the current user classes and the data
		// access's database manager base.
		return new DatabaseManager(getUserDataModelApp().getUserClasses(), getDataAccess().getDbmb());
	}

	private JSeparator getSeparator() {
		if(separator == null) {
			separator = new JSeparator();
		}
		return separator;
	}

	private JMenuItem getMntmUserDataModel() {
		if(mntmUserDataModel == null) {
			mntmUserDataModel = new JMenuItem("User data model...");
			mntmUserDataModel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The dialog is reused and preloaded with the current jars; only a status of 0
					// applies the edit, which stores the jars, writes them to the properties,
					// saves the file and reloads the registered classes into the application.
					DlgUserDataModel dlg = getDlgUserDataModel();
					dlg.setExternalJars(getUserDataModelApp().getExternalJarAndClasses());
					dlg.setVisible(true);
					if(dlg.getStatus() == 0) {
						getUserDataModelApp().setExternalJarAndClasses(dlg.getExternalJars());
						getUserDataModelApp().externalJarAndClassesToProperties();
						saveProperties();
						getUserDataModelApp().loadRegisteredClassesToApplication();
					}
				}
			});
		}
		return mntmUserDataModel;
	}

	private DlgUserDataModel getDlgUserDataModel() {
		if(dlgUserDataModel == null) {
			dlgUserDataModel = new DlgUserDataModel(getJFrame());
		}
		return dlgUserDataModel;
	}

	private UserDataModelApp getUserDataModelApp() {
		if(userDataModelApp == null) {
			userDataModelApp = new UserDataModelApp(this);
			userDataModelApp.setAppRegisterClasses(ext);
			// Rebuilds database access when new data is announced, but only when an access object
			// already exists; an event during the constructor, before getDataAccess has run, is
			// ignored.
			userDataModelApp.addPropertyChangeListener("NewDataAvailable", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Data available.
					if(dataAccess != null) {
						// Open after close
						createDataAccess();
					}
				}
			});
		}
		return userDataModelApp;
	}

	/**
	 * True only when an access object exists, the database is reachable and the access object's
	 * own session is open.
	 */
	private boolean isDbOk() {
		return dataAccess != null && dataAccess.getDbUtil().isDatabaseAvailable() && dataAccess.getSession().isOpen();
	}

	/**
	 * Announces the database as unavailable, then closes the access's session and the shared query
	 * session; close errors are shown but do not stop the rebuild. currentSession is cleared so
	 * that the next getCurrentSession opens a session from the new factory. firePropertyChange
	 * sends nothing when old and new values are equal, so if the database was already unusable,
	 * the first announcement (false to false) is dropped.
	 */
	protected void createDataAccess() {
		firePropertyChange("databaseAvailable", isDbOk(), false);
		if(dataAccess != null) {
			try {
				Session s = dataAccess.getSession();
				if(s != null) {
					s.close();
				}
			} catch(HibernateException x) {
				ExceptionDialog.showMessage(x);
			}
		}
		if(currentSession != null) {
			try {
				currentSession.close();
			} catch(HibernateException x) {
				ExceptionDialog.showMessage(x);
			}
			currentSession = null;
		}
		dataAccess = new DataAccess(getProperties());
		firePropertyChange("databaseAvailable", false, isDbOk());
	}

	private JButton getBtnClean() {
		if(btnClean == null) {
			btnClean = new JButton("Clean");
			btnClean.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object currentView = getJHQLText().getSelectedItem();
					DefaultComboBoxModel<StoredQuery> model = (DefaultComboBoxModel<StoredQuery>)getJHQLText().getModel();
					Vector<StoredQuery> removeQueries = new Vector<StoredQuery>();
					for(int i = 0; i < model.getSize(); i++) {
						StoredQuery q = model.getElementAt(i);
						// Keeps the selected entry even when it failed, and removes the other
						// ERROR entries only after the scan, since removing while indexing would
						// skip the element following each removal.
						if(q.getQueryResult() == QueryResult.ERROR && !q.equals(currentView)) {
							removeQueries.add(q);
						}
					}
					for(StoredQuery q : removeQueries) {
						model.removeElement(q);
					}
				}
			});
			btnClean.setToolTipText("Remove queries with ERROR result");
		}
		return btnClean;
	}

	private Component getHorizontalGlue() {
		if(horizontalGlue == null) {
			horizontalGlue = Box.createHorizontalGlue();
		}
		return horizontalGlue;
	}

	/**
	 * Fixed at 30 by 30 through the preferred, minimum and maximum sizes, so the grid bag row does
	 * not stretch it; UpdateAction starts it before a query and stops it after.
	 */
	private WaitImage getWaitImage() {
		if(waitImage == null) {
			waitImage = new WaitImage();
			waitImage.setPreferredSize(new Dimension(30, 30));
			waitImage.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
			waitImage.setBackground(Color.WHITE);
			waitImage.setForeground(Color.GRAY);
			waitImage.setMaximumSize(new Dimension(30, 30));
			waitImage.setMinimumSize(new Dimension(30, 30));
			waitImage.setSize(new Dimension(30, 30));
		}
		return waitImage;
	}

	/**
	 * Toggles the saved flag of the selected query, but only for a non-empty query whose last run
	 * was OK, the same rule savedQueriesToProperties applies. updateSaveIcon then writes the
	 * properties file at once. The button is not focusable, so clicking it leaves focus in the
	 * combo editor.
	 */
	private JButton getBtnSave() {
		if(btnSave == null) {
			btnSave = new JButton(StoredQueryPanel.getSavedIcon(false));
			btnSave.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object currentView = getJHQLText().getSelectedItem();
					StoredQuery q;
					if(currentView instanceof String) {
						q = new StoredQuery((String)currentView);
					} else if(currentView instanceof StoredQuery) {
						q = (StoredQuery)currentView;
					} else {
						return;
					}
					if(q == null) {
						return;
					}
					if(q.isEmpty()) {
						return;
					}
					if(q.getQueryResult() != QueryResult.OK) {
						return;
					}
					q.setPermanent(!q.isPermanent());
					updateSaveIcon();
				}
			});
			btnSave.setToolTipText("Remember this query next time the application is launched");
			btnSave.setFocusable(false);
			btnSave.setContentAreaFilled(false);
			btnSave.setIconTextGap(0);
		}
		return btnSave;
	}

	private class ExitAction extends AbstractAction {
		private static final long serialVersionUID = -3930248316827032989L;

		private ExitAction() {
			super("Exit");
			this.putValue(SHORT_DESCRIPTION, "Close the application and exists");
		}

		public void actionPerformed(ActionEvent e) {
			Window w = getJFrame();
			// Geometry is read from the live window before saving, so the next launch reopens the
			// window at the same place and size.
			mainWndPosition = w.getLocationOnScreen();
			mainWndSize = w.getSize();
			positionAndSizeToProperties();
			saveProperties();
			if(currentSession != null) {
				currentSession.close();
				currentSession = null;
			}
			RetrieveXBRL.this.dispose();
		}
	}

	private class DeleteInstanceAction extends AbstractAction {
		private static final long serialVersionUID = 3116780291235408358L;

		private DeleteInstanceAction() {
			super("Delete instance");
			this.putValue(SHORT_DESCRIPTION, "Removes the instance document from the database. Only instances shall be removed");
		}

		/**
		 * Deletes every selected instance in one transaction on the shared session and skips other
		 * document kinds; a HibernateException rolls back the whole batch. Either way the visible
		 * tab is queried again in finally, so the list shows what the database now holds.
		 */
		public void actionPerformed(ActionEvent e) {
			JList<?> l = getVisibleList();
			if(l == null) {
				return;
			}
			List<?> lst = l.getSelectedValuesList();
			getCurrentSession().beginTransaction();
			try {
				for(Object selected : lst) {
					if(selected instanceof XBRLDocumentWrapper && ((XBRLDocumentWrapper)selected).doc instanceof XBRLInstance) {
						getCurrentSession().delete(((XBRLDocumentWrapper)selected).doc);
					}
				}
				getCurrentSession().getTransaction().commit();
			} catch(HibernateException e1) {
				ExceptionDialog.showMessage(e1);
				getCurrentSession().getTransaction().rollback();
			} finally {
				getUpdateQueryMenuItem().getAction().actionPerformed(null);
			}
		}
	}

	private class ExtractDocumentAction extends AbstractAction {
		private static final long serialVersionUID = 7200577799738792887L;

		private ExtractDocumentAction() {
			super("Extract document...");
			this.putValue(SHORT_DESCRIPTION, "Extracts the document from the database to a new file");
		}

		/**
		 * Offers one save dialog per selected document, proposing the last segment of its URI plus
		 * ".copy": "a/b/report.xml" gives "report.xml.copy". When the URI has no slash,
		 * lastIndexOf is -1 and the whole URI is used. Cancelling skips only that document, and
		 * the stored bytes are written unchanged.
		 */
		public void actionPerformed(ActionEvent e) {
			JList<Object> l = getVisibleList();
			if(l == null) {
				return;
			}
			for(Object o : l.getSelectedValuesList()) {
				// The field is already declared as XBRLDocument, so the instanceof test on it only
				// rejects a wrapper holding null.
				if(o instanceof XBRLDocumentWrapper && ((XBRLDocumentWrapper)o).doc instanceof XBRLDocument) {
					byte[] content = ((XBRLDocumentWrapper)o).doc.getContent();
					String uri = ((XBRLDocumentWrapper)o).doc.getURI();
					int pos = uri.lastIndexOf('/');
					String name = uri.substring(pos + 1) + ".copy";
					FileDialog d = new FileDialog(RetrieveXBRL.this.getJFrame(), "Save file", FileDialog.SAVE);
					d.setFile(name);
					d.setVisible(true);
					String newName = d.getFile();
					if(newName == null) {
						continue;
					}
					File f = new File(d.getDirectory() + newName);
					FileOutputStream fos;
					try {
						fos = new FileOutputStream(f);
						try {
							fos.write(content);
						} finally {
							fos.close();
						}
					} catch(FileNotFoundException e1) {
						ExceptionDialog.showMessage(e1);
					} catch(IOException e1) {
						ExceptionDialog.showMessage(e1);
					}
				}
			}
		}
	}

	private class UpdateDocumentAction extends AbstractAction {
		private static final long serialVersionUID = 6489809975277865367L;

		private UpdateDocumentAction() {
			super("Update document content ...");
			this.putValue(SHORT_DESCRIPTION, "Replaces the content of a document in the database with a new file from the filesystem");

		}

		public void actionPerformed(ActionEvent e) {
			JList<Object> l = getVisibleList();
			if(l == null) {
				return;
			}
			List<Object> lst = l.getSelectedValuesList();
			// Works on exactly one selected document wrapper; any other selection size or element
			// type returns without a dialog.
			if(lst.size() != 1) {
				return;
			}
			if(!(lst.get(0) instanceof XBRLDocumentWrapper)) {
				return;
			}
			final XBRLDocumentWrapper wrapper = (XBRLDocumentWrapper)lst.get(0);
			// The chooser starts in the directory remembered under this key, or in the user's XBRL
			// documents folder, and the generic XBRL document filter is preselected.
			String lastDir = LastDirectoryManager.INSTANCE.getLastDirectory("LastDirectoryAddFileToDTS", RSStaticAndUser.getMyXBRLDocumentsFolder());
			JFileChooser fc = new JFileChooser(lastDir);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setMultiSelectionEnabled(false);
			fc.setAcceptAllFileFilterUsed(true);
			fc.addChoosableFileFilter(XBRLFileViewClass.XBRLGENERICDOCUMENTFILEFILTER);
			fc.addChoosableFileFilter(XBRLFileViewClass.XBRLDOCUMENTFILEFILTER);
			fc.addChoosableFileFilter(XBRLFileViewClass.XBRLREPORTSFILEFILTER);
			fc.addChoosableFileFilter(XBRLFileViewClass.XMLFILEFILTER);
			fc.addChoosableFileFilter(XBRLFileViewClass.XBRLFILEFILTER);
			fc.addChoosableFileFilter(XBRLFileViewClass.XSDFILEFILTER);
			fc.addChoosableFileFilter(XBRLFileViewClass.IXBRLINSTANCE);
			fc.setFileFilter(XBRLFileViewClass.XBRLGENERICDOCUMENTFILEFILTER);
			fc.setDialogTitle("Select new file content file");
			fc.setDialogType(JFileChooser.OPEN_DIALOG);
			fc.setFileView(new XBRLFileViewWithIcons());
			fc.setLocation(ExceptionDialog.relativePosition(getInstance()));
			if(fc.showOpenDialog(getInstance()) == JFileChooser.APPROVE_OPTION) {
				File file = fc.getSelectedFile();
				if(file == null) {
					return;
				}
				FileInputStream fis;
				try {
					fis = new FileInputStream(file);
					byte[] newContent = null;
					if(fis != null) {
						// Read the file.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The whole chosen file is read into memory in 8 KB chunks before the
						// transaction starts, so a read failure leaves the database untouched.
						byte[] buffer = new byte[8192];
						int r;
						try {
							while((r = fis.read(buffer)) >= 0) {
								baos.write(buffer, 0, r);
							}
						} finally {
							fis.close();
						}
						newContent = baos.toByteArray();
						baos.close();
					}
					Transaction tr = getCurrentSession().beginTransaction();
					XBRLDocument result = null;
					try {
						// The document is re-read through the shared session so that the updated
						// entity belongs to it. Any failure rolls back and is reported.
						result = (XBRLDocument)getCurrentSession().createQuery("from XBRLDocument d where d = :n")
						    .setParameter("n", wrapper.doc).uniqueResult();
						// If no row matches, uniqueResult returns null and setContent throws,
						// which the catch below handles by rolling back and showing the error.
						result.setContent(newContent);
						getCurrentSession().saveOrUpdate(result);
						tr.commit();
					} catch(Exception e2) {
						tr.rollback();
						ExceptionDialog.showMessage(e2);
					}
				} catch(IOException e1) {
					ExceptionDialog.showMessage(e1);
				}
			}
		}
	}

	/**
	 * Shows either a plain list or an XBRLqResult; the query paths here supply only the latter,
	 * and each row is fetched through the shared session when the list asks for it. isDirty hides
	 * the old result while a new one is pending: it is set at once on any thread and cleared on
	 * the event thread together with the change event. In between, the list reports size 0 and
	 * null elements.
	 */
	private class XBRLComponentsListModel extends AbstractListModel<Object> {
		private List<?> lst = null;
		private XBRLqResult<?> lstq = null;
		private boolean isDirty = false;
		private static final long serialVersionUID = 7160323425711997640L;

		public void updateToList(XBRLqResult<?> lst) {
			this.lst = null;
			this.lstq = lst;
			isDirty = true;
			// The change is announced later on the event thread, so Swing reads the new result
			// only from there.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					isDirty = false;
					fireContentsChanged(this, 0, lstq.size());
				}
			});
		}

		@Override
		public Object getElementAt(int i) {
			if(isDirty) {
				return null;
			}
			if(lst != null) {
				return getWrapperObject(lst.get(i));
			} else if(lstq != null) {
				// Requests content at index i with a count of 1 from the result and shows the
				// first element returned, wrapped for display.
				return getWrapperObject(lstq.getContent(i, 1, getCurrentSession()).get(0));
			}
			return null;
		}

		@Override
		public int getSize() {
			if(isDirty) {
				return 0;
			}
			if(lst != null) {
				return lst.size();
			} else if(lstq != null) {
				return lstq.size();
			}
			return 0;
		}
	}

	/**
	 * Rows are never copied into the DefaultTableModel storage; getRowCount and getValueAt read
	 * the result on demand. On update, the event thread clears the rows and columns and probes the
	 * first raw row: an Object[] of length 3 gives "Column 1" to "Column 3", and any other value
	 * gives a single "Column 1". With no result, the emptied superclass storage reports 0 rows.
	 */
	private class XBRLComponentsTableModel extends DefaultTableModel {
		private static final long serialVersionUID = 7740010382681118059L;
		private XBRLqResult<?> lst = null;
		private boolean isDirty = false;

		public void updateToList(XBRLqResult<?> lst) {
			isDirty = true;
			this.lst = lst;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					isDirty = false;
					setRowCount(0);
					setColumnCount(0);
					boolean columnsAreSet = false;
					if(XBRLComponentsTableModel.this.lst != null) {
						List<?> thesedata = XBRLComponentsTableModel.this.lst.getRawContent(0, 1, getCurrentSession());
						for(Object o : thesedata) {
							if(o instanceof Object[]) {
								if(!columnsAreSet) {
									for(int i = 0; i < ((Object[])o).length; i++) {
										addColumn("Column " + (i + 1));
									}
									columnsAreSet = true;
								}
							} else {
								if(!columnsAreSet) {
									addColumn("Column 1");
									columnsAreSet = true;
								}
							}
						}
					}
					fireTableStructureChanged();
				}
			});
		}

		@Override
		public int getRowCount() {
			if(isDirty) {
				return 0;
			}
			if(lst != null) {
				return lst.size();
			}
			return super.getRowCount();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if(isDirty) {
				return null;
			}
			if(lst == null) {
				return super.getValueAt(rowIndex, columnIndex);
			}
			// Each cell fetches its row again, so a three-column row is read three times; for an
			// Object[] row the column index picks the element.
			Object o = lst.getRawContent(rowIndex, 1, getCurrentSession()).get(0);
			if(o instanceof Object[]) {
				return getWrapperObject(((Object[])o)[columnIndex]);
			}
			return getWrapperObject(o);
		}
	}

	private class UpdateAction extends AbstractAction {
		private static final long serialVersionUID = -1910007563226166954L;
		private transient Thread lastQuery = null;

		private UpdateAction() {
			super("Update query");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Each call starts a daemon thread named "ExecuteQuery" that first waits for the
			// previous one, so queries run in the order they were requested while the caller
			// returns at once.
			final Thread previous = lastQuery;
			// The three parts given to BackgroundProcessWithGui are a preparation step that starts
			// the wait image, the query work itself and a closing step that stops it.
			Thread t = new Thread(
			    new BackgroundProcessWithGui(
			        new PrepareGUIForLongTask(getFrameForDialogs(), new Runnable() {
				        public void run() {
					        getWaitImage().start();
				        }
			        }),
			        new BackgroundProcessWithGui.RunInThisThread() {
				        public void run() {
					        // Queries share the session, so this one waits until the previous
					        // query's thread, and with it the commit or rollback that thread
					        // queued on the event thread, has ended.
					        if(previous != null) {
						        try {
							        previous.join();
						        } catch(InterruptedException e) {
							        ExceptionDialog.showMessage(e);
						        }
					        }
					        String query = null;
					        StoredQuery q = null;
					        // The six browse tabs run fixed HQL that selects only ids of the
					        // chosen entity type; the result object then supplies rows as the list
					        // asks for them.
					        if("Docs".equals(getJtpDocs().getSelectedComponent().getName())) {
						        query = "select id from XBRLDocument";
					        } else if("Instances".equals(getJtpDocs().getSelectedComponent().getName())) {
						        query = "select id from XBRLInstance";
					        } else if("Taxonomies".equals(getJtpDocs().getSelectedComponent().getName())) {
						        query = "select id from XBRLTaxonomy";
					        } else if("Linkbases".equals(getJtpDocs().getSelectedComponent().getName())) {
						        query = "select id from XBRLLinkbase";
					        } else if("Namespaces".equals(getJtpDocs().getSelectedComponent().getName())) {
						        query = "select id from Namespace";
					        } else if("QNames".equals(getJtpDocs().getSelectedComponent().getName())) {
						        query = "select id from QName";
					        } else if("HQL".equals(getJtpDocs().getSelectedComponent().getName())) {
						        // HQL tab: takes the text of the selected combo item, or "" when
						        // nothing is selected; q keeps the StoredQuery, if there is one,
						        // so that its result can be recorded as OK or ERROR below, while a
						        // plain typed string gets no status.
						        Object o = getJHQLText().getSelectedItem();
						        if(o == null) {
							        o = "";
						        }
						        if(o instanceof StoredQuery) {
									q = (StoredQuery)o;
								}
						        query = o.toString();
					        } else if("XBRLq".equals(getJtpDocs().getSelectedComponent().getName())) {
						        // XBRLq tab: the text is parsed and executed directly against the
						        // shared session, with no transaction opened here, and query stays
						        // null, so the HQL section below does nothing more for this tab.
						        XBRLq q_xbrlq = new XBRLq();
						        String xbrlQ_query = getJXBRLqText().getText();
						        try {
									XBRLqResult<?> lst = q_xbrlq.execute(xbrlQ_query, getCurrentSession());
									getJTotalLabel().setText("Records: " + (lst == null ? 0 : lst.size()));
									XBRLComponentsListModel model = getVisibleListModel();
									if(model != null) {
										model.updateToList(lst);
									} else {
										XBRLComponentsTableModel model_tbl = getVisibleTableModel();
										if(model_tbl != null) {
											model_tbl.updateToList(lst);
										}
									}
								} catch(XBRLqParserException e) {
									ExceptionDialog.showMessage(e);
								}
					        }
					        try {
						        if(query != null) {
							        if(!query.isEmpty()) {
										// For non-empty HQL a transaction is opened on the shared
										// session, the query is scrolled insensitively and wrapped
										// without reading its rows, and the count is computed. A
										// HibernateException while counting puts its message in
										// the label in place of a number.
										final Transaction tr = getCurrentSession().beginTransaction();
										boolean bMustRollback = false;
										try {
											ScrollableResults scroll = getCurrentSession().createQuery(query).scroll(ScrollMode.SCROLL_INSENSITIVE);
											XBRLqResult<?> lst = new XBRLqResult<Object>(scroll);
											String msg;
											try {
												msg = "Records: " + lst.size();
											} catch(HibernateException e) {
												msg = "Records: " + e.getMessage();
											}
											final String parameterMessage = msg;
											SwingUtilities.invokeLater(new Runnable() {
												@Override
												public void run() {
													getJTotalLabel().setText(parameterMessage);
												}
											});
											XBRLComponentsListModel model = getVisibleListModel();
											if(model != null) {
												model.updateToList(lst);
											} else {
												XBRLComponentsTableModel model_tbl = getVisibleTableModel();
												if(model_tbl != null) {
													model_tbl.updateToList(lst);
												}
											}
											if(q != null) {
												q.setQueryResult(QueryResult.OK);
											}
										} catch(HibernateException e1) {
											if(q != null) {
												q.setQueryResult(QueryResult.ERROR);
											}
											bMustRollback = true;
											ExceptionDialog.showMessage(e1, ExceptionDialog.relativePosition(getJFrame()));
										} finally {
											// The transaction ends on the event thread, and
											// invokeLater runs tasks in the order queued. The
											// model's update task was queued first, so the table's
											// first-row probe runs while the transaction is still
											// open.
											if(!bMustRollback) {
												SwingUtilities.invokeLater(new Runnable() {
													@Override
													public void run() {
														tr.commit();
													}
												});
											} else {
												SwingUtilities.invokeLater(new Runnable() {
													@Override
													public void run() {
														tr.rollback();
													}
												});
											}
										}
							        }  else {
										// Empty HQL text resets the count to 0, gives the visible
										// model a null result and marks the entry ERROR, which
										// makes it a candidate for the Clean button.
										getJTotalLabel().setText("Records: 0");
										XBRLComponentsListModel model = getVisibleListModel();
										if(model != null) {
											model.updateToList((XBRLqResult<?>)null);
										} else {
											XBRLComponentsTableModel model_tbl = getVisibleTableModel();
											if(model_tbl != null) {
												model_tbl.updateToList((XBRLqResult<?>)null);
											}
										}
										if(q != null) {
											q.setQueryResult(QueryResult.ERROR);
										}
									}
						        } else {
						        	if(q != null) {
										q.setQueryResult(QueryResult.ERROR);
									}
								}
	                                        } catch(final Exception ex) {
                                            // Any other failure marks the entry ERROR; the dialog
                                            // and the rollback both run on the event thread, and
                                            // the transaction is rolled back only when it is still
                                            // active, so one already ended is left alone.
                                            if(q != null) {
				                                        q.setQueryResult(QueryResult.ERROR);
			                                        }
			                                        SwingUtilities.invokeLater(new Runnable() {
				                                        @Override
				                                        public void run() {
					                                        Point p = ExceptionDialog.relativePosition(getJFrame());
					                                        ExceptionDialog.showMessage(ex, p);
					                                        if(currentSession != null) {
						                                        Transaction tr = getCurrentSession().getTransaction();
						                                        if(tr != null) {
							                                        if(tr.isActive()) {
								                                        tr.rollback();
							                                        }
						                                        }
					                                        }
				                                        }
			                                        });
	                                        }
				        }
			        }, new AtEndLongTask(getFrameForDialogs(), new Runnable() {
				        public void run() {
					        getWaitImage().stop();
				        }
			        })),
			    "ExecuteQuery");
			// The thread is a daemon, so an unfinished query does not keep the JVM alive after the
			// window is disposed; lastQuery is set before start so that the next call chains after
			// this one.
			t.setDaemon(true);
			lastQuery = t;
			t.start();
		}
	}

	private static class XBRLDocumentWrapper {
		private XBRLDocument doc;

		public XBRLDocumentWrapper(XBRLDocument doc) {
			this.doc = doc;
		}

		@Override
		public String toString() {
			// Linkbases, taxonomies and instances are labeled by kind followed by their URI; any
			// other document type is labeled "Other:".
			if(doc instanceof XBRLLinkbase) {
				return "Linkbase: " + doc.getURI();
			} else if(doc instanceof XBRLTaxonomy) {
				return "Taxonomy: " + doc.getURI();
			} else if(doc instanceof XBRLInstance) {
				return "Instance: " + doc.getURI();
			}
			return "Other: " + doc.getURI();
		}
	}

	private static class XBRLNamespaceWrapper {
		private Namespace ns;

		public XBRLNamespaceWrapper(Namespace ns) {
			this.ns = ns;
		}

		@Override
		public String toString() {
			// Shows the namespace binding as "Namespace prefix=uri".
			return "Namespace " + ns.getPrefix() + "=" + ns.getNamespace();
		}
	}

	private static class XBRLContextWrapper {
		private XBRLContext ctx;

		public XBRLContextWrapper(XBRLContext ctx) {
			this.ctx = ctx;
		}

		/**
		 * The label takes the context's id from the first item fact of the owning instance that
		 * refers to this context, showing that fact's contextRef attribute value, for example
		 * dbId=7 id="c1"; with no such fact it says "Not used by facts". Each call walks the
		 * instance's fact collection, and cells call toString on every repaint.
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Context: dbId=");
			sb.append(ctx.getId());
			sb.append(" id=");
			XBRLFact f = null;
			Iterator<XBRLFact> i = ctx.getInstance().getFacts().iterator();
			while(i.hasNext() && f == null) {
				XBRLFact candidate = i.next();
				if(candidate instanceof XBRLFactItem) {
					if(((XBRLFactItem)candidate).getContext().equals(ctx)) {
						f = candidate;
					}
				}
			}
			if(f != null) {
				for(XMLAttribute a : f.getAttributes()) {
					if("contextRef".equals(a.getName().getName())) {
						sb.append("\"");
						sb.append(a.getValue().getName());
						sb.append("\"");
					}
				}
			} else {
				sb.append("Not used by facts");
			}
			return sb.toString();
		}
	}

	private static class XBRLQNameWrapper {
		private QName q;

		public XBRLQNameWrapper(QName q) {
			this.q = q;
		}

		/**
		 * Without a prefix only the local name is shown; with one the form is prefix:name followed
		 * by the binding, so prefix "a", name "b" and namespace "ns" give "QName: a:b a=ns".
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("QName: ");
			String prefix = q.getNamespace().getPrefix();
			if(prefix == null || prefix.isEmpty()) {
				String name = q.getName();
				if(name != null) {
					sb.append(name);
				}
			} else {
				sb.append(prefix);
				sb.append(":");
				String name = q.getName();
				if(name != null) {
					sb.append(name);
				}
				String ns = q.getNamespace().getNamespace();
				if(ns != null) {
					sb.append(" " + prefix + "=" + ns);
				}
			}
			return sb.toString();
		}
	}

	private static class XBRLFactWrapper {
		private XBRLFact fact;

		public XBRLFactWrapper(XBRLFact fact) {
			this.fact = fact;
		}

		@Override
		public String toString() {
			// The fact name is written as prefix:name, or as {namespace}name when the prefix is
			// null or empty, then labeled by fact kind, checking tuple, double and string in that
			// order; any other kind shows only its id.
			StringBuffer sb = new StringBuffer();
			String prefix = fact.getName().getNamespace().getPrefix();
			String name = fact.getName().getName();
			if(prefix == null || "".equals(prefix)) {
				sb.append("{");
				sb.append(fact.getName().getNamespace().getNamespace());
				sb.append("}");
				sb.append(name);
			} else {
				sb.append(prefix);
				sb.append(":");
				sb.append(name);
			}
			if(fact instanceof XBRLFactTuple) {
				return "Fact-Tuple: " + sb.toString() + " Id=" + fact.getId();
			} else if(fact instanceof XBRLFactDouble) {
				return "Fact-Double: " + sb.toString() + " Id=" + fact.getId() + " value="
				    + ((XBRLFactDouble)fact).getDoubleValue();
			} else if(fact instanceof XBRLFactString) {
				return "Fact-String: " + sb.toString() + " Id=" + fact.getId() + " value="
				    + ((XBRLFactString)fact).getName().getName();
			} else {
				return "Fact: Id=" + fact.getId();
			}
		}
	}

	/**
	 * Binds the extraction engine to the user classes of the user data model app; as an inner
	 * class it needs the outer frame, and getDbmb exposes the inherited manager base for
	 * getGuiClass.
	 */
	private class DataAccess extends ExtractionEngine {
	    public DataAccess(Properties properties) {
	      super(
		  getUserDataModelApp().getUserClasses(),
		  properties,
		  true
		  );
	    }
	    
	    private DatabaseManagerBase getDbmb() {
	    	return dbmb;
	    }
	}

	/**
	 * Equality and hashCode depend only on the query text, so the combo model treats two entries
	 * with the same text as one, whatever their saved flag or result status.
	 */
	private static class StoredQuery {
		private String query = null;

		private boolean permanent = false;
		private QueryResult queryResult = null;

		public StoredQuery(String query) {
			this.query = query;
			// New entries start UNDEFINED, so they can neither be saved (Save requires OK) nor be
			// removed by Clean (which requires ERROR) until they have run.
			queryResult = QueryResult.UNDEFINED;
		}

		public QueryResult getQueryResult() {
			return queryResult;
		}

		public String getQuery() {
			return query;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		@Override
		public String toString() {
			return query;
		}

		public boolean isEmpty() {
			return query == null || query.length() == 0;
		}

		public boolean isPermanent() {
			return permanent;
		}

		public void setPermanent(boolean permanent) {
			this.permanent = permanent;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((query == null) ? 0 : query.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if(this == obj)
				return true;
			if(obj == null)
				return false;
			if(!(obj instanceof StoredQuery)) {
				if(query == null || obj == null) {
					if(query == null && obj == null) {
						return true;
					}
					return false;
				}
				// An object of another type matches when its string form equals the text, so the
				// String "from QName" equals an entry holding "from QName"; the reverse
				// comparison, the String asked about the entry, is false.
				return query.equals(obj.toString());
			}
			StoredQuery other = (StoredQuery)obj;
			if(query == null) {
				if(other.query != null) {
					return false;
				}
			} else if(!query.equals(other.query)) {
				return false;
			}
			return true;
		}

	}

}
