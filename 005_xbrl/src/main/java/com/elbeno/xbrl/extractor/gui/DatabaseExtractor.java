/*
 * Swing window for defining extractions, which are groups of entries that each map an XBRL concept
 * (optionally narrowed by dimension/member pairs) to a table and column, and for running them over
 * stored instances through Hibernate. The constructor loads the properties file, builds a
 * DataAccess engine from it and lays out the GUI through lazy getters; each edit is written at
 * once through wrapInSession. Shared flags (isNew, mustUpdate, mustRebuildModel, bLongTaskRunning)
 * and the frame property events "databaseAvailable" and LONGTASKRUNNING drive validation, widget
 * enabling and engine rebuilds. Processing and rebuilds run on daemon threads, and window geometry
 * is saved on exit.
 */
package com.elbeno.xbrl.extractor.gui;

import com.elbeno.xbrl.database.common.DatabaseManagerGUI;
import com.elbeno.xbrl.database.common.HasDatabaseManagerGUI;
import com.elbeno.xbrl.gui.basic.AppContext;
import com.elbeno.xbrl.gui.basic.BackgroundProcessWithGui;
import com.elbeno.xbrl.gui.basic.BackgroundProcessWithGui.GUITask;
import com.elbeno.xbrl.gui.basic.BackgroundProcessWithGui.RunInThisThread;
import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.gui.basic.MainWindowTools;
import com.elbeno.xbrl.gui.common.userdatamodel.DlgUserDataModel;
import com.elbeno.xbrl.gui.common.userdatamodel.UserDataModelApp;
import com.elbeno.xbrl.gui.interfaces.HasFrame;
import com.elbeno.xbrl.gui.interfaces.HasProperties;
import com.elbeno.xbrl.manage.DatabaseManager;
import com.elbeno.xbrl.manage.DatabaseManagerBase;
import com.elbeno.xbrl.pojo.Namespace;
import com.elbeno.xbrl.pojo.QName;
import com.elbeno.xbrl.pojo.XBRLConcept;
import com.elbeno.xbrl.pojo.XBRLInstance;
import com.elbeno.xbrl.pojo.etl.Extraction;
import com.elbeno.xbrl.pojo.etl.ExtractionDims;
import com.elbeno.xbrl.pojo.etl.ExtractionEngine;
import com.elbeno.xbrl.pojo.etl.ExtractionGroup;
import com.elbeno.xbrl.uitools.DTSLoadingBar;
import com.elbeno.xbrl.uitools.DlgProxySettings;
import com.elbeno.xbrl.uitools.HasProxyGUI;
import com.elbeno.xbrl.uitools.ProxyGUIImplementor;
import com.elbeno.xbrl.uitools.RSStaticGUITools;
import com.elbeno.xbrl.uitools.Splash;
import com.elbeno.xbrl.uitools.TCPopupEventQueue;
import com.elbeno.xbrl.util.ProxyConfigurationManager;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.xbrl.common.gui.AboutDialog;
import com.rs.xbrl.common.gui.dnd.XBRLConceptQName;
import com.rs.xbrl.common.gui.dnd.XBRLConceptTreeArray;
import com.rs.xbrl.common.gui.dnd.XBRLConceptTreeDataFlavor;
import com.rs.xbrl.common.gui.dnd.XBRLConceptTreeNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * The frame is its own dialog parent, properties holder and database-manager host. The constructor
 * is private, and the only construction shown is in SplashMethods.createInstance, so there is one
 * frame per launch. Most Swing children are built on first call of their getter and cached in the
 * fields below, so getters can be called in any order.
 */
public class DatabaseExtractor extends JFrame implements HasFrame, HasDatabaseManagerGUI, HasProperties,
			AboutDialog.HasAboutDialogImage, HasProxyGUI {
	/**
	 * Property name fired on the frame when a background task starts or ends. Listeners read
	 * bLongTaskRunning rather than the event's old and new values, so that field must be set
	 * before the event is fired.
	 */
	private static final String LONGTASKRUNNING = "LongTaskRunning";//$NON-NLS-1$
	/**
	 * key to the property that stores the SQL query to obtain instances
	 */
	public static String EXTRACTOR_INSTANCES_QUERY = "http://www.reportingstandard.com/extractor/2013/query-instances";//$NON-NLS-1$
    private static Logger log = LogManager.getLogger(DatabaseExtractor.class);
    private static final long serialVersionUID = -6841453495533252555L;
	/**
	 * Bare file name. loadProperties and saveProperties resolve it into the per-user properties
	 * directory through RSStaticAndUser. The same bare name in the working directory is treated as
	 * an older location that is moved or deleted.
	 */
	private static String propertiesFileName = "DatabaseExtractor.properties";//$NON-NLS-1$
	/**
	 * Stays null when the constructor cannot build the engine. It is replaced by createDataAccess
	 * on every rebuild, so code must not hold on to an old instance; isDbOk checks it before
	 * anything else.
	 */
	private DataAccess dataAccess = null;
	private Properties appProps = new Properties();
	/**
	 * Defaults used when the properties hold no geometry. propertiesToPositionAndSize overwrites
	 * them at load and appExit refreshes them from the live window before saving.
	 */
	private Point mainWndPosition = new Point(0, 0);
	private Dimension mainWndSize = new Dimension(760, 525);
	private JMenuBar jJMenuBar = null;
	private JPanel jContentPane = null;
	private JMenu fileMenu = null;
	private JMenuItem exitMenuItem = null;
	private JMenu jOptionsMenu = null;
	private JMenu helpMenu = null;
	private JMenuItem aboutMenuItem = null;
	private JDialog aboutDialog = null;
	private JMenuItem dbsettingsMenuItem = null;
	private JSplitPane mainSplitPane;
	private JSplitPane topSplitPane;
	private JScrollPane extractionsScrollPane;
	private JTree treeExtractions;
	private JPanel extractionDetailsPanel;
	private JLabel lblConcept;
	private JButton btnSearch;
	private JTextField txtConcept;
	private JLabel lblTableName;
	private JTextField txtTable;
	private JLabel lblNewLabel;
	private JTextField txtColumn;
	private JPanel dimensionsPanel;
	private JLabel lblDimensions;
	private JScrollPane dimensionsScrollPane;
	private JTable dimensionsTable;
	private JPanel bottomSplitPane;
	private JTable instancesTable;
	private JScrollPane instancesScrollPane;
	private JPanel bottomButtonPanel;
	private JButton btnProcessSelected;
	private JButton btnProcessAll;
	private JPopupMenu popupExtractionsList;
	private JMenuItem mntmDelete;
	private JMenuItem mntmAdd;
	private ExitAction abstractAction;
	/**
	 * Set by the Add column action right after the new dummy extraction is selected. preUpdate
	 * clears it once that extraction has been validated, and it also blocks adding a second new
	 * extraction from the popup.
	 */
	private boolean isNew = false;
	/**
	 * Set when a group is added. preUpdate clears it as soon as any path that reaches group level
	 * is left.
	 */
	private boolean isNewGroup = false;
	/**
	 * Set by edits to an existing extraction (table, column, data type, concept, dimensions).
	 * While it is true, preUpdate refuses to leave that extraction until validateExtraction
	 * passes.
	 */
	private boolean mustUpdate= false;
	/**
	 * Set by every structural or query change. A process run or an exit then rebuilds the engine
	 * first (or asks to), and updateGUIForNewDataAccess clears it.
	 */
	private boolean mustRebuildModel = false;
	private DlgSearchConcept dlgSearchConcept = null;
	private JPopupMenu popupDimensionsTable;
	private JMenuItem mntmAddDimension;
	private JMenuItem mntmDeleteDimension;
	/**
	 * Row last selected in the dimensions table, or -1 when none is selected. The dimension popup
	 * enables Edit and Delete only for values of 0 or more.
	 */
	private int selectedDimensionMemberRow = -1;
	private JMenuItem mntmEditDimension;
	private DlgEditDimensionMember dlgEditDimensionMember = null;
	private JMenuItem mntmQueryInstances;
	private DlgQueryInstances dlgQueryInstances = null;
	private DlgFilterQuery dlgFilterQuery = null;
	private DlgQueryIdentifier dlgQueryIdentifier = null;
	private DlgAskGroupName dlgAskGroupName = null;
	private DlgUserDataModel dlgUserDataModel = null;
	private UserDataModelApp userDataModelApp = null;
	/**
	 * Written only in PrepareGUIForLongTask and AtEndLongTask. Every enable/disable listener for
	 * LONGTASKRUNNING reads it.
	 */
	private boolean bLongTaskRunning = false;

	private static String applicationImageSVGResource = "wi0009-64.png";//$NON-NLS-1$
	private static Image applicationImage = null;
	private ProxyGUIImplementor pxGUI = null;

	/**
	 * Callback that wrapInSession runs inside a transaction, passing the session and one argument
	 * object. Anonymous implementations throughout the class use it for single saves, deletes and
	 * native SQL.
	 */
	private interface SqlMethod {
		public Object sql(Session s, Object o);
	}
	
	/**
	 * UI look is configured and the splash is opened on the event thread. The splash then calls
	 * SplashMethods.createInstance to build the frame.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				RSStaticGUITools.configureUI();
				try {
					new Splash(new SplashMethods(args)).setVisible(true);
				} catch (Exception e) {
					ExceptionDialog.showMessage(e);
				}
			}
		});
	}

	/**
	 * Adapter handing the splash its image, the command-line arguments and a factory for the main
	 * frame. Nothing is done after the main window appears.
	 */
	private static class SplashMethods implements Splash.SplashCallbacks {
		private String[] args;

		public SplashMethods(String[] args) {
			this.args = args;
		}
		
		@Override
		public Component createInstance(Splash splash) {
			// The popup event queue is pushed before the frame exists, so every event of the new
			// window passes through it.
			Toolkit.getDefaultToolkit().getSystemEventQueue().push(new TCPopupEventQueue());
			return new DatabaseExtractor().getFrameForDialogs();
		}

		@Override
		public Image getImage() {
			return getApplicationImageStatic();
		}

		@Override
		public void postProcess(Component main) {
			// do nothing

		}

		@Override
		public String[] getArgs() {
			return args;
		}
	}

	/**
	 * @return name for group
	 */
	private String getDummyGroupName() {
		// Collects the names of all top-level groups and returns the first "GroupN" not among
		// them, counting from 1. For example, with Group1 and Group3 used, the loop tries Group1,
		// then Group2, and returns Group2. The set lookup is case-sensitive.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((ExtractionsModel) getTreeExtractionGroups().getModel()).getRoot();
		HashSet<String> usedNames = new HashSet<>();
		for (int i=0; i<root.getChildCount(); i++) {
			usedNames.add(((ExtractionGroup) ((ExtractionGroupTreeItem) root.getChildAt(i)).getUserObject()).getGroupName());
		}
		int counter = 1;
		String name = "Group" + counter;//$NON-NLS-1$
		while (usedNames.contains(name)) {
			name = "Group" + ++counter;//$NON-NLS-1$
		}
		return name;
	}
	
	/**
	 * @return name for table
	 */
	private String getDummyTableName() {
		// Gathers every table name used by any extraction in any group, skipping null extractions
		// and null names, and returns the first free "TableN". There is no space before the
		// number, so the result passes validateTableName's letters-and-digits rule.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((ExtractionsModel) getTreeExtractionGroups().getModel()).getRoot();
		HashSet<String> usedNames = new HashSet<>();
		for (int i=0; i<root.getChildCount(); i++) {
			ExtractionGroup group = (ExtractionGroup) ((ExtractionGroupTreeItem) root.getChildAt(i)).getUserObject();
			for (Extraction extraction : group.getExtractions()) {
				if (extraction == null || extraction.getTname() == null) {
					continue;
				}
				usedNames.add(extraction.getTname());
			}
		}
		int counter = 1;
		String name = "Table" + counter;//$NON-NLS-1$
		while (usedNames.contains(name)) {
			name = "Table" + ++counter;//$NON-NLS-1$
		}
		return name;
	}
	
	/**
	 * @return name for column
	 */
	private String getDummyColumnName() {
		// Same scan for column names, giving "Column N" with a space. validateColumnName accepts
		// spaces after the first character. A null column name is simply added to the set.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((ExtractionsModel) getTreeExtractionGroups().getModel()).getRoot();
		HashSet<String> usedNames = new HashSet<>();
		for (int i=0; i<root.getChildCount(); i++) {
			ExtractionGroup group = (ExtractionGroup) ((ExtractionGroupTreeItem) root.getChildAt(i)).getUserObject();
			for (Extraction extraction : group.getExtractions()) {
				if (extraction == null) {
					continue;
				}
				usedNames.add(extraction.getColname());
			}
		}
		int counter = 1;
		String name = "Column " + counter;//$NON-NLS-1$
		while (usedNames.contains(name)) {
			name = "Column " + ++counter;//$NON-NLS-1$
		}
		return name;
	}
	
	/**
	 * @param group group to add to
	 * @param concept concept in the extraction
	 * @param tname dummy table name
	 * @param colname dummy column name
	 * @param numeric true if the concept for this extraction is numeric
	 * @return created extraction
	 */
	private Extraction createExtraction(ExtractionGroup group, XBRLConcept concept, String tname, String colname, boolean numeric) {
		// The extraction is saved in its own transaction, then appended to the group's list and
		// the group is saved in a second one. A null group leaves the extraction saved but
		// attached to nothing.
		Extraction retVal = new Extraction();
		
		// A null concept comes from the Add column menu. The detail panel then shows the "** Set
		// concept **" placeholder until the search dialog supplies one.
		if (concept != null) {
			retVal.setConceptID(concept);
		}
		retVal.setTname(tname);
		retVal.setColname(colname);
		// Data-type encoding: bit 3 (value 8) marks numeric and 0 marks text. updateExtraction
		// decodes these values back to combo index 1 or 0, and focusLostOnDataType writes the same
		// values.
		retVal.setDataType(numeric?(1<<3):0);
		
		wrapInSession(new SqlMethod() {
			@Override
			public Object sql(Session ses, Object obj) {
				ses.saveOrUpdate(obj);
				return null;
			}
		}, retVal);
		
		if (group != null) {
			group.getExtractions().add(retVal);
			wrapInSession(new SqlMethod() {
				@Override
				public Object sql(Session ses, Object obj) {
					ses.saveOrUpdate(obj);
					return null;
				}
			}, group);
		}
		return retVal;
	}
	
	/**
	 * @param group to add
	 * @return path to new item
	 */
	private TreePath addExtractionGroupToTree(ExtractionGroup group) {
		// insertNodeInto is used instead of adding directly to the node so the JTree is told about
		// the new child. The returned root-to-group path is what callers select.
		ExtractionsModel model = (ExtractionsModel) getTreeExtractionGroups().getModel();
		MutableTreeNode root = (MutableTreeNode) model.getRoot();
		ExtractionGroupTreeItem ni = new ExtractionGroupTreeItem(group);
		model.insertNodeInto(ni, root, root.getChildCount());
		return new TreePath(new Object[]{root, ni});
	}
	
	/**
	 * @param group parent
	 * @param extraction to add
	 * @return new treepath
	 */
	private TreePath addExtractionToTree(ExtractionGroupTreeItem group, Extraction extraction) {
		// The returned path is always three levels deep: root, group, extraction. Other code reads
		// the extraction at index 2 and the group at index 1 of a selection path.
		ExtractionsModel model = (ExtractionsModel) getTreeExtractionGroups().getModel();
		MutableTreeNode root = (MutableTreeNode) model.getRoot();
		ExtractionTreeItem ni = new ExtractionTreeItem(extraction);
		model.insertNodeInto(ni, group, group.getChildCount());
		return new TreePath(new Object[]{root, group, ni});
	}

	/**
	 * @param gName name for group
	 * @return new group object
	 */
	private ExtractionGroup createExtractionGroup(String gName) {
		// The list is set before saving so that ExtractionGroupTreeItem and createExtraction can
		// iterate and append to it straight away.
		ExtractionGroup retVal = new ExtractionGroup();
		
		retVal.setGroupName(gName);
		retVal.setExtractions(new ArrayList<Extraction>());
		
		wrapInSession(new SqlMethod() {
			@Override
			public Object sql(Session ses, Object obj) {
				ses.saveOrUpdate(obj);
				return null;
			}
		}, retVal);
		return retVal;
	}
	
	/**
	 * @param qn qname to convert to concept
	 * @return the concept found using the qname, or null if it is not found
	 */
	private XBRLConcept getConceptFromQName(XBRLConceptQName qn) {
		// HQL lookup by local name and by the namespace URI of the concept's parent. The name is
		// matched with like, so % or _ in it act as SQL wildcards. Max results of 1 makes
		// uniqueResult return the first match, or null when none is stored.
		return (XBRLConcept) wrapInSession(new SqlMethod() {
			@Override
			public Object sql(Session ses, Object obj) {
				@SuppressWarnings("unchecked")
				Query qry = ses.createQuery("from XBRLConcept where conceptname like :n and parent.namespace.namespace = :s");//$NON-NLS-1$
				XBRLConceptQName qn = (XBRLConceptQName) obj;
				qry.setParameter("n", qn.getQname().getLocalPart());//$NON-NLS-1$
				qry.setParameter("s", qn.getQname().getNamespaceURI());//$NON-NLS-1$
				qry.setMaxResults(1);
				return qry.uniqueResult();
			}
		}, qn);
	}
	
	/**
	 * @return dialog for asking the group name
	 */
	private DlgAskGroupName getDlgAskGroupName() {
		// A single dialog instance is shared by the Add group and Rename group actions.
		if (dlgAskGroupName == null) {
			dlgAskGroupName = new DlgAskGroupName(getFrameForDialogs());
		}
		return dlgAskGroupName;
	}

	/**
	 * @return SQL query to be used to obtain instances from the database
	 */
	private String getQueryInstances() {
		// When the property is unset, the default HQL lists the URI of every stored instance.
		// InstancesTableModel runs whatever this returns.
		return getProperties().getProperty(EXTRACTOR_INSTANCES_QUERY, "select URI from XBRLInstance");//$NON-NLS-1$
	}

	/**
	 * @return the application image
	 */
	private static Image getApplicationImageStatic() {
		// The image is cached in a static field. If creation throws, the field stays null and the
		// next call tries again.
		if (applicationImage == null) {
			URL imgURL = Thread.currentThread().getContextClassLoader().getResource(applicationImageSVGResource);
			try {
				applicationImage = Toolkit.getDefaultToolkit().createImage(imgURL);
			} catch (Exception e) {
				XMLTools.noopExceptionIgnored(e);
			}
		}
		return applicationImage;
	}
	
	/**
	 * @return the application image
	 */
	@Override
	public Image getApplicationImage() {
		return getApplicationImageStatic();
	}

	/**
	 * Method getFrameForDialogs
	 * 
	 * @return parent main frame
	 */
	@Override
	public JFrame getFrameForDialogs() {return this;}

    /**
     * This method initializes this
     * 
     */
    private void initialize() {
		// Location comes from the saved position passed through MainWindowTools.checkVisible. It
		// is applied again after the content pane is set.
		setLocation(MainWindowTools.checkVisible(mainWndPosition));
        // Closing is routed to ExitAction through the window listener below, so pending edits are
        // flushed, a rebuild can be offered and geometry is saved before dispose.
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.setJMenuBar(getJJMenuBar());
        this.setSize(746, 453);
        // This overrides the fixed size on the line above with the saved or default geometry.
        this.setSize(mainWndSize);
        
		ArrayList<Image> iconlist = new ArrayList<Image>();
		// The window icon list is loaded at five sizes, 16 to 64 pixels.
		for (int sz : new int[]{16, 24, 32, 48, 64}) {
			URL imgURL = getClass().getClassLoader().getResource("wi0009-" + sz + ".png");//$NON-NLS-1$//$NON-NLS-2$
			iconlist.add(Toolkit.getDefaultToolkit().getImage(imgURL));
		}
		this.setIconImages(iconlist);
        this.setContentPane(getJContentPane());

		this.setLocation(MainWindowTools.checkVisible(mainWndPosition));
        this.setTitle(Messages.getString("DatabaseExtractor.WindowTitle.text"));//$NON-NLS-1$
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// A null event is passed; ExitAction.actionPerformed never reads its argument.
				getExitMenuItem().getAction().actionPerformed(null);
			}
		});
		getJContentPane().add(getMainSplitPane(), BorderLayout.CENTER);

        addWindowListener(new WindowAdapter() {
        	public void windowOpened(WindowEvent e) {
        		afterGUIinitialize();
        	}
        });
        
        // "databaseAvailable" is fired by the DB settings menu and by createDataAccess. Here it
        // reloads the tree on the event thread.
        addPropertyChangeListener("databaseAvailable", new PropertyChangeListener() {//$NON-NLS-1$
        	@Override
        	public void propertyChange(PropertyChangeEvent event) {
        		updateGUIForNewDataAccess();
        	}
        });
        
        // Shows the wait cursor while a background task runs and restores the default when it
        // ends.
        addPropertyChangeListener(LONGTASKRUNNING, new PropertyChangeListener() {
        	@Override
        	public void propertyChange(PropertyChangeEvent event) {
        		setCursor(bLongTaskRunning?Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR):Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        	}
        });
    }

	/**
	 * called after GUI initialization is done
	 */
	private void afterGUIinitialize() {
		// Do nothing yet
	}

	/**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if(jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
        }
        return jContentPane;
    }

    /**
     * This method initializes jJMenuBar	
     * 	
     * @return javax.swing.JMenuBar	
     */
    private JMenuBar getJJMenuBar() {
        if (jJMenuBar == null) {
            jJMenuBar = new JMenuBar();
            jJMenuBar.add(getFileMenu());
            jJMenuBar.add(getJOptionsMenu());
            jJMenuBar.add(getHelpMenu());
        }
        return jJMenuBar;
    }

    /**
     * This method initializes jMenu	
     * 	
     * @return javax.swing.JMenu	
     */
    private JMenu getFileMenu() {
        if (fileMenu == null) {
            fileMenu = new JMenu();
            fileMenu.setText(Messages.getString("DatabaseExtractor.FileMenu.text"));//$NON-NLS-1$
            fileMenu.add(getDbsettingsMenuItem());
            fileMenu.add(getMntmRebuildModel());
            fileMenu.add(getMntmTruncateAllTables());
            fileMenu.add(getSeparator_1());
            fileMenu.add(getExitMenuItem());
        }
        return fileMenu;
    }

    /**
     * This method initializes jMenu	
     * 	
     * @return javax.swing.JMenu	
     */
    private JMenu getHelpMenu() {
        if (helpMenu == null) {
            helpMenu = new JMenu();
            helpMenu.setText(Messages.getString("DatabaseExtractor.HelpMenu.text"));//$NON-NLS-1$
            helpMenu.add(getAboutMenuItem());
        }
        return helpMenu;
    }

    /**
     * This method initializes jMenuItem	
     * 	
     * @return javax.swing.JMenuItem	
     */
    private JMenuItem getAboutMenuItem() {
        if (aboutMenuItem == null) {
            aboutMenuItem = new JMenuItem();
            aboutMenuItem.setText(Messages.getString("DatabaseExtractor.AboutMenuItem.text"));//$NON-NLS-1$
            aboutMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					JDialog aboutDialog = getAboutDialog();
					aboutDialog.pack();					
					Point loc = getFrameForDialogs().getLocation();
					loc.translate(20, 20);
					aboutDialog.setLocation(loc);
					aboutDialog.setVisible(true);
				}
			});
        }
        return aboutMenuItem;
    }

	/**
	 * This method initializes aboutDialog	
	 * 	
	 * @return javax.swing.JDialog	
	 */
	private JDialog getAboutDialog() {
		if (aboutDialog == null) {
			aboutDialog = new AboutDialog(getFrameForDialogs(), "Database extractions Simple GUI", "20.26.1.1488");//$NON-NLS-1$ //$NON-NLS-2$
		}
		return aboutDialog;
	}

	/**
     * This method initializes jMenu	
     * 	
     * @return javax.swing.JMenu	
     */
    private JMenu getJOptionsMenu() {
        if (jOptionsMenu == null) {
            jOptionsMenu = new JMenu();
            jOptionsMenu.setText(Messages.getString("DatabaseExtractor.OptionsMenu.text"));//$NON-NLS-1$
            jOptionsMenu.add(getMntmQueryInstances());
            jOptionsMenu.add(getMntmQueryIdentifier());
            jOptionsMenu.add(getMntmFilterInstance());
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
    private JMenuItem getDbsettingsMenuItem() {
        if (dbsettingsMenuItem == null) {
            dbsettingsMenuItem = new JMenuItem();
            dbsettingsMenuItem.setText(Messages.getString("DatabaseExtractor.DbsettingsMenuItem.text"));//$NON-NLS-1$
            dbsettingsMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Availability is sampled before anything changes, so the event fired below
					// carries the old and new state. Component.firePropertyChange with booleans
					// does nothing when they match, so listeners hear only real transitions.
					boolean isOK = isDbOk();
					
					// First try uses the current properties. If that throws, the properties are
					// cleared and createDefaultProperties writes and saves only window geometry,
					// so the two settings the constructor added are gone for the retry.
					if (dataAccess == null) {
						try {
							// create data access with current properties
							dataAccess = new DataAccess(getProperties());
						} catch (Exception e1) {
							// create new data access with default properties
							getProperties().clear();
							createDefaultProperties();
							try {
								dataAccess = new DataAccess(getProperties());
							} catch (Exception e2) {
								ExceptionDialog.showMessage(e2);
							}
						}
					}
					
					// if we need to change database settings
					if (dataAccess != null && dataAccess.showDbSettings(getInstance(), getFrameForDialogs(), null)) {
						// if settings ok, try to create a new data access
						if (!isDbOk()) {
							// A working engine is kept; a new one is built from the edited
							// properties only when the current one is not usable.
							dataAccess = new DataAccess(getProperties());
						}
						// notify listeners that db is available
						firePropertyChange("databaseAvailable", isOK, isDbOk());//$NON-NLS-1$
					}
				}
			});
        	// The settings item is disabled while a long task runs, so the connection cannot be
        	// swapped under a running process.
        	addPropertyChangeListener(LONGTASKRUNNING, new PropertyChangeListener() {
        		@Override
        		public void propertyChange(PropertyChangeEvent event) {
					dbsettingsMenuItem.setEnabled(!bLongTaskRunning);
        		}
        	});
        }
        return dbsettingsMenuItem;
    }

    /**
     * This method initializes jMenuItem	
     * 	
     * @return javax.swing.JMenuItem	
     */
    private JMenuItem getExitMenuItem() {
        if (exitMenuItem == null) {
        	abstractAction = new ExitAction();
            exitMenuItem = new JMenuItem(abstractAction);
        }
        return exitMenuItem;
    }

	/**
	 * Constructor for Database Extractor
	 */
	private DatabaseExtractor() {
		// Order matters here. loadProperties also loads the user data-model classes through
		// getUserDataModelApp, and the DataAccess constructor passes those classes to its engine,
		// so the properties must be loaded before the engine is built.
		AppContext.setApplication(this);
		loadProperties();
		
		// views are always created
		getProperties().setProperty("http://www.reportingstandard.com/ExtractionEngine/2013/create-views", Boolean.TRUE.toString());//$NON-NLS-1$
		// Create the database tables if needed
		getProperties().setProperty("hibernate.hbm2ddl.auto", "update");//$NON-NLS-1$ //$NON-NLS-2$
		
		// create data access with current properties
		try {
			// A failure is shown but construction goes on with dataAccess null. isDbOk is then
			// false and the database-bound widgets start disabled.
			dataAccess = new DataAccess(getProperties());
		} catch (Exception e) {
			ExceptionDialog.showMessage(e);
		}
		// The proxy and the default Authenticator are set before initialize, so network access
		// made while the GUI is built already uses them.
		getProxyGUIImplementor().configureJavaProxy();
		Authenticator.setDefault(getAuthenticator());
		initialize();
	}

	@Override
	public Authenticator getAuthenticator() {
		return getProxyGUIImplementor().getAuthenticator();
	}

	@Override
	public ProxyConfigurationManager getProxyConfigurationManager() {
		return getProxyGUIImplementor().getProxyConfigurationManager();
	}
	
	@Override
	public DlgProxySettings getDlgProxySettings() {
		return getProxyGUIImplementor().getDlgProxySettings();
	}

	private ProxyGUIImplementor getProxyGUIImplementor() {
		if (pxGUI == null) {
			pxGUI = new ProxyGUIImplementor(getFrameForDialogs());
		}
		return pxGUI;
	}

	/**
	 * Save database extractor properties to file
	 */
	public void saveProperties() {
		// The properties directory is created before the stream is opened. The stream is closed in
		// finally even when store fails, and both failure kinds show the same error dialog.
		try {
			String propertyFileName = RSStaticAndUser.getUserPropertiesFileName(propertiesFileName);
			RSStaticAndUser.createRSPropertiesDir();
			FileOutputStream outputStream = new FileOutputStream(propertyFileName);
			try {
				getProperties().store(outputStream, ""); //$NON-NLS-1$
			} finally {
				outputStream.close();
			}
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(getInstance().getFrameForDialogs(),
										  e.getLocalizedMessage() + "\nSaving the properties file.",
										  "Error saving properties file",
				                          JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(getInstance().getFrameForDialogs(),
										  e.getLocalizedMessage() + "\nSaving the properties file.",
										  "Error saving properties file",
				                          JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	/**
	 * The global application instance
	 * 
	 * @return global application instance
	 */
	private DatabaseExtractor getInstance() {return this;}

	/**
	 * @return the properties of Database extractor
	 */
	@Override
	public Properties getProperties() {
		return appProps;
	}

	/**
	 * @return an instance of the user data model application object
	 */
	private UserDataModelApp getUserDataModelApp() {
		// Created on first use. When it reports "NewDataAvailable" and an engine exists, the model
		// is flagged and rebuilt in the background so the engine picks up the new user classes.
		if (userDataModelApp == null) {
			userDataModelApp = new UserDataModelApp(this);
			userDataModelApp.addPropertyChangeListener("NewDataAvailable", new PropertyChangeListener() {//$NON-NLS-1$
				
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (dataAccess != null) {
						mustRebuildModel = true;
						rebuildModelInThreadAndGui(null, null);
					}
				}
			});
		}
		return userDataModelApp;
	}
	
	/**
	 * load application properties
	 */
	private void loadProperties() {
		// Lookup order: the per-user file; otherwise a copy in the working directory, which is
		// moved into the user directory; otherwise an older folder under the user's home, whose
		// property files are all migrated. If the file still cannot be opened, defaults are
		// written and nothing is loaded.
		FileInputStream inputStream = null;
		String propertyFileName = RSStaticAndUser.getUserPropertiesFileName(propertiesFileName);
		try {
			inputStream = new FileInputStream(propertyFileName);
			File oldFile = new File(DatabaseExtractor.propertiesFileName);
			// When the per-user file opens, any leftover copy in the working directory is deleted
			// so it cannot be migrated again later.
			if (oldFile.exists()) {
				oldFile.delete();
			}
		} catch (FileNotFoundException e) {
			File oldFile = new File(DatabaseExtractor.propertiesFileName);
			File newfile = new File(propertyFileName);
			if (oldFile.exists()) {
				RSStaticAndUser.createRSPropertiesDir();
				oldFile.renameTo(newfile);
			} else {
				File oldfloc = new File(System.getProperty("user.home")+File.separator+"ReportingStandardXBRLTools"+File.separator+DatabaseExtractor.propertiesFileName);
				if (oldfloc.exists()) {
					RSStaticAndUser.updateAllProperityFilesToNewLocation(oldfloc.getParentFile(), newfile.getParentFile());
				}
			}
			try {
				inputStream = new FileInputStream(newfile);
			} catch (FileNotFoundException e1) {
				// No file anywhere: the geometry defaults are written to disk and loading stops,
				// so inputStream is never left null on the path to finally.
				createDefaultProperties();
				return;
			}
		}
		try {
			// After loading, saved geometry and the external jar/class list are copied out of the
			// properties. A read error replaces the whole file with defaults.
			getProperties().load(inputStream);
			propertiesToPositionAndSize();
			getUserDataModelApp().propertiesToExternalJarAndClasses();
		} catch (IOException e1) {
			JOptionPane.showMessageDialog(getInstance().getFrameForDialogs(),
					  e1.getLocalizedMessage() + "\nA new properties file has been created.",
					  "Error reading properties file",
                      JOptionPane.ERROR_MESSAGE);
			e1.printStackTrace();
			createDefaultProperties();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e2) {
				JOptionPane.showMessageDialog(getInstance().getFrameForDialogs(),
											  e2.getLocalizedMessage() + "\nWhile closing the properties file.\n" + propertyFileName,
											  "Error reading properties file",
					                          JOptionPane.ERROR_MESSAGE);
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Get the position and size of the main application window from the properties and store them in class fields
	 */
	private void propertiesToPositionAndSize() {
		// Position and size are applied only when both values of each pair are present. The
		// strings are parsed as doubles, matching what positionAndSizeToProperties writes, for
		// example "120.0".
		String px = getProperties().getProperty("MainWndX");//$NON-NLS-1$
		String py = getProperties().getProperty("MainWndY");//$NON-NLS-1$
		
		if (px != null && py != null) {
			mainWndPosition.setLocation(Double.valueOf(px).doubleValue(), Double.valueOf(py).doubleValue());
		}
		
		String pw = getProperties().getProperty("MainWndW");//$NON-NLS-1$
		String ph = getProperties().getProperty("MainWndH");//$NON-NLS-1$
		
		if (pw != null && ph != null) {
			mainWndSize.setSize(Double.valueOf(pw).doubleValue(), Double.valueOf(ph).doubleValue());
		}
	}
	
	/**
	 * Store main window position and size in properties
	 */
	private void positionAndSizeToProperties() {
		// Negative coordinates are stored as 0.0, so a window saved at x = -8 reopens at x = 0.
		// Width and height are stored unchanged.
		getProperties().setProperty("MainWndX", String.valueOf((mainWndPosition.getX() > 0) ? mainWndPosition.getX() : 0.0));//$NON-NLS-1$
		getProperties().setProperty("MainWndY", String.valueOf((mainWndPosition.getY() > 0) ? mainWndPosition.getY() : 0.0));//$NON-NLS-1$
		getProperties().setProperty("MainWndW", String.valueOf(mainWndSize.getWidth()));//$NON-NLS-1$
		getProperties().setProperty("MainWndH", String.valueOf(mainWndSize.getHeight()));//$NON-NLS-1$
	}

	/**
	 * Generate default properties for the database extractor
	 */
	private void createDefaultProperties() {
		// The only defaults written are the window geometry fields, followed by an immediate save
		// to disk.
		positionAndSizeToProperties();
		saveProperties();
	}

	/**
	 * Create a new database management GUI class
	 */
	@Override
	public DatabaseManagerGUI getGuiClass() {
		// A fresh manager GUI is built on each call around the engine's dbmb, so dataAccess must
		// be non-null here.
		return new DatabaseManager(null, dataAccess.getDbmb());
	}

	/**
	 * This method initializes mainSplitPane	
	 * 	
	 * @return javax.swing.JSplitPane	
	 */
	private JSplitPane getMainSplitPane() {
		if (mainSplitPane == null) {
			// Vertical split: the extraction tree and its detail panel sit on top, the instances
			// list and process buttons below. A resize weight of 0.5 shares extra space evenly.
			mainSplitPane = new JSplitPane();
			mainSplitPane.setOneTouchExpandable(true);
			mainSplitPane.setResizeWeight(0.5);
			mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			mainSplitPane.setLeftComponent(getTopSplitPane());
			mainSplitPane.setRightComponent(getBottomSplitPane());
		}
		return mainSplitPane;
	}

	/**
	 * This method initializes topSplitPane	
	 * 	
	 * @return javax.swing.JSplitPane	
	 */
	private JSplitPane getTopSplitPane() {
		if (topSplitPane == null) {
			topSplitPane = new JSplitPane();
			topSplitPane.setOneTouchExpandable(true);
			topSplitPane.setResizeWeight(0.5);
			topSplitPane.setLeftComponent(getExtractionsScrollPane());
			topSplitPane.setRightComponent(getExtractionDetailsPanel());
		}
		return topSplitPane;
	}

	/**
	 * This method initializes extractionsScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getExtractionsScrollPane() {
		if (extractionsScrollPane == null) {
			extractionsScrollPane = new JScrollPane();
			extractionsScrollPane.setMinimumSize(new Dimension(300, 25));
			extractionsScrollPane.setViewportView(getTreeExtractionGroups());
		}
		return extractionsScrollPane;
	}

	/**
	 * This method initializes treeExtractions	
	 * 	
	 * @return javax.swing.JTree	
	 */
	private JTree getTreeExtractionGroups() {
		if (treeExtractions == null) {
			treeExtractions = new JTree();
			// Pending edits in the table, column and data-type fields are flushed first with
			// onOldItem true, because their focus-lost events may arrive after the selection has
			// moved. The old extraction is then validated. If validation fails, the old path is
			// reselected; restoringSelection makes that nested event skip validation and just
			// refresh the detail fields, leaving newPath holding the restored path.
			treeExtractions.addTreeSelectionListener(new TreeSelectionListener() {
				@Override
				public void valueChanged(TreeSelectionEvent e) {
					newPath = e.getNewLeadSelectionPath();
					oldPath = e.getOldLeadSelectionPath();
					if (executeColumnFocusLost) {
						focusLostOnColumn(true);
					}
					if (executeTableFocusLost) {
						focusLostOnTable(true);
					}
					if (executeCmbDataTypeFocusLost) {
						focusLostOnDataType(true);
					}
					if (restoringSelection || preUpdate(oldPath)) {
						updateExtraction(newPath);
					} else {
						restoringSelection = true;
						try {
							treeExtractions.setSelectionPath(oldPath);
						} finally {
							restoringSelection = false;
						}
					}
				}
			});
			// Lets concept trees dragged from elsewhere be dropped onto the tree; see
			// XBRLConceptTreeTransferHandleLocal.
			treeExtractions.setTransferHandler(new XBRLConceptTreeTransferHandleLocal());
			treeExtractions.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			// The model reads all groups from the database when constructed. If the database is
			// not ready yet, the tree stays empty until update() is called.
			treeExtractions.setModel(new ExtractionsModel());
			// The root is hidden, so the visible top level is the groups and their children are
			// the extractions.
			treeExtractions.setRootVisible(false);
			treeExtractions.setCellRenderer(new TreeExtractionsCellRenderer());
			addPopup(treeExtractions, getPopupExtractionsList());
		}
		return treeExtractions;
	}

	/**
	 * validates and stores current extraction values
	 * 
	 * @param oldPath current extraction path
	 * @return true if there are no validation errors or if a new extraction is selected, even if it is empty
	 */
	private boolean preUpdate(TreePath oldPath) {
		// A path has up to three levels: root, group and extraction. Any path reaching a group
		// clears isNewGroup. A new extraction that fails validation is deleted from the model and
		// the database, and true is still returned so the selection can move on. An edited
		// existing extraction that fails returns false, which makes the tree listener restore the
		// selection.
		Object[] levels = null;
		if (oldPath != null) {
			levels = oldPath.getPath();
			int nlevels = levels.length;
			if (nlevels > 1 && isNewGroup) {
				isNewGroup = false;
			}
			if (nlevels > 2) {
				ExtractionTreeItem oldItem = (ExtractionTreeItem) levels[2];
				Extraction ex = (Extraction) oldItem.getUserObject();
				// A node with no extraction object has nothing to validate.
				if (ex == null) {
					// nothing to do
					return true;
				}
				// if this is a new extraction
				if (isNew) {
					if (!validateExtraction(ex)) {
						// if invalid, remove old extraction
						((ExtractionsModel) getTreeExtractionGroups().getModel()).delete(oldItem);
					}
					mustRebuildModel = true;
					isNew = false;
				} else if (mustUpdate) {
					// update old extraction
					if (validateExtraction(ex)) {
						mustUpdate = false;
					} else {
						// the validate method reports the error; the selection stays on the invalid extraction
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * 
	 * @param ex extraction to validate
	 * @return true if no validation errors
	 */
	private boolean validateExtraction(Extraction ex) {
		// Checks concept, then table, then column, and shows one dialog for the first failure
		// only. Names starting with "**" are placeholders: a fresh extraction from Add column
		// carries "** Set table name **" and fails here until it is renamed.
		if (ex == null) {
			return false;
		}
		
		if (ex.getConceptID() == null) {
			JOptionPane.showMessageDialog(getFrameForDialogs(), "Concept is not set or is invalid!", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		String tableName = ex.getTname();
		
		if (tableName == null || tableName.startsWith("**")) {//$NON-NLS-1$
			JOptionPane.showMessageDialog(getFrameForDialogs(), "Table is not set or is invalid!", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		String columnName = ex.getColname();

		if (columnName == null || columnName.startsWith("**")) {//$NON-NLS-1$
			JOptionPane.showMessageDialog(getFrameForDialogs(), "Column is not set or is invalid!", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Fills the detail fields from the extraction at the end of the path, or clears them when the
	 * path ends elsewhere. Decoding the data type: a null value counts as 1; bit 10 set gives
	 * index 2, otherwise bit 3 gives 1 or 0. For example, 8 gives index 1 (Numeric), 1024 gives
	 * index 2 (Fact ID), and null gives index 0 (Text).
	 */
	private void updateExtraction(TreePath newPath2) {
		ExtractionTreeItem newItem = null;
		if (newPath2 != null) {
			Object leaf = newPath2.getLastPathComponent();
			if (leaf instanceof ExtractionTreeItem) {
				newItem = (ExtractionTreeItem) leaf;
			}
		}
		
		if (newItem == null) {
			getTxtConcept().setText(null);
			getTxtTable().setText(null);
			getTxtColumn().setText(null);
			// With no extraction selected, the combo shows index 1. Setting the index fires the
			// combo's action listener, which disables it because the selection does not end at an
			// extraction.
			getCmbDataType().setSelectedIndex(1);
			((ExtractionDimensionsTableModel) getDimensionsTable().getModel()).updateExtraction();
		} else {
			XBRLConcept con = newItem.ex().getConceptID();
			// The concept is shown as "prefix:name". The search button later strips everything up
			// to the first colon to prefill the search dialog.
			getTxtConcept().setText(con == null ? "** Set concept **" : obtainPrefix(con) + ":" + con.getConceptName());//$NON-NLS-1$
			getTxtTable().setText(newItem.ex().getTname());
			getTxtColumn().setText(newItem.ex().getColname());
			Integer x = newItem.ex().getDataType();
			int t = x == null?1:x;
			int i = (t & (1<<10))>>10;
			int n = i == 1?2:((t>>3)&1);
			getCmbDataType().setSelectedIndex(n);
			((ExtractionDimensionsTableModel) getDimensionsTable().getModel()).updateExtraction();
		}
	}

	/**
	 * This method initializes panel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getExtractionDetailsPanel() {
		if (extractionDetailsPanel == null) {
			extractionDetailsPanel = new JPanel();
			GridBagLayout gbl_panel = new GridBagLayout();
			// Three columns with only the middle one stretching, and five rows with only the last
			// one (the dimensions table) taking extra height.
			gbl_panel.columnWeights = new double[]{0.0, 1.0, 0.0};
			gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0};
			extractionDetailsPanel.setLayout(gbl_panel);
			GridBagConstraints gbc_lblConcept = new GridBagConstraints();
			gbc_lblConcept.anchor = GridBagConstraints.EAST;
			gbc_lblConcept.insets = new Insets(5, 5, 5, 5);
			gbc_lblConcept.gridx = 0;
			gbc_lblConcept.gridy = 0;
			extractionDetailsPanel.add(getLblConcept(), gbc_lblConcept);
			GridBagConstraints gbc_txtConcept = new GridBagConstraints();
			gbc_txtConcept.insets = new Insets(5, 0, 5, 5);
			gbc_txtConcept.fill = GridBagConstraints.HORIZONTAL;
			gbc_txtConcept.gridx = 1;
			gbc_txtConcept.gridy = 0;
			extractionDetailsPanel.add(getTxtConcept(), gbc_txtConcept);
			GridBagConstraints gbc_btnSearch = new GridBagConstraints();
			gbc_btnSearch.insets = new Insets(5, 0, 5, 5);
			gbc_btnSearch.gridx = 2;
			gbc_btnSearch.gridy = 0;
			extractionDetailsPanel.add(getBtnSearch(), gbc_btnSearch);
			GridBagConstraints gbc_lblTableName = new GridBagConstraints();
			gbc_lblTableName.anchor = GridBagConstraints.EAST;
			gbc_lblTableName.insets = new Insets(0, 5, 5, 5);
			gbc_lblTableName.gridx = 0;
			gbc_lblTableName.gridy = 1;
			extractionDetailsPanel.add(getLblTableName(), gbc_lblTableName);
			GridBagConstraints gbc_txtTable = new GridBagConstraints();
			gbc_txtTable.gridwidth = 2;
			gbc_txtTable.insets = new Insets(0, 0, 5, 5);
			gbc_txtTable.fill = GridBagConstraints.HORIZONTAL;
			gbc_txtTable.gridx = 1;
			gbc_txtTable.gridy = 1;
			extractionDetailsPanel.add(getTxtTable(), gbc_txtTable);
			GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
			gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
			gbc_lblNewLabel.insets = new Insets(0, 5, 5, 5);
			gbc_lblNewLabel.gridx = 0;
			gbc_lblNewLabel.gridy = 2;
			extractionDetailsPanel.add(getLblNewLabel(), gbc_lblNewLabel);
			GridBagConstraints gbc_txtColumn = new GridBagConstraints();
			gbc_txtColumn.gridwidth = 2;
			gbc_txtColumn.insets = new Insets(0, 0, 5, 5);
			gbc_txtColumn.fill = GridBagConstraints.HORIZONTAL;
			gbc_txtColumn.gridx = 1;
			gbc_txtColumn.gridy = 2;
			extractionDetailsPanel.add(getTxtColumn(), gbc_txtColumn);
			GridBagConstraints gbc_lblDataType = new GridBagConstraints();
			gbc_lblDataType.anchor = GridBagConstraints.EAST;
			gbc_lblDataType.insets = new Insets(0, 0, 5, 5);
			gbc_lblDataType.gridx = 0;
			gbc_lblDataType.gridy = 3;
			extractionDetailsPanel.add(getLblDataType(), gbc_lblDataType);
			GridBagConstraints gbc_cmbDataType = new GridBagConstraints();
			gbc_cmbDataType.gridwidth = 2;
			gbc_cmbDataType.insets = new Insets(0, 0, 5, 5);
			gbc_cmbDataType.fill = GridBagConstraints.HORIZONTAL;
			gbc_cmbDataType.gridx = 1;
			gbc_cmbDataType.gridy = 3;
			extractionDetailsPanel.add(getCmbDataType(), gbc_cmbDataType);
			GridBagConstraints gbc_lblDimensions = new GridBagConstraints();
			gbc_lblDimensions.anchor = GridBagConstraints.NORTHEAST;
			gbc_lblDimensions.insets = new Insets(0, 5, 0, 5);
			gbc_lblDimensions.gridx = 0;
			gbc_lblDimensions.gridy = 4;
			extractionDetailsPanel.add(getLblDimensions(), gbc_lblDimensions);
			GridBagConstraints gbc_dimensionsPanel = new GridBagConstraints();
			gbc_dimensionsPanel.insets = new Insets(0, 0, 5, 5);
			gbc_dimensionsPanel.gridwidth = 2;
			gbc_dimensionsPanel.fill = GridBagConstraints.BOTH;
			gbc_dimensionsPanel.gridx = 1;
			gbc_dimensionsPanel.gridy = 4;
			extractionDetailsPanel.add(getDimensionsPanel(), gbc_dimensionsPanel);
		}
		return extractionDetailsPanel;
	}

	/**
	 * This method initializes lblConcept	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getLblConcept() {
		if (lblConcept == null) {
			lblConcept = new JLabel(Messages.getString("DatabaseExtractor.LblConcept.text"));//$NON-NLS-1$
		}
		return lblConcept;
	}

	/**
	 * This method initializes btnSearch	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnSearch() {
		if (btnSearch == null) {
			btnSearch = new JButton("...");//$NON-NLS-1$
			// Starts disabled. chkActiveButton enables it once the concept field has text or an
			// extraction is new or being edited.
			btnSearch.setEnabled(false);
			btnSearch.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Works only when an extraction (third level) is selected. After OK, a
					// detached extraction is merged so the change goes to the session's managed
					// instance. A different concept is saved and shown. Both flags are set so the
					// selection stays until validation passes and the engine is rebuilt before
					// processing.
					TreePath path = getTreeExtractionGroups().getSelectionPath();
					if (path != null) {
						Object[] levels = path.getPath();
						if (levels.length > 2) {
							ExtractionTreeItem oldItem = (ExtractionTreeItem) levels[2];
							DlgSearchConcept dlg = getDlgSearchConcept();
							String key = getTxtConcept().getText();
							dlg.setText(key.substring(key.indexOf(':')+1));
							dlg.setVisible(true);
							if (dlg.getStatus() == DlgSearchConcept.OK) {
								XBRLConcept conceptID = dlg.getConcept();
								Extraction ex = oldItem.ex();
								Session ses = dataAccess.getSession();
								if (!ses.contains(ex)) {
									ex = (Extraction) ses.merge(ex);
								}
								if (conceptID != null && !conceptID.equals(ex.getConceptID())) {
									ex.setConceptID(conceptID);
									wrapInSession(new SqlMethod() {
										@Override
										public Object sql(Session ses, Object obj) {
											ses.saveOrUpdate(obj);
											return null;
										}
									}, ex);
									getTxtConcept().setText(obtainPrefix(conceptID) + ":" + conceptID.getConceptName());
									mustUpdate = true;
									mustRebuildModel = true;
								} else if (ex.getConceptID() != null && conceptID == null) {
									// The dialog returned no concept for an extraction that had
									// one. Only the field text changes here, and the flags force
									// validation and a rebuild.
									getTxtConcept().setText("** Set concept **");//$NON-NLS-1$
									mustUpdate = true;
									mustRebuildModel = true;
								}
							}
						}
					}
				}
			});
		}
		return btnSearch;
	}
	
	/**
	 * A detached concept is merged first. The method then returns the first non-empty prefix
	 * stored for the concept's namespace URI in any Namespace row, and falls back to "tx" when
	 * none has one.
	 */
	private String obtainPrefix(XBRLConcept concept) {
		Session ses = dataAccess.getSession();
		
		if (!ses.contains(concept)) {
			concept = (XBRLConcept) ses.merge(concept);
		}
		
		String namespaceString = concept.getParent().getNamespace().getNamespace();
		
		for (Namespace nss : (List<Namespace>) ses.createQuery("from Namespace where namespace = :n").setParameter("n", namespaceString).list()) {//$NON-NLS-1$ //$NON-NLS-2$
			if (nss.getNamespace().equals(namespaceString)) {
				if (nss.getPrefix() != null && !nss.getPrefix().isEmpty()) {
					return nss.getPrefix();
				}
			}
		}
		return "tx";//$NON-NLS-1$
	}
	
	/**
	 * Renders a dimension or member QName for the dimensions table. The QName's own namespace
	 * prefix is preferred; otherwise other Namespace rows with the same URI are searched. For
	 * example, prefix "dim" and name "Axis" give "dim:Axis", and with no prefix anywhere the
	 * result is just "Axis".
	 */
	private String qnameToString(QName qn) {
		Session ses = dataAccess.getSession();
		if (!ses.contains(qn)) {
			qn = (QName) ses.merge(qn);
		}
		
		String namespaceString = qn.getNamespace().getNamespace();
		String prefixToUse = qn.getNamespace().getPrefix();
		
		if (prefixToUse == null || prefixToUse.isEmpty()) {
			Query qry = ses.createQuery("from Namespace where namespace = :n");//$NON-NLS-1$
			qry.setParameter("n", namespaceString);//$NON-NLS-1$
			for (Namespace nss : (List<Namespace>) qry.list()) {
				prefixToUse = nss.getPrefix();
				if (prefixToUse != null && !prefixToUse.isEmpty()) {
					break;
				}
			}
		}
		
		StringBuilder sb = new StringBuilder();
		if (prefixToUse != null && !prefixToUse.isEmpty()) {
			sb.append(prefixToUse);
			sb.append(':');
		}
		sb.append(qn.getName());
		return sb.toString();
	}

	/**
	 * This method initializes dlgSearchConcept	
	 * 	
	 * @return the concept search dialog	
	 */
	private DlgSearchConcept getDlgSearchConcept() {
		if (dlgSearchConcept == null) {
			dlgSearchConcept = new DlgSearchConcept(getFrameForDialogs(), dataAccess);
		}
		return dlgSearchConcept;
	}

	/**
	 * This method initializes txtConcept	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getTxtConcept() {
		if (txtConcept == null) {
			txtConcept = new JTextField();
			txtConcept.setEditable(false);
			txtConcept.setColumns(10);
			txtConcept.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					chkActiveButton();
				}
				@Override
				public void removeUpdate(DocumentEvent e) {
					chkActiveButton();
				}
				@Override
				public void changedUpdate(DocumentEvent e) {
					chkActiveButton();
				}
			});
		}
		return txtConcept;
	}
	
	private void chkActiveButton() {
		// The search button is enabled when there is a concept to change or when the current
		// extraction is new or being edited.
		getBtnSearch().setEnabled(!getTxtConcept().getText().isEmpty() || isNew || mustUpdate);        	
	}

	/**
	 * This method initializes lblTableName	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getLblTableName() {
		if (lblTableName == null) {
			lblTableName = new JLabel(Messages.getString("DatabaseExtractor.LblTableName.text"));//$NON-NLS-1$
		}
		return lblTableName;
	}

	/**
	 * Cache from table name to whether it exists in the database. Drops write FALSE into it, and
	 * updateGUIForNewDataAccess clears it.
	 */
	private HashMap<String, Boolean> tableExist = new HashMap<>();
	/**
	 * @param tableName name of the table to look for
	 * @return true if the table exists in the database
	 */
	private boolean tableExists(String tableName) {
		// Checks the cache first. Names beginning with "*" (the placeholders) and an unavailable
		// database give false without a query. Otherwise the table is probed with select count(*)
		// with errors kept silent; success caches true and a HibernateException caches false. The
		// probe lowercases the name, but the cache key keeps the original case.
		Boolean tExists = tableExist.get(tableName);
		if (tExists != null) {
			return tExists.booleanValue();
		}

		if (tableName.startsWith("*")) {//$NON-NLS-1$
			return false;
		}
		
		if (!isDbOk()) {
			return false;
		}
		
		try {
			wrapInSession(new SqlMethod() {
				@Override
				public Object sql(Session ses, Object obj) {
					SQLQuery sqlqry = ses.createSQLQuery("select count(*) from "+obj.toString().toLowerCase());//$NON-NLS-1$
					sqlqry.list();
					tableExist.put(obj.toString(), true);
					return null;
				}
			}, tableName, false);
			return true;
		} catch (HibernateException e) {
			tableExist.put(tableName, false);
			return false;
		}
	}

	/**
	 * oldPath and newPath are the lead paths of the last tree selection event. The focus-lost
	 * helpers and the dimension and truncate menus use them to find their extraction.
	 */
	private TreePath oldPath = null;
	private TreePath newPath = null;
	/**
	 * Guard against re-entry while the tree listener reselects the old path after a failed
	 * validation.
	 */
	private boolean restoringSelection = false;
	/**
	 * Set on focus gain to mark a possibly unsaved edit. The focus-lost handlers, the tree
	 * listener or ExitAction clear it by running the matching focusLostOn method.
	 */
	private boolean executeTableFocusLost = false;
	private boolean executeColumnFocusLost = false;
	/**
	 * Text and table existence captured when the field gains focus. focusLostOnTable compares
	 * against them to decide whether a drop is needed.
	 */
	private String oldTableValue = null;
	private String oldColumnValue = null;
	private boolean bOldTableExist = false;

	/**
	 * @param path tree path
	 * @return the extraction item at the third level of the path, or null
	 */
	private ExtractionTreeItem getExtractionTreeItemFromPath(TreePath path) {
		// Returns the extraction node at index 2 of the path. Paths that stop at a group give
		// null.
		if (path != null) {
			Object[] levels = path.getPath();
			if (levels.length > 2) {
				return (ExtractionTreeItem) levels[2];
			}
		}
		return null;
	}
	
	/**
	 * onOldItem true means the edit belongs to the previously selected extraction (oldPath), as
	 * when the tree listener flushes it. The new name is accepted only if it is valid and either
	 * the old table does not exist or the user agrees to drop it. Accepting saves the name and,
	 * when the old table existed, drops the group's view and the old table and marks both names
	 * absent in the cache. A rejected edit restores the old text when the old table existed or the
	 * name was invalid.
	 */
	private void focusLostOnTable(boolean onOldItem) {
		executeTableFocusLost = false;
		String newTableValue = txtTable.getText();
		if (newTableValue != null) {
			newTableValue = newTableValue.trim();
		}

		// if we have given a table name
		if (oldTableValue == null && newTableValue != null && !newTableValue.isEmpty() ||
			oldTableValue != null && !oldTableValue.equals(newTableValue) ||
			newTableValue != null && !newTableValue.equals(oldTableValue)) {
			
			boolean tableNameok = validateTableName(newTableValue);
			if (tableNameok && (!bOldTableExist ||
								bOldTableExist && JOptionPane.showConfirmDialog(getFrameForDialogs(),
																				"Are you sure you want to drop all contents of table '" + oldTableValue + "'\n"
																				+ "and create a new table called '" + newTableValue + "'?",
																				"Confirm table drop",
																				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) {
				// store the new table name in the extraction
				ExtractionTreeItem extractionTreeItemFromPath = getExtractionTreeItemFromPath(onOldItem?oldPath:newPath);
				Extraction ex = extractionTreeItemFromPath.ex();
				Session ses = dataAccess.getSession();
				if (!ses.contains(ex)) {
					ex = (Extraction) ses.merge(ex);
				}
				ex.setTname(newTableValue);
				wrapInSession(new SqlMethod() {
					@Override
					public Object sql(Session ses, Object obj) {
						ses.saveOrUpdate(obj);
						return null;
					}
				}, ex);
				mustUpdate = true;
				mustRebuildModel = true;
				// if the old table doesn't exist then nothing to do
				if (bOldTableExist) {
					// The group's view is dropped first, then the old table. Both names are marked
					// absent afterwards so later checks do not query the database.
					deleteView((ExtractionGroupTreeItem) extractionTreeItemFromPath.getParent());
					wrapInSession(new SqlMethod() {
						@Override
						public Object sql(Session ses, Object obj) {
							String dropTable = "drop table " + oldTableValue;//$NON-NLS-1$
							SQLQuery sqlqry = ses.createSQLQuery(dropTable);
							sqlqry.executeUpdate();
							return null;
						}
					}, null);
					tableExist.put(oldTableValue, Boolean.FALSE);
					tableExist.put(newTableValue, Boolean.FALSE);
				}
			} else if (bOldTableExist || !tableNameok) {
				getTxtTable().setText(oldTableValue);
			}
		}
	}

	/**
	 * Drops the view named after the group. Errors are neither shown nor rethrown, so a missing
	 * view is harmless; callers run this before renaming or deleting anything the view is named
	 * after.
	 */
	private void deleteView(ExtractionGroupTreeItem item) {
		ExtractionGroup ex = (ExtractionGroup) item.getUserObject();
		Session ses = dataAccess.getSession();
		if (!ses.contains(ex)) {
			ex = (ExtractionGroup) ses.merge(ex);
		}
		try {
			wrapInSession(new SqlMethod() {
				@Override
				public Object sql(Session ses, Object obj) {
					String dropViewSql = "drop view " + obj.toString();//$NON-NLS-1$
					SQLQuery sqlqry = ses.createSQLQuery(dropViewSql);
					sqlqry.executeUpdate();
					return null;
				}
			}, ex.getGroupName(), false);
		} catch (HibernateException e1) {
			// Ignore errors if the view does not exist
		}
	}

	/**
	 * This method initializes txtTable	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getTxtTable() {
		if (txtTable == null) {
			txtTable = new JTextField();
			// Enabled state follows database availability. Later changes are applied on the event
			// thread through the listener below.
			txtTable.setEnabled(isDbOk());
			addPropertyChangeListener("databaseAvailable", new PropertyChangeListener() {//$NON-NLS-1$
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							txtTable.setEnabled(isDbOk());
						}
					});
				}
			});
			txtTable.addFocusListener(new FocusAdapter() {

				@Override
				public void focusGained(FocusEvent e) {
					// The old name and whether its table exists are captured here. That existence
					// check may query the database on each focus gain until the result is cached.
					oldTableValue = txtTable.getText();
					bOldTableExist = tableExists(oldTableValue);
					executeTableFocusLost = true;
				}

				@Override
				public void focusLost(FocusEvent e) {
					if (executeTableFocusLost) {
						focusLostOnTable(false);
					}
				}
			});
			txtTable.setColumns(10);
		}
		return txtTable;
	}

	/**
	 * @param tableName table name to check
	 * @return true if the table name is valid and not used yet
	 */
	private boolean validateTableName(String tableName) {
		// The first character must be a letter and the rest letters or digits. For example,
		// "Sales2024" passes, "2Sales" fails at position 0 and "my_table" fails at position 2. The
		// name must also not match, ignoring case, any table name already in the tree. An empty
		// name passes the character loop and is judged only by the uniqueness check.
		int icount = 0;
		char[] charArray = tableName.toCharArray();
		for (Character ch : charArray) {
			boolean boolTest;
			if (icount == 0) {
				// first character can only be a letter
				boolTest = Character.isLetter(ch);
			} else {
				// next characters can be a letter or a digit
				boolTest = Character.isLetterOrDigit(ch);
			}
			if (!boolTest) {
				JOptionPane.showMessageDialog(getFrameForDialogs(),
											  "Table name '" + tableName + "' is not valid.\ncharacter at position " + icount + " is not valid",
											  "Table name Error",
											  JOptionPane.ERROR_MESSAGE);
				return false;
			}
			icount++;
		}

		if (!((ExtractionsModel) getTreeExtractionGroups().getModel()).checkTableName(tableName)) {
			JOptionPane.showMessageDialog(getFrameForDialogs(),
										  "Table name '" + tableName + "' is not valid.\n"
										  + "table name already used",
										  "Table name Error",
										  JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * @param groupName group name to check
	 * @return true if the group name is valid and not used yet
	 */
	private boolean validateGroupName(String groupName) {
		// Same character rules as table names, plus a limit of 30 characters. The count is
		// incremented before the test, so the 31st character triggers the error while a
		// 30-character name passes. Uniqueness ignores case.
		int icount = 0;
		char[] charArray = groupName.toCharArray();
		for (Character ch : charArray) {
			boolean boolTest;
			if (icount == 0) {
				// first character can only be a letter
				boolTest = Character.isLetter(ch);
			} else {
				// next characters can be a letter or a digit
				boolTest = Character.isLetterOrDigit(ch);
			}
			if (!boolTest) {
				JOptionPane.showMessageDialog(getFrameForDialogs(),
											  "Group name '" + groupName + "' is not valid.\ncharacter at position " + icount + " is not valid",
											  "Group name Error",
											  JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (++icount > 30) {
				JOptionPane.showMessageDialog(getFrameForDialogs(),
											  "Group name '" + groupName + "' is too long.\n"
											  + "maximum length is 30 characters",
											  "Group name Error",
											  JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		if (!((ExtractionsModel) getTreeExtractionGroups().getModel()).checkGroupName(groupName)) {
			JOptionPane.showMessageDialog(getFrameForDialogs(),
										  "Group name '" + groupName + "' is not valid.\n"
										  + "group name already used",
										  "Group name Error",
										  JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * @param columnName column name to check
	 * @return true if the column name is valid and not used yet
	 */
	private boolean validateColumnName(String columnName) {
		// Like the table rule, except that spaces are allowed after the first character, so "Net
		// income" passes. Column names must be unique, ignoring case, across every extraction in
		// every group.
		int icount = 0;
		char[] charArray = columnName.toCharArray();
		for (Character ch : charArray) {
			boolean boolTest;
			if (icount == 0) {
				// first character can only be a letter
				boolTest = Character.isLetter(ch);
			} else {
				// next characters can be a letter, a digit or a space
				boolTest = Character.isLetterOrDigit(ch)||ch == ' ';
			}
			if (!boolTest) {
				JOptionPane.showMessageDialog(getFrameForDialogs(),
											  "Column name '" + columnName + "' is not valid.\ncharacter at position " + icount + " is not valid",
											  "Column name Error",
											  JOptionPane.ERROR_MESSAGE);
				return false;
			}
			icount++;
		}

		if (!((ExtractionsModel) getTreeExtractionGroups().getModel()).checkColumnName(columnName)) {
			JOptionPane.showMessageDialog(getFrameForDialogs(),
										  "Column name '" + columnName + "' is not valid.\n"
										  + "column name already used",
										  "Column name Error",
										  JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * This method initializes lblNewLabel	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getLblNewLabel() {
		if (lblNewLabel == null) {
			lblNewLabel = new JLabel(Messages.getString("DatabaseExtractor.LblColumnName.text"));//$NON-NLS-1$
		}
		return lblNewLabel;
	}
	
	/**
	 * Same change test as focusLostOnTable, but no table or view is dropped. A valid name is saved
	 * to the extraction at oldPath or newPath; an invalid one restores the text captured at focus
	 * gain.
	 */
	private void focusLostOnColumn(boolean onOldItem) {
		executeColumnFocusLost = false;
		String newColumnValue = txtColumn.getText();
		if (newColumnValue != null) {
			newColumnValue = newColumnValue.trim();
		}

		if (oldColumnValue == null && newColumnValue != null && !newColumnValue.isEmpty() ||
			oldColumnValue != null && !oldColumnValue.equals(newColumnValue) ||
			newColumnValue != null && !newColumnValue.equals(oldColumnValue)) {

			if (validateColumnName(newColumnValue)) {
				Extraction ex = getExtractionTreeItemFromPath(onOldItem?oldPath:newPath).ex();
				Session ses = dataAccess.getSession();
				if (!ses.contains(ex)) {
					ex = (Extraction) ses.merge(ex);
				}
				ex.setColname(newColumnValue);
				wrapInSession(new SqlMethod() {
					@Override
					public Object sql(Session ses, Object obj) {
						ses.saveOrUpdate(obj);
						return null;
					}
				}, ex);
				mustUpdate = true;
				mustRebuildModel = true;
			} else {
				getTxtColumn().setText(oldColumnValue);
			}
		}
	}
	
	/**
	 * This method initializes txtColumn	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getTxtColumn() {
		if (txtColumn == null) {
			txtColumn = new JTextField();
			txtColumn.setEnabled(isDbOk());
			addPropertyChangeListener("databaseAvailable", new PropertyChangeListener() {//$NON-NLS-1$
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							txtColumn.setEnabled(isDbOk());
						}
					});
				}
			});
			txtColumn.addFocusListener(new FocusAdapter() {

				@Override
				public void focusGained(FocusEvent e) {
					oldColumnValue = txtColumn.getText();
					executeColumnFocusLost = true;
				}

				@Override
				public void focusLost(FocusEvent e) {
					if (executeColumnFocusLost) {
						focusLostOnColumn(false);
					}
				}
			});
			txtColumn.setColumns(10);
		}
		return txtColumn;
	}

	/**
	 * This method initializes panel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getDimensionsPanel() {
		if (dimensionsPanel == null) {
			dimensionsPanel = new JPanel();
			dimensionsPanel.setLayout(new BorderLayout(0, 0));
			dimensionsPanel.add(getDimensionsScrollPane(), BorderLayout.CENTER);
		}
		return dimensionsPanel;
	}

	/**
	 * This method initializes lblDimensions	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getLblDimensions() {
		if (lblDimensions == null) {
			lblDimensions = new JLabel(Messages.getString("DatabaseExtractor.LblDimensions.text"));//$NON-NLS-1$
		}
		return lblDimensions;
	}

	/**
	 * This method initializes scrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getDimensionsScrollPane() {
		if (dimensionsScrollPane == null) {
			dimensionsScrollPane = new JScrollPane();
			addPopup(dimensionsScrollPane, getPopupDimensionsTable());
			dimensionsScrollPane.setViewportView(getDimensionsTable());
		}
		return dimensionsScrollPane;
	}

	/**
	 * This method initializes table	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getDimensionsTable() {
		if (dimensionsTable == null) {
			dimensionsTable = new JTable();
			dimensionsTable.setSurrendersFocusOnKeystroke(true);
			dimensionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			dimensionsTable.setModel(new ExtractionDimensionsTableModel());
			// The selected row is recorded only once the selection stops adjusting, so the popup
			// menus always see a settled value.
			dimensionsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting()) {
						updateDimensionMember();
					}
				}
			});
			addPopup(dimensionsTable, getPopupDimensionsTable());
		}
		return dimensionsTable;
	}

	/**
	 * Update the current selected dimension member
	 */
	private void updateDimensionMember() {
		selectedDimensionMemberRow = getDimensionsTable().getSelectedRow();
	}

	/**
	 * This method initializes bottomSplitPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getBottomSplitPane() {
		if (bottomSplitPane == null) {
			bottomSplitPane = new JPanel();
			bottomSplitPane.setLayout(new BorderLayout(0, 0));
			bottomSplitPane.add(getInstancesScrollPane(), BorderLayout.CENTER);
			bottomSplitPane.add(getBottomButtonPanel(), BorderLayout.SOUTH);
		}
		return bottomSplitPane;
	}

	/**
	 * This method initializes instancesTable	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getInstancesTable() {
		if (instancesTable == null) {
			instancesTable = new JTable();
			instancesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			instancesTable.setModel(new InstancesTableModel());
			// The instances list is re-queried whenever database availability changes, including
			// when the engine is rebuilt.
			addPropertyChangeListener("databaseAvailable", new PropertyChangeListener() {//$NON-NLS-1$

				@Override
				public void propertyChange(PropertyChangeEvent event) {
					((InstancesTableModel) instancesTable.getModel()).update();
				}
			});
			instancesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting()) {
						// Quick update on selection change. The listener registered in
						// getBtnProcessSelected also takes the busy flag and database state into
						// account.
						getBtnProcessSelected().setEnabled(instancesTable.getSelectedRowCount()>0);
					}
				}
			});
		}
		return instancesTable;
	}

	/**
	 * This method initializes instancesScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getInstancesScrollPane() {
		if (instancesScrollPane == null) {
			instancesScrollPane = new JScrollPane();
			instancesScrollPane.setViewportView(getInstancesTable());
		}
		return instancesScrollPane;
	}

	/**
	 * This method initializes bottomButtonPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getBottomButtonPanel() {
		if (bottomButtonPanel == null) {
			bottomButtonPanel = new JPanel();
			bottomButtonPanel.add(getBtnProcessSelected());
			bottomButtonPanel.add(getBtnProcessAll());
		}
		return bottomButtonPanel;
	}

	/**
	 * This method initializes btnProcessSelected	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnProcessSelected() {
		if (btnProcessSelected == null) {
			btnProcessSelected = new JButton(Messages.getString("DatabaseExtractor.BtnProcessSelected.text"));//$NON-NLS-1$
			// One listener serves both events. It enables processing only when no task runs, the
			// database is usable and some instance rows are selected.
			PropertyChangeListener pcl = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							btnProcessSelected.setEnabled(!bLongTaskRunning && isDbOk() && getInstancesTable().getSelectedRowCount()>0);
						}
					});
				}
			};
			addPropertyChangeListener(LONGTASKRUNNING, pcl);
			addPropertyChangeListener("databaseAvailable", pcl);//$NON-NLS-1$
			btnProcessSelected.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// A progress dialog without a stop button is shown, and the work runs on a
					// daemon thread named "UpdateDatabase". PrepareGUIForLongTask and
					// AtEndLongTask are handed to BackgroundProcessWithGui as the steps before and
					// after the work; they set and clear the busy flag.
					final DTSLoadingBar pgui = new DTSLoadingBar(getFrameForDialogs());
					pgui.hideStopButton();
					Thread myThread = new Thread(new BackgroundProcessWithGui(new PrepareGUIForLongTask(), new RunInThisThread() {
						@Override
						public void run() {
					        pgui.setVisible(true);
					        try {
					        	// When definitions changed, the engine is rebuilt before
					        	// processing so the run uses the current extractions and queries.
					        	if (mustRebuildModel) {
					        		pgui.setMessage("Rebuilding database model", "");
					        		rebuildModel();
					        	}
								// Progress is 10 after the rebuild step, then 10 + 90 × done /
								// selected. With 4 selected rows it reads 32, 55, 77 and 100 (each
								// value truncated).
								pgui.setValue(10);
								InstancesTableModel itm = (InstancesTableModel) getInstancesTable().getModel();
								int[] selRows = getInstancesTable().getSelectedRows();
								float counter = 0;
						        // A separate session is opened from the engine's session factory
						        // and closed in finally. Clearing it after each instance releases
						        // the entities that instance loaded, so memory does not build up
						        // over long runs.
						        Session session = dataAccess.getDbUtil().getSessionFactory(null).openSession();// session factory
						        try {
									for (final int row : selRows) {
										pgui.setMessage("Processing instance: " + (int) (counter + 1) + " of " + selRows.length, "");
										// Each instance runs in its own transaction on that
										// session. The URI from the table row is looked up and the
										// loaded instance is passed to the engine. A
										// HibernateException is shown and rethrown, which ends the
										// loop; the session is still closed.
										wrapInSession(session, new SqlMethod() {
											@Override
											public Object sql(Session session, Object obj) {
												XBRLInstance instance = (XBRLInstance) session.createQuery("from XBRLInstance where URI=:u")
																						      .setParameter("u", obj)
																						      .setMaxResults(1)
																						      .uniqueResult();
												dataAccess.processInstance(instance, session);
												return null;
											}
										}, itm.getInstance(row), true);
										pgui.setValue((int) (10 + 90 * (++counter / selRows.length)));
										session.clear();
									}
						        } finally {
									session.close();
						        }
							} finally {
					            pgui.setVisible(false);
					        }
						}
					}, new AtEndLongTask()), "UpdateDatabase");//$NON-NLS-1$
					myThread.setDaemon(true);
					myThread.start();
				}
			});
			btnProcessSelected.setEnabled(false);
		}
		return btnProcessSelected;
	}

	/**
	 * This method initializes btnProcessAll	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnProcessAll() {
		if (btnProcessAll == null) {
			btnProcessAll = new JButton(Messages.getString("DatabaseExtractor.BtnProcessAll.text"));//$NON-NLS-1$
			btnProcessAll.setEnabled(isDbOk());
			PropertyChangeListener pcl = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							btnProcessAll.setEnabled(!bLongTaskRunning && isDbOk());
						}
					});
				}
			};
			addPropertyChangeListener(LONGTASKRUNNING, pcl);
			addPropertyChangeListener("databaseAvailable", pcl);//$NON-NLS-1$
			btnProcessAll.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final DTSLoadingBar pgui = new DTSLoadingBar(getFrameForDialogs());
					pgui.hideStopButton();
					Thread myThread = new Thread(new BackgroundProcessWithGui(new PrepareGUIForLongTask(), new RunInThisThread() {
						@Override
						public void run() {
					        pgui.setVisible(true);
					        try {
					        	if (mustRebuildModel) {
					        		pgui.setMessage("Rebuilding database model", "");
					        		rebuildModel();
					        	}
					        	pgui.setValue(10);
								InstancesTableModel itm = (InstancesTableModel) getInstancesTable().getModel();
								// The row count is read once before the loop; rows added to the
								// model later are not processed.
								int itmRowCount = itm.getRowCount();
						        Session session = dataAccess.getDbUtil().getSessionFactory(null).openSession();// session factory
						        try {
									for (int row = 0; row < itmRowCount; row++) {
										pgui.setMessage("Processing instance: " + (row + 1) + " of " + itmRowCount, "");
										wrapInSession(session, new SqlMethod() {
											@Override
											public Object sql(Session session, Object obj) {
												XBRLInstance instance = (XBRLInstance) session.createQuery("from XBRLInstance where URI=:u")
																							  .setParameter("u", obj)
																							  .setMaxResults(1)
																							  .uniqueResult();
												dataAccess.processInstance(instance, session);
												return null;
											}
										}, itm.getInstance(row), true);
										// Same 10-to-100 scale as for the selected rows; for
										// example, with 3 rows it reads 40, 70 and 100.
										pgui.setValue((int) (10 + 90 * ((float) (row + 1) / itmRowCount)));
										session.clear();
									}
						        } finally {
									session.close();
						        }
							} finally {
					            pgui.setVisible(false);
					        }
						}
					}, new AtEndLongTask()), "UpdateDatabase");//$NON-NLS-1$
					myThread.setDaemon(true);
					myThread.start();
				}
			});
			// Both buttons get the same preferred size.
			btnProcessAll.setPreferredSize(getBtnProcessSelected().getPreferredSize());
		}
		return btnProcessAll;
	}

	/**
	 * Builds a new engine from the current properties, then queues a tree and detail refresh on
	 * the event thread.
	 */
	private void rebuildModel() {
		createDataAccess();
		updateGUIForNewDataAccess();
	}

	/**
	 * ends the current unit of work and recreates the data access object
	 */
	private void createDataAccess() {
		// Listeners are told the database is unavailable first, so bound widgets disable during
		// the swap; because of the boolean firePropertyChange rule, this fires only if it had been
		// available. If ending the old unit of work fails, the old engine is kept and no
		// availability event follows.
		firePropertyChange("databaseAvailable", isDbOk(), false);//$NON-NLS-1$

		boolean bContinue = true;
		
		if (dataAccess != null) {
			try {
				dataAccess.endUnitOfWork();
			} catch (HibernateException e) {
				bContinue = false;
				ExceptionDialog.showMessage(e);
			}
		}
		if (bContinue) {
			try {
				dataAccess = new DataAccess(getProperties());
			} catch (HibernateException e) {
				ExceptionDialog.showMessage(e);
			}
			// Fires only when the new engine is usable, because the old value passed is always
			// false.
			firePropertyChange("databaseAvailable", false, isDbOk());//$NON-NLS-1$
		}
	}

	private void updateGUIForNewDataAccess() {
		// Runs on the event thread. Dialogs created with the previous engine are dropped so they
		// are rebuilt with the new one, and the table-existence cache is emptied. Clearing the
		// selection runs the tree listener, so pending edits are validated first. The tree is then
		// reloaded and the previous selection paths are reapplied; Hibernate errors while
		// restoring are ignored.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				dlgEditDimensionMember = null;
				dlgSearchConcept = null;
				tableExist.clear();
				TreePath selectionPaths[] = getTreeExtractionGroups().getSelectionPaths();
				getTreeExtractionGroups().clearSelection();
				mustRebuildModel = false;
				if (isDbOk()) {
					((ExtractionsModel) getTreeExtractionGroups().getModel()).update();
					try {
						getTreeExtractionGroups().setSelectionPaths(selectionPaths);
						updateExtraction(newPath);
					} catch (HibernateException e1) {
					}
				}
			}
		});
	}
	
	/**
	 * @return true if the database is available and the session is open
	 */
	private boolean isDbOk() {
		// True only when the engine exists, its database utility reports the database available,
		// and its session is non-null and open. Nearly every enable rule and database action
		// checks this first.
		return dataAccess != null && dataAccess.getDbUtil().isDatabaseAvailable() && dataAccess.getSession() != null && dataAccess.getSession().isOpen();
	}

	/**
	 * This method initializes popupExtractionsList	
	 * 	
	 * @return javax.swing.JPopupMenu	
	 */
	private JPopupMenu getPopupExtractionsList() {
		if (popupExtractionsList == null) {
			popupExtractionsList = new JPopupMenu();
			popupExtractionsList.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {}
				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					// Items are enabled each time the popup opens. Add group needs only the
					// database. Rename needs any selection. Add column needs a group or extraction
					// selected and no unsaved new extraction. Delete needs a selection. Truncate
					// needs a selected extraction whose table exists.
					TreePath path = getTreeExtractionGroups().getSelectionPath();
					getMntmAddGroup().setEnabled(isDbOk());
					getMntmRenameGroup().setEnabled(isDbOk() && path != null && path.getPathCount()>0);
					getMntmAdd().setEnabled(isDbOk() && path != null && path.getPathCount()>1 && !isNew);
					getMntmDelete().setEnabled(isDbOk() && getTreeExtractionGroups().getSelectionCount()>0);
					
					if (path != null) {
						Object[] levels = path.getPath();
						if (levels.length > 2) {
							if (levels[2] instanceof ExtractionTreeItem) {
								ExtractionTreeItem oldItem = (ExtractionTreeItem) levels[2];
								getMntmTruncate().setEnabled(tableExists(oldItem.ex().getTname()));
								return;
							}
						}
					}
					getMntmTruncate().setEnabled(false);
				}
			});
			popupExtractionsList.add(getMntmAddGroup());
			popupExtractionsList.add(getMntmRenameGroup());
			popupExtractionsList.add(getMntmAdd());
			popupExtractionsList.add(getMntmDelete());
			popupExtractionsList.add(getMntmTruncate());
		}
		return popupExtractionsList;
	}

	/**
	 * @param component component that shows the popup
	 * @param popup popup menu to show on the popup trigger
	 */
	private static void addPopup(Component component, final JPopupMenu popup) {
		// Press and release are both checked because platforms differ on which of them is the
		// popup trigger.
		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}
			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}
	
	/**
	 * This method initializes mntmDelete	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getMntmDelete() {
		if (mntmDelete == null) {
			mntmDelete = new JMenuItem(Messages.getString("DatabaseExtractor.MntmDelete.text"));//$NON-NLS-1$
			mntmDelete.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// A three-level selection deletes one extraction and drops its table. A
					// two-level selection deletes the whole group with its extractions and view.
					// The detail fields are cleared afterwards. The item is enabled only when
					// something is selected, so the path is non-null here.
					TreePath path = getTreeExtractionGroups().getSelectionPath();
					ExtractionsModel model = ((ExtractionsModel) getTreeExtractionGroups().getModel());
					Object[] levels = path.getPath();
					
					if (path.getPathCount() == 3 && levels[2] instanceof ExtractionTreeItem) {
						model.delete((ExtractionTreeItem) levels[2]);
						mustRebuildModel = true;
					}
					
					if (path.getPathCount() == 2 && levels[1] instanceof ExtractionGroupTreeItem) {
						model.delete((ExtractionGroupTreeItem) levels[1]);
						mustRebuildModel = true;
					}
					updateExtraction(null);
				}
			});
		}
		return mntmDelete;
	}

	/**
	 * This method initializes mntmAdd	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getMntmAdd() {
		if (mntmAdd == null) {
			mntmAdd = new JMenuItem(Messages.getString("DatabaseExtractor.MntmAddColumn.text"));//$NON-NLS-1$
			mntmAdd.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// add a new dummy column
					TreePath path = getTreeExtractionGroups().getSelectionPath();
					
					if (path == null) {
						return;
					}
					
					Object levels[] = path.getPath();
					if (levels.length < 2) {
						return;
					}
					
					// Index 1 is the group whether the group itself or one of its extractions is
					// selected.
					Object lastObj = levels[1];

					if (lastObj == null || !(lastObj instanceof ExtractionGroupTreeItem)) {
						return;
					}
					
					ExtractionGroupTreeItem group = (ExtractionGroupTreeItem) lastObj;
					ExtractionGroup egroup = (ExtractionGroup) group.getUserObject();
					// Placeholder names begin with "**", so validateExtraction rejects the
					// extraction until the user gives a real table and column.
					Extraction extraction = createExtraction(egroup, null, "** Set table name **", "** Set column name **", true);
					TreePath newPath = addExtractionToTree(group, extraction);
					// The new path is selected before isNew is set, so the selection change
					// validates the previously selected item under the old flags.
					getTreeExtractionGroups().setSelectionPath(newPath);
					isNew = true;
					mustRebuildModel = true;
				}
			});
		}
		return mntmAdd;
	}

	/**
	 * This method initializes popupDimensionsTable	
	 * 	
	 * @return javax.swing.JPopupMenu	
	 */
	private JPopupMenu getPopupDimensionsTable() {
		if (popupDimensionsTable == null) {
			popupDimensionsTable = new JPopupMenu();
			popupDimensionsTable.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {}
				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					// Edit and Delete need a selected row, and Add needs an extraction selected in
					// the tree.
					getMntmDeleteDimension().setEnabled(isDbOk() && selectedDimensionMemberRow>=0);
					getMntmEditDimension().setEnabled(isDbOk() && selectedDimensionMemberRow>=0);
					getMntmAddDimension().setEnabled(isDbOk() && newPath != null && newPath.getPath().length>2);
				}
			});
			popupDimensionsTable.add(getMntmEditDimension());
			popupDimensionsTable.add(getMntmAddDimension());
			popupDimensionsTable.add(getMntmDeleteDimension());
		}
		return popupDimensionsTable;
	}
	
	/**
	 * This method initializes mntmAddDimension	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getMntmAddDimension() {
		if (mntmAddDimension == null) {
			mntmAddDimension = new JMenuItem(Messages.getString("DatabaseExtractor.MntmAddDimension.text"));//$NON-NLS-1$
			mntmAddDimension.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The dialog is seeded with the extraction's concept and no existing pair. A
					// new pair is placed at row index equal to the current count, which
					// setExtractionDimRow treats as an append; with 2 pairs the new one goes to
					// row 2.
					DlgEditDimensionMember dlgEditDimensionMember2 = getDlgEditDimensionMember();
					Extraction ex = getExtractionTreeItemFromPath(newPath).ex();
					if (!dataAccess.getSession().contains(ex)) {
						ex = (Extraction) dataAccess.getSession().merge(ex);
					}
					dlgEditDimensionMember2.setExtractionDims(ex.getConceptID(), null);
					dlgEditDimensionMember2.setVisible(true);
					if (dlgEditDimensionMember2.getStatus() == DlgEditDimensionMember.OK) {
						ExtractionDims newDim = dlgEditDimensionMember2.getExtractionDims();
						if (newDim != null) {
							Set<ExtractionDims> dims = ex.getExtractiondims();
							int row = dims==null?0:dims.size();
							((ExtractionDimensionsTableModel) getDimensionsTable().getModel())
										.setExtractionDimRow(newDim, row);
						}
					}
				}
			});
		}
		return mntmAddDimension;
	}
	
	/**
	 * This method initializes mntmDeleteDimension	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getMntmDeleteDimension() {
		if (mntmDeleteDimension == null) {
			mntmDeleteDimension = new JMenuItem(Messages.getString("DatabaseExtractor.MntmDeleteDimension.text"));//$NON-NLS-1$
			// A null pair tells setExtractionDimRow to remove the row last recorded by
			// updateDimensionMember.
			mntmDeleteDimension.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					((ExtractionDimensionsTableModel) getDimensionsTable().getModel())
								.setExtractionDimRow(null, selectedDimensionMemberRow);
				}
			});
		}
		return mntmDeleteDimension;
	}
	
	/**
	 * This method initializes mntmEditDimension	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getMntmEditDimension() {
		if (mntmEditDimension == null) {
			mntmEditDimension = new JMenuItem(Messages.getString("DatabaseExtractor.MntmEditDimension.text"));//$NON-NLS-1$
			mntmEditDimension.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					DlgEditDimensionMember dlgEditDimensionMember2 = getDlgEditDimensionMember();
					// The selected pair is edited in the dialog and written back only when the
					// result differs from the original.
					ExtractionDims extractionDimRow = ((ExtractionDimensionsTableModel) getDimensionsTable().getModel()).getExtractionDimRow(selectedDimensionMemberRow);
					dlgEditDimensionMember2.setExtractionDims(getExtractionTreeItemFromPath(newPath).ex().getConceptID(), extractionDimRow);
					dlgEditDimensionMember2.setVisible(true);
					if (dlgEditDimensionMember2.getStatus() == DlgEditDimensionMember.OK) {
						ExtractionDims newDim = dlgEditDimensionMember2.getExtractionDims();
						if (!extractionDimRow.equals(newDim)) {
							((ExtractionDimensionsTableModel) getDimensionsTable().getModel()).setExtractionDimRow(newDim, selectedDimensionMemberRow);
						}
					}
				}
			});
		}
		return mntmEditDimension;
	}

	/**
	 * This method initializes dlgEditDimensionMember	
	 * 	
	 * @return the dimension member editing dialog	
	 */
	private DlgEditDimensionMember getDlgEditDimensionMember() {
		if (dlgEditDimensionMember == null) {
			// The dialog keeps the engine it was created with, which is why
			// updateGUIForNewDataAccess sets this field back to null.
			dlgEditDimensionMember = new DlgEditDimensionMember(getFrameForDialogs(), dataAccess);
		}
		return dlgEditDimensionMember;
	}

	/**
	 * This method initializes mntmQueryInstances	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getMntmQueryInstances() {
		if (mntmQueryInstances == null) {
			mntmQueryInstances = new JMenuItem(Messages.getString("DatabaseExtractor.MntmQueryInstances.text"));//$NON-NLS-1$
			mntmQueryInstances.setToolTipText("Modify the query used to select instances in the view at the bottom");
			mntmQueryInstances.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The dialog is prefilled with the current query. OK stores and applies it
					// through setQueryInstances.
					DlgQueryInstances dlgQueryInstances2 = getDlgQueryInstances();
					dlgQueryInstances2.setQuery(getQueryInstances());
					dlgQueryInstances2.setVisible(true);
					if (dlgQueryInstances2.getStatus() == DlgQueryInstances.OK) {
						setQueryInstances(dlgQueryInstances2.getQuery());
					}
				}
			});
		}
		return mntmQueryInstances;
	}

	/**
	 * Change the query to obtain instances
	 * @param queryInstances new query
	 */
	private void setQueryInstances(String queryInstances) {
		// The property is set before any query runs, because the models read the query through
		// getQueryInstances. A DefaultTableModel is present only after an earlier failure, so a
		// fresh InstancesTableModel replaces it; otherwise the existing model re-queries. Whenever
		// the table falls back to an empty DefaultTableModel, the next change builds a new model.
		getProperties().setProperty(EXTRACTOR_INSTANCES_QUERY, queryInstances);
		TableModel instancesTableModel = getInstancesTable().getModel();
		
		if (instancesTableModel instanceof DefaultTableModel) {
			try {
				InstancesTableModel xitm = new InstancesTableModel();
				getInstancesTable().setModel(xitm);
				saveProperties();
			} catch (HibernateException e) {
				JOptionPane.showMessageDialog(getFrameForDialogs(),"Cannot run new query\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		} else if (instancesTableModel instanceof InstancesTableModel) {
			InstancesTableModel xitm = (InstancesTableModel) instancesTableModel;
			try {
				xitm.update();
				saveProperties();
			} catch (HibernateException e) {
				getInstancesTable().setModel(new DefaultTableModel());
				JOptionPane.showMessageDialog(getFrameForDialogs(), "Cannot run new query\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private JMenuItem mntmTruncate;

	private JMenuItem mntmTruncateAllTables;

	private JMenuItem mntmFilterInstance;

	private JMenuItem mntmQueryIdentifier;

	private JMenuItem mntmAddGroup;

	private JMenuItem mntmRenameGroup;

	/**
	 * This method initializes dlgQueryInstances	
	 * 	
	 * @return the instances query dialog	
	 */
	private DlgQueryInstances getDlgQueryInstances() {
		if (dlgQueryInstances == null) {
			dlgQueryInstances = new DlgQueryInstances(getFrameForDialogs());
		}
		return dlgQueryInstances;
	}

	/**
	 * This method initializes mntmTruncate	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getMntmTruncate() {
		if (mntmTruncate == null) {
			mntmTruncate = new JMenuItem(Messages.getString("DatabaseExtractor.MntmTruncate.text"));//$NON-NLS-1$
			mntmTruncate.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Deletes all rows from the table of the extraction at newPath; the item is
					// enabled only when that table exists.
					ExtractionTreeItem extractionTreeItemFromPath = getExtractionTreeItemFromPath(newPath);
					truncateTable(extractionTreeItemFromPath.ex().getTname());
				}
			});
		}
		return mntmTruncate;
	}

	/**
	 * Truncates a table
	 * @param tableName name of table to be truncated
	 */
	private void truncateTable(String tableName) {
		// Uses the GUI session and its own transaction instead of wrapInSession. Every row is
		// deleted with native SQL, then the transaction is committed, or rolled back after an
		// error. Both failures are shown in a dialog.
		final Session session = dataAccess.getSession();
		session.beginTransaction();
		boolean bError = false;
		try {
			String queryString = "delete from " + tableName;
			SQLQuery query = session.createSQLQuery(queryString);
			query.executeUpdate();
		} catch (HibernateException e2) {
			ExceptionDialog.showMessage(e2);
			bError = true;
		} finally {
			try {
				if (!bError) {
					session.getTransaction().commit();
				} else {
					session.getTransaction().rollback();
				}
			} catch (HibernateException e2) {
				ExceptionDialog.showMessage(e2);
			}
		}
	}

	/**
	 * This method initializes mntmTruncateAllTables	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getMntmTruncateAllTables() {
		if (mntmTruncateAllTables == null) {
			mntmTruncateAllTables = new JMenuItem(Messages.getString("DatabaseExtractor.MntmTruncateAllTables.text"));//$NON-NLS-1$
			mntmTruncateAllTables.setEnabled(isDbOk());
			PropertyChangeListener pcl = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							mntmTruncateAllTables.setEnabled(!bLongTaskRunning && isDbOk());
						}
					});
				}
			};
			addPropertyChangeListener("databaseAvailable", pcl);
			addPropertyChangeListener(LONGTASKRUNNING, pcl);
			mntmTruncateAllTables.addActionListener(new ActionListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void actionPerformed(ActionEvent e) {
					// After confirmation, walks every group and extraction and truncates each
					// existing table in its own transaction. A failure on one table is shown and
					// the walk continues.
					if (JOptionPane.showConfirmDialog(getFrameForDialogs(),
													  "This will remove all data in all tables in the database\n"
													  + "Are you sure you want to continue?",
													  "Confirmation required",
													  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((ExtractionsModel) getTreeExtractionGroups().getModel()).getRoot();
						Enumeration<TreeNode> groupNodes = root.children();
						while (groupNodes.hasMoreElements()) {
							Object groupNode = groupNodes.nextElement();
							if (groupNode instanceof ExtractionGroupTreeItem) {
								ExtractionGroupTreeItem gti = (ExtractionGroupTreeItem) groupNode;
								Enumeration<TreeNode> itemNodes = gti.children();
								while (itemNodes.hasMoreElements()) {
									Object itemNode = itemNodes.nextElement();
									if (itemNode instanceof ExtractionTreeItem) {
										ExtractionTreeItem eti = (ExtractionTreeItem) itemNode;
										String tname = eti.ex().getTname();
										if (tableExists(tname)) {
											truncateTable(tname);
										}
									}
								}
							}
						}
					}
				}
			});
		}
		return mntmTruncateAllTables;
	}

	/**
	 * This method initializes mntmFilterInstance	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getMntmFilterInstance() {
		if (mntmFilterInstance == null) {
			mntmFilterInstance = new JMenuItem(Messages.getString("DatabaseExtractor.MntmFilterInstance.text"));//$NON-NLS-1$
			mntmFilterInstance.setToolTipText("Modify the query to decide if the stored instance will be processed for data extractions");
			mntmFilterInstance.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					DlgFilterQuery dialog = getDlgFilterQuery();
					// The dialog is seeded from the engine's current filter query. The new value
					// is stored and saved, and mustRebuildModel makes the next process run or exit
					// rebuild the engine so it reads the property.
					dialog.setQuery(dataAccess.getInstanceFilterQuery());
					dialog.setVisible(true);
					if (dialog.getStatus() == DlgFilterQuery.OK) {
						getProperties().setProperty("http://www.reportingstandard.com/ExtractionEngine/2013/query-instance-filter", dialog.getQuery());
						saveProperties();
						mustRebuildModel = true;
					}
				}
			});
		}
		return mntmFilterInstance;
	}

	/**
	 * @return dialog for editing filter queries in extractor
	 */
	private DlgFilterQuery getDlgFilterQuery() {
		if (dlgFilterQuery == null) {
			dlgFilterQuery = new DlgFilterQuery(getFrameForDialogs());
		}
		return dlgFilterQuery;
	}

	/**
	 * This method initializes mntmQueryIdentifier	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getMntmQueryIdentifier() {
		if (mntmQueryIdentifier == null) {
			mntmQueryIdentifier = new JMenuItem(Messages.getString("DatabaseExtractor.MntmQueryIdentifier.text"));//$NON-NLS-1$
			mntmQueryIdentifier.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					DlgQueryIdentifier dialog = getDlgQueryIdentifier();
					// Same pattern as the filter query, for the query that reads the identifier
					// during extraction.
					dialog.setQuery(dataAccess.getIdentifierQuery());
					dialog.setVisible(true);
					if (dialog.getStatus() == DlgFilterQuery.OK) {
						getProperties().setProperty("http://www.reportingstandard.com/ExtractionEngine/2013/query-identifier", dialog.getQuery());
						saveProperties();
						mustRebuildModel = true;
					}
				}
			});
			mntmQueryIdentifier.setToolTipText("Modify the query to obtain the company identifier from a selected fact item during the data extraction operation");
		}
		return mntmQueryIdentifier;
	}
	
	/**
	 * @return dialog for editing the identifier query in extractor
	 */
	private DlgQueryIdentifier getDlgQueryIdentifier() {
		if (dlgQueryIdentifier == null) {
			dlgQueryIdentifier = new DlgQueryIdentifier(getFrameForDialogs());
		}
		return dlgQueryIdentifier;
	}

	/**
	 * This method initializes mntmAddGroup	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getMntmAddGroup() {
		if (mntmAddGroup == null) {
			mntmAddGroup = new JMenuItem(Messages.getString("DatabaseExtractor.MntmAddGroup.text"));//$NON-NLS-1$
			mntmAddGroup.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Ask for new group name
					DlgAskGroupName dlgAskGroupName2 = getDlgAskGroupName();
					// Status 0 means the dialog was accepted, as in the rename action. The name is
					// checked by validateGroupName before anything is stored.
					dlgAskGroupName2.setGroupName("** New Group **");//$NON-NLS-1$
					dlgAskGroupName2.setVisible(true);
					
					if (dlgAskGroupName2.getStatus() != 0) {
						return;
					}
						
					String groupName = dlgAskGroupName2.getGroupName();
					
					if (!validateGroupName(groupName)) {
						return;
					}
						
					// The group is saved, added at the end of the tree and selected.
					ExtractionGroup group = createExtractionGroup(groupName);
					TreePath newPath = addExtractionGroupToTree(group);
					getTreeExtractionGroups().setSelectionPath(newPath);
					isNewGroup = true;
					mustRebuildModel = true;
				}
			});
		}
		return mntmAddGroup;
	}

	/**
	 * wraps an SQL method execution inside an transaction and rolls back if an error takes place inside it
	 * 
	 * @param sqlm interface to be executed in a single transaction
	 * @param o optional object to give to the SQL methods inside the interface
	 * @return result of executing the wrapped method
	 * @throws HibernateException if an exceptions takes place during execution on the SQL object it is rethrown up
	 */
	private Object wrapInSession(final SqlMethod sqlm, Object o) {
		// Shows Hibernate errors to the user and runs on the GUI session.
		return wrapInSession(sqlm, o, true);
	}

	/**
	 * wraps an SQL method execution inside an transaction and rolls back if an error takes place inside it
	 * 
	 * @param sqlm interface to be executed in a single transaction
	 * @param o optional object to give to the SQL methods inside the interface
	 * @param showException set to true if you want to show the error to the user, false otherwise (recommended in code paths that attempt to find out if there is an object in the dabatase) 
	 * @return result of executing the wrapped method
	 * @throws HibernateException if an exception takes place during execution on the SQL object it is rethrown up
	 */
	private Object wrapInSession(final SqlMethod sqlm, Object o, boolean showException) {
		// Uses the engine's current GUI session. Background processing passes its own session to
		// the four-argument form instead.
		return wrapInSession(dataAccess.getSession(), sqlm, o, showException);
	}

	/**
	 * wraps an SQL method execution inside an transaction and rolls back if an error takes place inside it
	 * 
	 * @param session session to use
	 * @param sqlm interface to be executed in a single transaction
	 * @param o optional object to give to the SQL methods inside the interface
	 * @param showException set to true if you want to show the error to the user, false otherwise (recommended in code paths that attempt to find out if there is an object in the dabatase) 
	 * @return result of executing the wrapped method
	 * @throws HibernateException if an exception takes place during execution on the SQL object it is rethrown up
	 */
	private Object wrapInSession(final Session session, final SqlMethod sqlm, Object o, boolean showException) {
		// Joins an active transaction if there is one; otherwise it begins a transaction and
		// becomes its owner. Only the owner commits or rolls back, so nested calls are committed
		// by the outermost one. Hibernate errors are optionally shown and logged, and all runtime
		// errors are rethrown after the owner's rollback.
		boolean isError = false;
		boolean bTransactionStartedHere = false;
		Transaction tx = session.getTransaction();
		if (tx == null || !tx.isActive()) {
			session.beginTransaction();
			bTransactionStartedHere = true;
		}
		try {
			// Any runtime exception sets isError, so a transaction opened here is rolled back in
			// finally before that exception propagates.
			return sqlm.sql(session, o);
		} catch (HibernateException e) {
			isError = true;
			if (showException) {
				ExceptionDialog.showMessage(e);
				log.error(e);
			}
			throw e;
		} catch (RuntimeException e) {
			isError = true;
			throw e;
		} finally {
			try {
				if (bTransactionStartedHere) {
					if (!isError) {
						session.getTransaction().commit();
					} else {
						session.getTransaction().rollback();
					}
				}
			} catch (HibernateException e) {
				// A failed commit or rollback is shown and logged but not rethrown, so the caller
				// still receives the callback's result.
				ExceptionDialog.showMessage(e);
				isError = true;
				log.error(e);
			}
		}
	}

	/**
	 * This method initializes mntmRenameGroup	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getMntmRenameGroup() {
		if (mntmRenameGroup == null) {
			mntmRenameGroup = new JMenuItem(Messages.getString("DatabaseExtractor.MntmRenameGroup.text"));//$NON-NLS-1$
			mntmRenameGroup.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The view is named after the group, so it is dropped under the old name
					// before the rename is saved. The tree is then told the node changed so its
					// label redraws, and the rebuild flag makes the engine recreate the view.
					TreePath path = getTreeExtractionGroups().getSelectionPath();
					if (path != null && path.getPathCount() > 1) {
						ExtractionGroupTreeItem groupTreeItem = (ExtractionGroupTreeItem) path.getPath()[1];
						ExtractionGroup group = (ExtractionGroup) groupTreeItem.getUserObject();
						DlgAskGroupName dlgAskGroupName2 = getDlgAskGroupName();
						dlgAskGroupName2.setGroupName(group.getGroupName());
						dlgAskGroupName2.setVisible(true);
						if (dlgAskGroupName2.getStatus() == 0) {
							String groupName = dlgAskGroupName2.getGroupName();
							if (validateGroupName(groupName)) {
								deleteView(groupTreeItem);

								group.setGroupName(dlgAskGroupName2.getGroupName());
								wrapInSession(new SqlMethod() {
									@Override
									public Object sql(Session ses, Object obj) {
										ses.saveOrUpdate(obj);
										return null;
									}
								}, group);
								((ExtractionsModel) getTreeExtractionGroups().getModel()).updateGroup(path);
								mustRebuildModel = true;
							}
						}
					}
				}
			});
		}
		return mntmRenameGroup;
	}

	private JLabel lblDataType;

	private JComboBox<String> cmbDataType;

	private boolean executeCmbDataTypeFocusLost = false;

	private String oldDataTypeValue = "";//$NON-NLS-1$

	private JSeparator separator;

	private JSeparator separator_1;

	private JMenuItem mntmUserDataModel;

	private JMenuItem mntmRebuildModel;

	/**
	 * This method initializes lblDataType	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getLblDataType() {
		if (lblDataType == null) {
			lblDataType = new JLabel(Messages.getString("DatabaseExtractor.LblDataType.text"));//$NON-NLS-1$
		}
		return lblDataType;
	}
	
	/**
	 * when focus lost on datatype combo box, update extraction with new value
	 * @param onOldItem true to update the previously selected extraction
	 */
	private void focusLostOnDataType(boolean onOldItem) {
		// Compares the display text captured at focus gain. A change writes the encoding for the
		// new index: 0 gives 0, 1 gives 8 (bit 3) and 2 gives 1024 (bit 10). updateExtraction
		// decodes the same values. The edit goes to the extraction at oldPath or newPath as chosen
		// by onOldItem.
		executeCmbDataTypeFocusLost = false;
		String newDataTypeValue = cmbDataType.getSelectedItem().toString();
		if (!oldDataTypeValue.equals(newDataTypeValue)) {
			Extraction ex = getExtractionTreeItemFromPath(onOldItem?oldPath:newPath).ex();
			Session ses = dataAccess.getSession();
			if (!ses.contains(ex)) {
				ex = (Extraction) ses.merge(ex);
			}
			int index = cmbDataType.getSelectedIndex();
			if (index == 0) {
				ex.setDataType(0);
			} else if (index == 1) {
				ex.setDataType(1<<3);
			} else if (index == 2) {
				ex.setDataType(1<<10);
			}
			wrapInSession(new SqlMethod() {
				@Override
				public Object sql(Session ses, Object obj) {
					ses.saveOrUpdate(obj);
					return null;
				}
			}, ex);
			mustUpdate = true;
			mustRebuildModel = true;
		}
	}

	/**
	 * This method initializes cmbDataType	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox<String> getCmbDataType() {
		if (cmbDataType == null) {
			cmbDataType = new JComboBox<String>();
			// Every selection change re-evaluates whether the combo applies, enabling it only when
			// the tree selection ends at an extraction.
			cmbDataType.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					TreePath path = getTreeExtractionGroups().getSelectionPath();
					Object leaf = null;
					if (path != null) {
						leaf = path.getLastPathComponent();
					}
					if (leaf instanceof ExtractionTreeItem) {
						cmbDataType.setEnabled(true);
					} else {
						cmbDataType.setEnabled(false);
					}
				}
			});
			cmbDataType.addFocusListener(new FocusAdapter() {

				@Override
				public void focusGained(FocusEvent e) {
					// Marks an edit as possibly pending and remembers the current text for the
					// comparison in focusLostOnDataType.
					executeCmbDataTypeFocusLost = true;
					oldDataTypeValue = cmbDataType.getSelectedItem().toString();
				}

				@Override
				public void focusLost(FocusEvent e) {
					if (executeCmbDataTypeFocusLost) {
						focusLostOnDataType(false);
					}
				}
			});
			// Starts disabled with the three data types loaded and index 0 selected.
			cmbDataType.setEnabled(false);
			cmbDataType.setModel(new DataTypeModel());
			cmbDataType.setSelectedIndex(0);
		}
		return cmbDataType;
	}

	/**
	 * This class implements the extraction groups and extractions tree	
	 */
	private class ExtractionsModel extends DefaultTreeModel {
		private static final long serialVersionUID = -3822807951538691369L;
		
		/**
		 * Creates extraction model which uses data from the database in the model
		 */
		public ExtractionsModel() {
			// The root is an empty node, filled with one ExtractionGroupTreeItem per stored group.
			super(new DefaultMutableTreeNode());
			readFromDatabase();
		}

		/**
		 * @param treeItem group to delete together with its extractions
		 */
		public void delete(ExtractionGroupTreeItem treeItem) {
			// Delete the entire view
			ExtractionGroup group = (ExtractionGroup) treeItem.getUserObject();
			if (!dataAccess.getSession().contains(group)) {
				group = (ExtractionGroup) dataAccess.getSession().merge(group);
			}
			deleteView(treeItem);
			
			// iterate through all extraction items to delete them
			Enumeration<TreeNode> children = treeItem.children();
			// The children are copied into a list first because each delete removes its node from
			// this parent while the enumeration would still be walking it.
			ArrayList<ExtractionTreeItem> etlist = new ArrayList<>();
			while (children.hasMoreElements()) {
				etlist.add((ExtractionTreeItem) children.nextElement());
			}

			for (ExtractionTreeItem eti : etlist) {
				delete(eti);
			}
			etlist.clear();

			wrapInSession(new SqlMethod() {
				@Override
				public Object sql(Session ses, Object obj) {
					ses.delete(obj);
					return null;
				}
			}, group);
			listDelete(treeItem);
		}

		/**
		 * @param treeItem extraction to delete, dropping its table
		 */
		public void delete(ExtractionTreeItem treeItem) {
			// The extraction is removed from its group's list and the group's view is dropped. The
			// extraction's table is dropped if it exists and marked absent in the cache, the node
			// is removed, and the group is saved without the extraction.
			Extraction ex = treeItem.ex();
			Session ses = dataAccess.getSession();
			if (!ses.contains(ex)) {
				ex = (Extraction) ses.merge(ex);
			}
			ExtractionGroupTreeItem parent = (ExtractionGroupTreeItem) treeItem.getParent();
			// A node without a parent has already been removed from the tree, so there is nothing
			// left to do.
			if (parent == null) {
				// already deleted in list
				return;
			}
			ExtractionGroup group = (ExtractionGroup) parent.getUserObject();
			if (!dataAccess.getSession().contains(group)) {
				group = (ExtractionGroup) dataAccess.getSession().merge(group);
			}
			group.getExtractions().remove(ex);
			deleteView(parent);
			
			// drop the table associated to this record
			if (tableExists(ex.getTname())) {
				wrapInSession(new SqlMethod() {
					@Override
					public Object sql(Session ses, Object obj) {
						StringBuilder dropTableSql = new StringBuilder();
						dropTableSql.append("drop table ");//$NON-NLS-1$
						dropTableSql.append(obj);
						SQLQuery sqlqry = ses.createSQLQuery(dropTableSql.toString());
						sqlqry.executeUpdate();
						return null;
					}
				}, ex.getTname());
				tableExist.put(ex.getTname(), Boolean.FALSE);
			}
			listDelete(treeItem);
			
			wrapInSession(new SqlMethod() {
				@Override
				public Object sql(Session ses, Object obj) {
					ses.saveOrUpdate(obj);
					return null;
				}
			}, group);
		}

		/**
		 * deletes the item in the model, but does not affect database
		 * @param treeItem extraction to remove from list
		 */
		public void listDelete(ExtractionTreeItem treeItem) {
			if (treeItem != null) {
				removeNodeFromParent(treeItem);
			}
		}

		/**
		 * deletes the item in the model, but does not affect database
		 * @param treeItem group to remove from list
		 */
		private void listDelete(ExtractionGroupTreeItem treeItem) {
			if (treeItem != null) {
				removeNodeFromParent(treeItem);
			}
		}

		/**
		 * loads the extraction groups from the database into the tree
		 */
		@SuppressWarnings("unchecked")
		private void readFromDatabase() {
			// Reads every stored group, or none when the database is unavailable. Each group node
			// builds its own extraction children.
			List<ExtractionGroup> extractions = null;
			if (isDbOk()) {
				extractions = (List<ExtractionGroup>) wrapInSession(new SqlMethod() {
					@Override
					public Object sql(Session ses, Object obj) {
						return ses.createQuery("from ExtractionGroup").list();//$NON-NLS-1$
					}
				}, null);
			} else {
				extractions = new ArrayList<ExtractionGroup>();
			}
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
			for (ExtractionGroup group : extractions) {
				root.add(new ExtractionGroupTreeItem(group));
			}
		}
		
		/**
		 * reloads the tree from the database
		 */
		public void update() {
			// Replaces all groups and fires a structure change from the root, so the JTree
			// collapses and redraws everything.
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
			root.removeAllChildren();
			readFromDatabase();
			fireTreeStructureChanged(this, new Object[]{root}, null, null);
		}
		
		/**
		 * @param tableName 
		 * @return if true table/view name can be used
		 */
		public boolean checkTableName(String tableName) {
			// Returns false when any extraction in any group already uses the name, ignoring case;
			// for example, "SALES" clashes with "sales". Every extraction must have a non-null
			// table name for this scan.
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
			Enumeration<TreeNode> groups = root.children();
			while (groups.hasMoreElements()) {
				Object nnode1 = groups.nextElement();
				if (nnode1 instanceof ExtractionGroupTreeItem) {
					ExtractionGroupTreeItem nnode2 = (ExtractionGroupTreeItem) nnode1;
					Enumeration<TreeNode> extractions = nnode2.children();
					while (extractions.hasMoreElements()) {
						Object extractionNode = extractions.nextElement();
						if (extractionNode instanceof ExtractionTreeItem) {
							ExtractionTreeItem et = (ExtractionTreeItem) extractionNode;
							if (et.ex().getTname().equalsIgnoreCase(tableName)) {
								return false;
							}
						}							
					}
				}
			}
			return true;
		}
		
		/**
		 * @param columnName 
		 * @return if true column name can be used
		 */
		public boolean checkColumnName(String columnName) {
			// Same case-insensitive scan over column names in every group.
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
			Enumeration<TreeNode> groups = root.children();
			while (groups.hasMoreElements()) {
				Object nnode1 = groups.nextElement();
				if (nnode1 instanceof ExtractionGroupTreeItem) {
					ExtractionGroupTreeItem nnode2 = (ExtractionGroupTreeItem) nnode1;
					Enumeration<TreeNode> extractions = nnode2.children();
					while (extractions.hasMoreElements()) {
						Object extractionNode = extractions.nextElement();
						if (extractionNode instanceof ExtractionTreeItem) {
							ExtractionTreeItem et = (ExtractionTreeItem) extractionNode;
							if (et.ex().getColname().equalsIgnoreCase(columnName)) {
								return false;
							}
						}							
					}
				}
			}
			return true;
		}
		
		/**
		 * @param groupName 
		 * @return if true group name can be used
		 */
		public boolean checkGroupName(String groupName) {
			// Case-insensitive scan over the group names at the top level.
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
			Enumeration<TreeNode> groups = root.children();
			while (groups.hasMoreElements()) {
				Object nnode1 = groups.nextElement();
				if (nnode1 instanceof ExtractionGroupTreeItem) {
					ExtractionGroupTreeItem nnode2 = (ExtractionGroupTreeItem) nnode1;
					ExtractionGroup group = (ExtractionGroup) nnode2.getUserObject();
					if (group.getGroupName().equalsIgnoreCase(groupName)) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * @param path path of the group whose structure changed
		 */
		public void updateGroup(TreePath path) {
			// Fires a structure change for the group at index 1 of the path, giving its index
			// under the root, so the renamed label is redrawn.
			fireTreeStructureChanged(this, getPathToRoot((TreeNode) path.getLastPathComponent()), new int[]{((TreeNode) path.getPath()[0]).getIndex((TreeNode) path.getPath()[1])}, new Object[]{path.getPath()[1]});
		}
	}

	/**
	 * Tree node holding an extraction
	 */
	private class ExtractionTreeItem extends DefaultMutableTreeNode {
		private static final long serialVersionUID = -1845509668047612525L;

		public ExtractionTreeItem(Extraction ex) {
			super(ex);
		}

		@Override
		public String toString() {
			// The label is the column name plus the concept and whether dimensions are set. For
			// example, "Revenue [Revenues without dimensions]", or "Revenue [Revenues with
			// dimensions]" once a pair exists.
			StringBuffer sb = new StringBuffer();
			Extraction ex = ex();
			if (ex == null) {
				sb.append("** new **");
			} else {
				String colname = ex.getColname();
				sb.append(colname==null?"** Invalid column Name **":colname);
				if (colname != null) {
					XBRLConcept con = ex.getConceptID();
					if (con != null) {
						sb.append(" [");
						sb.append(con.getConceptName());
						sb.append(" with");
						Set<ExtractionDims> x = ex.getExtractiondims();
						if (x == null || x.isEmpty()) sb.append("out");
						sb.append(" dimensions]");
					} else {
						sb.append(" ** Invalid concept **");
					}
				}
			}
			return sb.toString();
		}
		
		public Extraction ex() {
			return (Extraction) getUserObject();
		}

		/**
		 * Equality and hashing follow the extraction object, so two nodes holding equal
		 * extractions compare equal.
		 */
		@Override
		public int hashCode() {
			return getUserObject().hashCode();
		}

		@Override
		public boolean equals(Object other) {
			if (other instanceof ExtractionTreeItem) {
				return getUserObject().equals(((ExtractionTreeItem) other).getUserObject());
			}
			return false;
		}
	}

	/**
	 * Tree node holding an extraction group and its extractions
	 */
	private class ExtractionGroupTreeItem extends DefaultMutableTreeNode {
		private static final long serialVersionUID = -2795127705348850081L;

		/**
		 * @param group for the node
		 */
		public ExtractionGroupTreeItem(ExtractionGroup group) {
			// Child nodes are built from the group's extraction list, with null entries skipped.
			super(group);
			for (Extraction et : group.getExtractions()) {
				if (et != null) {
					add(new ExtractionTreeItem(et));
				}
			}
		}

		@Override
		public String toString() {
			return ((ExtractionGroup) getUserObject()).getGroupName();
		}
	}

	/**
	 * Cell renderer that shows different icons for groups and extractions
	 */
	private static class TreeExtractionsCellRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = -6107172383662268986L;
		private static Icon itemIcon = null;
		private static Icon groupIcon = null;
		
		/**
		 * The icons are static but reloaded by each new renderer. A failed load is ignored, and
		 * the default icon is then used.
		 */
		private TreeExtractionsCellRenderer() {
			super();
			try {
				URL imgURL = getClass().getClassLoader().getResource("icons/Column.png");//$NON-NLS-1$
				itemIcon = new ImageIcon(imgURL);
			} catch (Exception e) {
				XMLTools.noopExceptionIgnored(e);
			}
			try {
				URL imgURL = getClass().getClassLoader().getResource("icons/Datasource.png");//$NON-NLS-1$
				groupIcon = new ImageIcon(imgURL);
			} catch (Exception e) {
				XMLTools.noopExceptionIgnored(e);
			}
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// The default renderer sets text and icon first; the icon is then replaced by node
			// type, and other nodes keep the default.
			Component retVal = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			if (value instanceof ExtractionGroupTreeItem) {
				setIcon(groupIcon);
			}
			if (value instanceof ExtractionTreeItem) {
				setIcon(itemIcon);
			}
			return retVal;
		}
	}
	
	/**
	 * extraction engine used by this GUI, reporting database errors to the user
	 */
	class DataAccess extends ExtractionEngine {
		/**
		 * The last error shown to the user. isOK is true only while it is null.
		 */
		private Throwable lastErrorReported = null;
		
		/**
		 * Constructor for DataAccess
		 * @param configuration configuration for GUI data access
		 */
		public DataAccess(Properties configuration) {
			// The user data-model classes must already be loaded from the properties, which is why
			// the constructor calls loadProperties before building this. Any error the database
			// utility recorded during setup is reported straight away.
			super(getUserDataModelApp().getUserClasses(), configuration, true);
			mayReportError(getDbUtil().getLastException());
		}
		
		/**
		 * Returns state of database object
		 * @return true if database is ok, false otherwise
		 */
		public boolean isOK() {
			return lastErrorReported == null;
		}
		
		private void mayReportError(Throwable err) {
			// A new error is shown only when its message differs from the last one shown, so
			// repeated failures do not stack identical dialogs. A null argument clears the record
			// if one exists; if none exists, the engine's own last exception is checked and
			// reported through one recursive call.
			if (err != null && (lastErrorReported == null || !lastErrorReported.getMessage().equals(err.getMessage()))) {
				lastErrorReported = err;
				ExceptionDialog.showMessage(err, ExceptionDialog.relativePosition(getInstance()));
			} else if (err == null && lastErrorReported != null) {
				lastErrorReported = err; 
			} else if (err == null && lastErrorReported == null) {
				Throwable err2 = getLastException();
				if (err2 != null) {
					mayReportError(err2);
				}
			}
		}

		private DatabaseManagerBase getDbmb() {
			// Exposes the engine's dbmb to getGuiClass.
			return dbmb;
		}
	}
	
	/**
	 * Table model listing the URIs returned by the instances query
	 */
	private class InstancesTableModel extends AbstractTableModel {
		private static final long serialVersionUID = -4429243042110739288L;
		/**
		 * The results of the instances query; getInstance turns each element into a URI string
		 * with toString.
		 */
		private List<String> lst = null;

		private InstancesTableModel() {
			// A failing query leaves an empty list, disables Process All and points the user to
			// the query option instead of failing the constructor.
			try {
				readFromDatabase();
			} catch (HibernateException e) {
				lst = new ArrayList<String>();
				getBtnProcessAll().setEnabled(false);
				JOptionPane.showMessageDialog(getFrameForDialogs(), "Invalid query to obtain instances from the database\n"
															      + "Please review Options > Query Instances...",
															      "Error",
															      JOptionPane.ERROR_MESSAGE);
			}
		}
		
		/**
		 * loads the instance URIs using the configured query
		 */
		private void readFromDatabase() {
			if (isDbOk()) {
				lst = (List<String>) wrapInSession(new SqlMethod() {
					@SuppressWarnings("unchecked")
					@Override
					public Object sql(Session session, Object obj) {
						// Runs the HQL from getQueryInstances, inside a transaction.
						return session.createQuery(getQueryInstances()).list(); 
					}
				}, null);
			} else {
				lst = new ArrayList<String>();
			}
		}

		@Override
		public int getRowCount() {
			if (lst == null) {
				return 0;
			} else {
				return lst.size();
			}
		}

		@Override
		public int getColumnCount() {
			return 1;
		}
		
		@Override
		public String getColumnName(int column) {
			return "URI";//$NON-NLS-1$
		}
		
		@Override
		public Object getValueAt(int row, int column) {
			return getInstance(row);
		}

		/**
		 * @param row in table
		 * @return URI of the instance in a certain row, or null if an error occurs
		 */
		public String getInstance(int row) {
			try {
				// An invalid row shows the error and returns null instead of throwing.
				return lst.get(row).toString();
			} catch (Exception e) {
				ExceptionDialog.showMessage(e);
				return null;
			}
		}

		/**
		 * updates the instances
		 */
		public void update() {
			try {
				readFromDatabase();
			} catch (HibernateException e) {
				lst = new ArrayList<String>();
				getBtnProcessAll().setEnabled(false);
				JOptionPane.showMessageDialog(getFrameForDialogs(), "Invalid query to obtain instances from the database\n"
														      + "Please review Options > Query Instances...",
														      "Error",
														      JOptionPane.ERROR_MESSAGE);
			}
			fireTableDataChanged();
		}
	}
	
	private class ExtractionDimensionsTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1843121455265143087L;
		/**
		 * A live reference to the selected extraction's own set, so adding or removing here
		 * changes the extraction directly.
		 */
		private Set<ExtractionDims> extractionDims = null;
	
		@Override
		public int getRowCount() {
			if (extractionDims == null) {
				return 0;
			}
			return extractionDims.size();
		}
	
		@Override
		public int getColumnCount() {
			return 2;
		}
	
		@Override
		public Object getValueAt(int row, int column) {
			ExtractionDims ed = getExtractionDimRow(row);
			if (column == 0) {
				// Each cell is rendered through qnameToString, which may query the database for
				// prefixes.
				return qnameToString(ed.getDimension());
			}
			if (column == 1) {
				return qnameToString(ed.getMember());
			}
			return "";//$NON-NLS-1$
		}
		
		@Override
		public String getColumnName(int column) {
			if (column == 0) {
				return "Dimension";//$NON-NLS-1$
			}
			if (column == 1) {
				return "Member";//$NON-NLS-1$
			}
			return super.getColumnName(column);
		}
		
		/**
		 * Binds to the set of the extraction currently selected in the tree, creating and
		 * attaching an empty set when it has none. When no extraction is selected, it unbinds and
		 * reports the old rows as deleted.
		 */
		public void updateExtraction() {
			TreePath path = getTreeExtractionGroups().getSelectionPath();
			Object leaf = null;
			if (path != null) {
				leaf = path.getLastPathComponent();
			}
			if (leaf instanceof ExtractionTreeItem) {
				ExtractionTreeItem ex = (ExtractionTreeItem) leaf;
				extractionDims = ex.ex().getExtractiondims();
				if (extractionDims == null) {
					extractionDims = new HashSet<ExtractionDims>();
					ex.ex().setExtractiondims(extractionDims);
				}
				fireTableDataChanged();
			} else {
				if (extractionDims != null) {
					int msize = extractionDims.size();
					extractionDims = null;
					if (msize > 0) {
						fireTableRowsDeleted(0, msize - 1);
					}
				}
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		/**
		 * @param row
		 * @return extraction in a row
		 */
		public ExtractionDims getExtractionDimRow(int row) {
			// Rows are positions in the set's iteration order. Row 2 skips two elements and
			// returns the third. Indices stay meaningful only while the set is unchanged, and a
			// row past the end makes the iterator throw.
			Iterator<ExtractionDims> it = extractionDims.iterator();
			while (row>0) {
				it.next(); row--;
			}
			return it.next();
		}

		/**
		 * @param edim extraction to update in row
		 * @param row row
		 */
		public void setExtractionDimRow(ExtractionDims edim, int row) {
			// A null pair deletes the row. A row index at or past the count appends. Anything else
			// updates the existing pair in place when it differs. The pair, when not null, and the
			// selected extraction are then saved. For example, with 2 rows, a call at row 2
			// inserts a third row.
			if (edim == null) {
				if (extractionDims.remove(getExtractionDimRow(row))) {
					mustUpdate = true;
					mustRebuildModel = true;
					fireTableRowsDeleted(row, row);
				}
			} else if (extractionDims.size() <= row) {
				// If an equal pair is already present, nothing is flagged or fired, but the saves
				// below still run.
				if (extractionDims.add(edim)) {
					mustUpdate = true;
					mustRebuildModel = true;
					fireTableRowsInserted(row, row);
				}
			} else {
				if (!getExtractionDimRow(row).equals(edim)) {
					ExtractionDims ed = getExtractionDimRow(row);
					ed.setDimension(edim.getDimension());
					ed.setMember(edim.getMember());
					mustUpdate = true;
					mustRebuildModel = true;
					fireTableRowsUpdated(row, row);
				}
			}
			wrapInSession(new SqlMethod() {
				@Override
				public Object sql(Session ses, Object obj) {
					if (obj != null) {
						ses.saveOrUpdate(obj);
					}
					return null;
				}
			}, edim);
			TreePath path = getTreeExtractionGroups().getSelectionPath();
			Object leaf = null;
			if (path != null) {
				leaf = path.getLastPathComponent();
			}
			if (leaf instanceof ExtractionTreeItem) {
				Extraction ex = (Extraction) ((ExtractionTreeItem) leaf).getUserObject();
				wrapInSession(new SqlMethod() {
					@Override
					public Object sql(Session ses, Object obj) {
						ses.saveOrUpdate(obj);
						return null;
					}
				}, ex);
			}
		}
	}

	private class PrepareGUIForLongTask implements GUITask {
		@Override
		public void runInSwingThread() {
			// The flag is set before the event so listeners disable their widgets. A new or edited
			// extraction at the current path is then validated before the background work starts.
			bLongTaskRunning = true;
			firePropertyChange(LONGTASKRUNNING, false, true);
			if (mustUpdate || isNew) {
				preUpdate(newPath);
			}
		}
	}

	private class AtEndLongTask implements GUITask {
		@Override
		public void runInSwingThread() {
			// Clears the flag and tells listeners, which re-enable their widgets.
			bLongTaskRunning = false;
			firePropertyChange(LONGTASKRUNNING, true, false);
		}
	}

	/**
	 * transfer handler to receive items from simpler
	 */
	private class XBRLConceptTreeTransferHandleLocal extends TransferHandler {
		private static final long serialVersionUID = 6531978996490904214L;

		@Override
		public boolean canImport(TransferSupport support) {
			// Only the concept-tree flavor is accepted.
			return support.isDataFlavorSupported(XBRLConceptTreeDataFlavor.Instance);
		}

		@Override
		public boolean importData(TransferSupport support) {
			if (!canImport(support)) {
				return false;
			}		
			
			ExtractionGroup egroup = null;
			ExtractionGroupTreeItem groupItem = null;
			
			// The target group is read from index 1 of the path under the drop point, whether a
			// group or one of its extractions was hit. Dropping on empty space leaves no group, so
			// recursiveProcess creates groups.
			DropLocation dropLocation = getTreeExtractionGroups().getDropLocation();
			if (dropLocation != null) {
				Point p = dropLocation.getDropPoint();
				TreePath pathForLocation = getTreeExtractionGroups().getPathForLocation(p.x, p.y);
				
				if (pathForLocation != null) {
					Object [] levels = pathForLocation.getPath();
					if (levels.length > 1) {
						groupItem = (ExtractionGroupTreeItem) levels[1];
						egroup = (ExtractionGroup) groupItem.getUserObject();
						Session ses = dataAccess.getSession();
						if (!ses.contains(egroup)) {
							egroup = (ExtractionGroup) ses.merge(egroup);
						}
					}
				}
			}
			
			XBRLConceptTreeArray xmla = null;
			
			try {
				if (support.getTransferable().isDataFlavorSupported(XBRLConceptTreeDataFlavor.Instance)) {
					xmla = (XBRLConceptTreeArray) support.getTransferable().getTransferData(XBRLConceptTreeDataFlavor.Instance);
				}
				
				// The whole dropped forest is walked, and the rebuild flag is set so the engine
				// picks up the new extractions.
				recursiveExploreIncomingTree(egroup, groupItem, xmla);

				mustRebuildModel = true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UnsupportedFlavorException e) {
			}
			return false;
		}

		/**
		 * navigates the array which represents the items and subitems of the tree
		 * 
		 * @param egroup current group being processed
		 * @param groupItem current group item being processed
		 * @param xmla items to process
		 */
		private void recursiveExploreIncomingTree(ExtractionGroup egroup, ExtractionGroupTreeItem groupItem, XBRLConceptTreeArray xmla) {
			// Each top-level node is processed in order with the same starting group.
			Iterator<XBRLConceptTreeNode> iterator = xmla.iterator();
			while (iterator.hasNext()) {
				XBRLConceptTreeNode xctn = iterator.next();
				recursiveProcess(egroup, groupItem, xctn);
			}
		}

		/**
		 * A concept not found in the database is skipped, but its children are still processed.
		 * With no group yet, an abstract concept starts a group named after it and a concrete one
		 * starts a "GroupN" group; the new group is selected and used for the rest of this branch.
		 * Each concrete concept becomes an extraction with free dummy names. For example, abstract
		 * Assets holding Cash and Inventory, dropped on empty space, gives group "Assets" with
		 * Table1/Column 1 and Table2/Column 2 when those are unused.
		 */
		private void recursiveProcess(ExtractionGroup egroup, ExtractionGroupTreeItem groupItem, XBRLConceptTreeNode xctn) {
			XBRLConceptQName concept = xctn.getConceptNode();
			
			XBRLConcept conceptFromQName = getConceptFromQName(concept);
			if (conceptFromQName == null) {
				// A concept that is not stored is skipped; its children are still imported.
				for (int i=0; i<xctn.getChildCount(); i++) {
					recursiveProcess(egroup, groupItem, (XBRLConceptTreeNode) xctn.getChildAt(i));
				}
				return;
			}
			if (conceptFromQName.is_abstract() && egroup == null) {
				egroup = createExtractionGroup(conceptFromQName.getConceptName());
				TreePath newPath2 = addExtractionGroupToTree(egroup);
				getTreeExtractionGroups().setSelectionPath(newPath2);
				groupItem = (ExtractionGroupTreeItem) newPath2.getPath()[1];
			} else if (!conceptFromQName.is_abstract() && egroup == null) {
				if (!conceptFromQName.is_abstract()) {
					egroup = createExtractionGroup(getDummyGroupName());
					TreePath newPath = addExtractionGroupToTree(egroup);
					getTreeExtractionGroups().setSelectionPath(newPath);
					groupItem = (ExtractionGroupTreeItem) newPath.getPath()[1];
				}
			}
			if (egroup != null && !conceptFromQName.is_abstract()) {
				// Numeric when bits 3 to 6 of the type (mask 0x78) equal 1; for example, type 8
				// gives 1 and is numeric, while type 16 gives 2 and is not.
				boolean numeric = ((concept.getType()&0x78)>>3)==1;
				// The dummy names are recomputed for each concept. In a group created during this
				// drop, the extraction just added by createExtraction is already in the scanned
				// lists, so consecutive concepts get consecutive numbers.
				Extraction newDummyEx = createExtraction(egroup, conceptFromQName, getDummyTableName(), getDummyColumnName(), numeric);
				addExtractionToTree(groupItem, newDummyEx);
			}
			
			for (int i=0; i<xctn.getChildCount(); i++) {
				recursiveProcess(egroup, groupItem, (XBRLConceptTreeNode) xctn.getChildAt(i));
			}
		}
	}

	private class DataTypeModel extends DefaultComboBoxModel<String> {
		private static final long serialVersionUID = 109630425064460151L;

		DataTypeModel() {
			// The index order is significant: 0 Text, 1 Numeric, 2 Fact ID. updateExtraction and
			// focusLostOnDataType both map data-type values to these positions.
			super(new String[]{"Text", "Numeric", "Fact ID"});//$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private JSeparator getSeparator() {
		if (separator == null) {
			separator = new JSeparator();
		}
		return separator;
	}
	private JSeparator getSeparator_1() {
		if (separator_1 == null) {
			separator_1 = new JSeparator();
		}
		return separator_1;
	}

	/**
	 * This method initializes mntmUserDataModel	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getMntmUserDataModel() {
		if (mntmUserDataModel == null) {
			mntmUserDataModel = new JMenuItem(Messages.getString("DatabaseExtractor.mntmUserDataModel.text"));//$NON-NLS-1$
			mntmUserDataModel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The dialog is seeded with the current jars and classes. Status 0 accepts:
					// the list is stored in the properties, saved, and the classes are loaded into
					// the application.
					DlgUserDataModel dlgUserDataModel2 = getDlgUserDataModel();
					dlgUserDataModel2.setExternalJars(getUserDataModelApp().getExternalJarAndClasses());
					dlgUserDataModel2.setVisible(true);
					if (dlgUserDataModel2.getStatus() == 0) {
						getUserDataModelApp().setExternalJarAndClasses(dlgUserDataModel2.getExternalJars());
						getUserDataModelApp().externalJarAndClassesToProperties();
						saveProperties();
						getUserDataModelApp().loadRegisteredClassesToApplication();
					}
				}
			});
        	// Disabled while a long task runs, so the class set does not change during processing.
        	addPropertyChangeListener(LONGTASKRUNNING, new PropertyChangeListener() {
        		@Override
        		public void propertyChange(PropertyChangeEvent event) {
        			mntmUserDataModel.setEnabled(!bLongTaskRunning);
        		}
        	});
		}
		return mntmUserDataModel;
	}

	/**
	 * creates a thread to rebuild the model using the interactive GUI dialog
	 * 
	 * @param prepareGUI method to execute to GUI just before moving to a threaded execution place due to long load
	 * @param runAfter method to execute once the loading ends
	 */
	private Thread rebuildModelInThreadAndGui(GUITask prepareGUI, GUITask runAfter) {

		// Null tasks default to the standard busy-flag setters. The engine is rebuilt only when
		// mustRebuildModel is set, and the progress bar then jumps to 100. The started daemon
		// thread is returned.
		final DTSLoadingBar pgui = new DTSLoadingBar(getFrameForDialogs());
        pgui.hideStopButton();
        
        if (prepareGUI == null) {
        	prepareGUI = new PrepareGUIForLongTask();
        }

        if (runAfter == null) {
        	runAfter = new AtEndLongTask();
        }
        
		Thread myThread = new Thread(new BackgroundProcessWithGui(prepareGUI, new RunInThisThread() {
			@Override
			public void run() {
		        pgui.setVisible(true);
		        try {
		        	if (mustRebuildModel) {
		        		pgui.setMessage("Rebuilding database model", "");
		        		rebuildModel();
		        	}
		        	pgui.setValue(100);
				} finally {
		            pgui.setVisible(false);
				}
			}
		}, runAfter), "UpdateDatabase");//$NON-NLS-1$
		myThread.setDaemon(true);
		myThread.start();
		return myThread;
	}

	/**
	 * @return dialog for user data model
	 */
	private DlgUserDataModel getDlgUserDataModel() {
		if (dlgUserDataModel == null) {
			dlgUserDataModel = new DlgUserDataModel(getFrameForDialogs());
		}
		return dlgUserDataModel;
	}

	/**
	 * This method initializes mntmRebuildModel	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getMntmRebuildModel() {
		if (mntmRebuildModel == null) {
			mntmRebuildModel = new JMenuItem(Messages.getString("DatabaseExtractor.mntmRebuildModel.text"));//$NON-NLS-1$
			// Also enabled when no engine exists at all, so the user can retry creating one.
			mntmRebuildModel.setEnabled(isDbOk() || dataAccess == null);
			PropertyChangeListener pcl = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
				        	mntmRebuildModel.setEnabled(!bLongTaskRunning && (isDbOk() || dataAccess == null));
						}
					});
				}
			};
			addPropertyChangeListener(LONGTASKRUNNING, pcl);
			addPropertyChangeListener("databaseAvailable", pcl);
			mntmRebuildModel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
        			// The flag is forced on because rebuildModelInThreadAndGui only rebuilds when
        			// it is set.
        			mustRebuildModel = true;
        			rebuildModelInThreadAndGui(null, null);
				}
			});
		}
		return mntmRebuildModel;
	}
	
	/**
	 * this action is executed by any selection of exit from the main GUI 
	 */
	private class ExitAction extends AbstractAction {
		private static final long serialVersionUID = -3930248316827032989L;

		private ExitAction() {				
		    super(Messages.getString("DatabaseExtractor.MntmExit.text"));//$NON-NLS-1$
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			// Any edit still pending in the table or column field or the combo is flushed first,
			// with onOldItem true, so it is written to the extraction at oldPath.
			if (executeColumnFocusLost) {
				focusLostOnColumn(true);
			}
			if (executeTableFocusLost) {
				focusLostOnTable(true);
			}
			if (executeCmbDataTypeFocusLost) {
				focusLostOnDataType(true);
			}
			// The current extraction is validated; the result is not used to cancel exit.
			preUpdate(newPath);
			if (mustRebuildModel) {
				if (JOptionPane.showConfirmDialog(getInstance(),
												  "Model has changed\n"
												  + "Rebuild model before exit?",
												  "Action required",
												  JOptionPane.YES_NO_OPTION,
												  JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
					// With a rebuild requested, exit is deferred to the end-of-task step. super
					// runs first so the busy flag is cleared before the window is disposed.
					rebuildModelInThreadAndGui(null, new AtEndLongTask() {
						@Override
						public void runInSwingThread() {
							super.runInSwingThread();
							appExit();
						}
					});
				} else {
					appExit();
				}
			} else {
				appExit();
			}
		}

		/**
		 * Live location and size are copied into the fields, written to the properties and saved
		 * before dispose. The worker threads are daemons, so they do not keep the JVM running.
		 */
		private void appExit() {
			Window fframe = getFrameForDialogs();
			mainWndPosition = fframe.getLocationOnScreen();
			mainWndSize = fframe.getSize();
			positionAndSizeToProperties();
			saveProperties();
			dispose();
		}
	}
}
