/*
 * Main window of a tool that compares two XBRL DTSs and edits a versioning report built from their
 * differences. Two tree views show the FROM and TO DTSs, an event tree lists the differences found
 * by the processor's comparator, and two more trees hold the report's actions and assignments.
 * DTSs load on background threads. When a load finishes, the matching side is set on the
 * comparator, the comparison reruns and the trees reload on the Swing event thread. Popup menus on
 * the action and assignment trees record the clicked node in lastNode and lastNodeType, and the
 * shared Add, Edit and Delete items then act on that node. Settings such as owner, company name
 * and schema locations live in a per-user properties file, which is read before the processor is
 * built and written back whenever a setter changes one of them.
 */
package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.comparator.tree.EventEditor;
import com.elbeno.xbrl.comparator.tree.EventRenderer;
import com.elbeno.xbrl.comparator.tree.EventTreeModel;
import com.elbeno.xbrl.comparator.tree.EventTreeNode;
import com.elbeno.xbrl.gui.basic.AppContext;
import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.gui.interfaces.HasErrorsHandler;
import com.elbeno.xbrl.gui.interfaces.HasProperties;
import com.elbeno.xbrl.gui.interfaces.HasReceiveXBRLLoadingEvents;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.tree.DTSContainerPointer;
import com.elbeno.xbrl.tree.DTSContainerXMLDocument;
import com.elbeno.xbrl.tree.ShowDTSRender;
import com.elbeno.xbrl.tree.versioning.DTSTreeModel;
import com.elbeno.xbrl.uitools.ComposeDTS;
import com.elbeno.xbrl.uitools.DTSLoadingBar;
import com.elbeno.xbrl.uitools.DlgValidationErrors;
import com.elbeno.xbrl.util.LoadDTSInThread;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.XMLTools;
import com.elbeno.xbrl.versioning.Action;
import com.elbeno.xbrl.versioning.Assignment;
import com.elbeno.xbrl.versioning.EventGroup;
import com.elbeno.xbrl.versioning.ReportWriter;
import com.elbeno.xbrl.versioning.VlVersioningProcessor;
import com.rs.lic.LicenseErrorDialog;
import com.rs.lic.LicenseVerificationException;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DropMode;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Level;

/**
 * This class represent the main window of the Comparison of two DTSs.
 * <P>
 * Comparison produces a number of events each of which can be associated with a number of items in two DTSs.
 * This window represents three high level GUI components that allow the creation of the versioning report:
 * <ul>
 * <li>DTSs individual views
 * <li>Transformation events
 * <li>Actions
 * <li>Assigments
 * </ul>
 * <p>
 * Normally a new versioning report will be created as follows:
 * <ul>
 * <li>Open a DTS for the source version of the taxonomy
 * <li>Open a DTS for the target version of the taxonomy
 * <li>Compare the two DTSs
 * <li>Use the event window to add/remove actions, events groups and assigments to the versioning report
 * </ul>
 * <p>
 * If a version report exists then it can be opened and edited
 * <ul>
 * <li>Open a DTS for the source version of the taxonomy
 * <li>Open a DTS for the target version of the taxonomy
 * <li>Open the versioning report.
 * <li>Use the DTS views and the event views to edit choose choices made by the report.
 * </ul>
 */
public class CompareDTS extends JFrame  implements HasErrorsHandler, HasReceiveXBRLLoadingEvents, HasProperties {

	private static final long serialVersionUID = -5337747300020356362L;

	/**
	 * XHTML namespace given to every element of the HTML comparison page built by the Write Report
	 * in HTML item and reportTree.
	 */
	private final static String XHTMLNS = "http://www.w3.org/1999/xhtml";

	/**
	 * Base name of the settings file. main replaces it when -p is given, and this must happen
	 * before the constructor runs because loadProperties reads it there. getUserPropertiesFileName
	 * turns it into the per-user path, and the bare name is also checked as a legacy file in the
	 * working directory.
	 */
	private static String propertiesFileName = "VersioningReportEditor.properties";

	/**
	 * Keys of the settings file. The property getters and setters below use the same strings as
	 * literals, so a key changed here must be changed there too.
	 */
	public static final String OWNER_PROPERTY_NAME = "Owner";
	public static final String EMAIL_PROPERTY_NAME = "Email";
	public static final String VERSIONING_XSLT_URI_PROPERTY_NAME = "ConfSuiteTestcaseXSLTUri";
	public static final String COMPANY_NAME_PROPERTY_NAME = "CompanyName";
	public static final String SCHEME_PROPERTY_NAME = "Scheme";
	public static final String VERSIONING_DTS_PROPERTY_NAME = "VersioningDTSUri";
	public static final String VERSIONING_CONF_SUITE_PROPERTY_NAME = "ConfSuiteSchemaUri";

	private JPanel jContentPane = null;
	private JSplitPane jDTSsPane = null;

	/** divides the DTSs view horisontally and the events vertically */
	private JSplitPane jVertPane = null;
	private JSplitPane jEventsAssigActionsPane = null;
	private JTree jToDTSTree = null;
	private JTree jAssignmentsTree = null;

	private JScrollPane jScrollPaneToDTS = null;
	private JScrollPane jScrollPaneFromDTS = null;
	private JScrollPane jDiffScrollPane = null;
	private JScrollPane jAssigmentsScrollPane = null;
	private JTree jDiffTree = null;
	private JTree jFromDTSTree = null;
	private JMenuBar jJMenuBar = null;
	private JMenu jMenu = null;
	private JMenuItem jMenuOpenLeft = null;
	private JMenuItem jMenuOpenRight = null;
	private JMenuItem jMenuCompare = null;
	private JMenuItem jMenuExit = null;
	private JMenuItem jMenuNew = null;
	private JMenuItem jMenuOpenLaunchFile = null;

	// Model
	private VlVersioningProcessor vp = null;
	private JMenu jMenuOptions = null;
	/**
	 * Newest FROM load task. loadingFinished ignores any task that is not the one stored here and
	 * clears the field once the DTS is applied, so null means no FROM load is pending.
	 */
	private LoadDTSInThread ldLeft = null;
	/**
	 * Newest TO load task, kept under the same rules as ldLeft but for the right side.
	 */
	private LoadDTSInThread ldRight = null;
	private JMenuItem jMenuWriteHTMLReport = null;
	private JMenuItem jMenuWriteReportXBRL = null;
	private JMenu jMenuReport = null;
	private JMenuItem jMenuEditNsMap = null;
	private JMenuItem jMenuEditRoleMap = null;
	private JMenuItem jMenuEditReportProps = null;
	private EditReportProps editReportProps = null;

	/**
	 * Live settings shared by the getters and setters below. loadProperties fills it from the
	 * file, or createDefaultProperties fills it when no file can be opened.
	 */
	private Properties properties = new Properties();

	// Report properties
	private String startDate = null;
	/**
	 * Report context dates, all set to today in yyyy-MM-dd form by the constructor and changed
	 * through the setters. ReportWriter receives the start, end and instant dates when an XBRL
	 * report is written.
	 */
	private String endDate = null;
	private String instantDate = null;

	private EditRoleMap editRoleMap = null;
	private EditNsMap editNsMap = null;
	private EditResourceMap editResourceMap = null;
	private EditConceptMap editConceptMap = null;
	private JMenuItem jMenuEditConceptMap = null;
	private JMenuItem jMenuEditResourceMap = null;
	private JMenuItem jMenuAdvancedGUI = null;
	private JSplitPane jAssignmentActionsSplitPane = null;
	private JScrollPane jActionsScrollPane = null;
	private JTree jActionsTree = null;
	private JMenuItem jMenuAddAssignment = null;
	private JMenuItem jMenuAddAction = null;
	private JMenuItem jMenuItemAddAssignment = null;
	private JMenuItem jMenuItemAddEventsGroup = null;
	/**
	 * Node on which a popup menu was last opened in the actions or assignments tree, or null for
	 * empty space. The Add events group, Edit and Delete items act on it. Both trees share this
	 * field and lastNodeType, so each item checks the type before casting.
	 */
	private MutableTreeNode lastNode = null;
	/** One of NODE_NONE, NODE_ACTION, NODE_EVENTSGROUP, NODE_EVENT, NODE_ASSIGNMENT
	 * indicating what kind of node lastNode is */
	private int lastNodeType;
	private static final int NODE_NONE = -1;
	private static final int NODE_ACTION = 0;
	private static final int NODE_EVENTSGROUP = 1;
	private static final int NODE_EVENT = 2;
	private static final int NODE_ASSIGNMENT = 3;
	private JMenuItem jMenuItemDelete = null;
	private JMenuItem jMenuItemDeleteAssignment = null;
	private JMenuItem jMenuItemAddAction = null;
	private JMenuItem jMenuItemEdit = null;
	private JMenuItem jMenuItemEditAssignment = null;
	private JMenuItem jMenuOpenVersioningReport = null;
	private JMenuItem jMenuWriteLaunchFile = null;
	private JMenuItem jMenuShowAllEvents = null;
	private JMenuItem jMenuHideAllEvents = null;
	private JMenu jMenuShowHideEvents = null;
	/**
	 * One check item per entry of Event.eventName, at the same index. The event tree model is
	 * built with this array, and the Show or Hide Events menu lists only the entries from index 1
	 * up.
	 */
	private JCheckBoxMenuItem[] jMenuEventShowHide = null;
	private JCheckBoxMenuItem jMenuRemoveDocumentedEvents = null;
	private JCheckBoxMenuItem jMenuShowOnlyEventsRelatedToSelectedConcept = null;
	/**
	 * Attached to the FROM tree only while the filter option is checked. It narrows the event tree
	 * to the documents that hold the selected FROM nodes and then reloads it. When the selection
	 * is cleared, it passes null as the filter.
	 */
	private TreeSelectionListener tslLeft = new TreeSelectionListener() {
		public void valueChanged(TreeSelectionEvent evt) {
			// set the DTS node in the event tree model
			Event.EventNode[] nodes = getPointed(evt);
			((EventTreeModel)getJDiffTree().getModel()).setLeftFilter(nodes);
			((EventTreeModel)getJDiffTree().getModel()).reload();
		}
	};
	/**
	 * Same as tslLeft, but for the TO tree, and it sets the right filter instead of the left one.
	 */
	private TreeSelectionListener tslRight = new TreeSelectionListener() {
		public void valueChanged(TreeSelectionEvent evt) {
			// set the DTS node in the event tree model
			Event.EventNode[] nodes = getPointed(evt);
			((EventTreeModel)getJDiffTree().getModel()).setRightFilter(nodes);
			((EventTreeModel)getJDiffTree().getModel()).reload();
		}

	};
	/**
	 * Attached to the FROM tree while Link the DTS to the Events is checked. For each selected
	 * node it finds the enclosing document and selects every event tree path whose event has that
	 * document as its FROM side. When nothing is selected, an empty path array is passed.
	 */
	private TreeSelectionListener stslLeft = new TreeSelectionListener() {
		public void valueChanged(TreeSelectionEvent evt) {
			// select the events related to the selected DTS nodes
			Event.EventNode[] nodes = getPointed(evt);
			Vector<TreePath> v = new Vector<TreePath>();
			if (nodes != null) {
				DefaultMutableTreeNode root = ((EventTreeModel)getJDiffTree().getModel()).getRoot();
				for (int i = 0; i < nodes.length; i++) {
					collectPaths(root, nodes[i], v);
				}
			}
			getJDiffTree().setSelectionPaths(v.toArray(new TreePath[v.size()]));
		}
	};
	private JCheckBoxMenuItem jMenuShowLoadingLogWindow = null;
	private JCheckBoxMenuItem jMenuLinkDTSWithEvents = null;
	/**
	 * Installed on the event tree from the start and detached while Link the DTS to the Events is
	 * checked. Selecting an event selects its matching nodes in both DTS trees (side 0 in FROM,
	 * side 1 in TO) and scrolls each tree to its first match. A side with no match keeps its old
	 * selection, and nodes that are not EventTreeNode are ignored.
	 */
	private TreeSelectionListener ntsl =  new TreeSelectionListener() {
		public void valueChanged(TreeSelectionEvent evt) {
			Object object = evt.getPath().getLastPathComponent();
			if (!(object instanceof EventTreeNode)) {
				return;
			}
			// get the possible selection paths
			Event e = ((EventTreeNode)object).getEvent();

			// search for matches in the from dts
			JTree jTree = getJFromDTSTree();
			TreePath[] pathsToSelect = ((DTSTreeModel) jTree.getModel()).getPathTo(e, 0);
			if (pathsToSelect != null) {
				jTree.setSelectionPaths(pathsToSelect);
				updateScroll(getJFromDTSScrollPane(), jTree, pathsToSelect[0]);
			}

			// search for matches in the to dts
			jTree = getJToDTSTree();
			pathsToSelect = ((DTSTreeModel) jTree.getModel()).getPathTo(e, 1);
			if (pathsToSelect != null) {
				jTree.setSelectionPaths(pathsToSelect);
				updateScroll(getJToDTSScrollPane(), jTree, pathsToSelect[0]);
			}
		}
	};

	/* The windows that display the loading of the DTSs in progress */
	private DTSLoadingBarInterface leftLdBar = null;
	private DTSLoadingBarInterface rightLdBar = null;
	

	// IMPLEMENTING TASKLISTENER
	// listens to the end of loading of the DTSs in background
	/** Key to link the DTS to the position in the GUI */ 
	private final static String DTS_POSITION = "com.elbeno.xbrl.loadThread.property.position";
	/**
	 * Positions are stored as strings under DTS_POSITION in each load task's properties and parsed
	 * back in loadingFinished.
	 */
	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	
	/**
	 * Called when a background load started by Open FROM or Open TO ends. The position read from
	 * the task picks the side. The loading bar is hidden on the event thread, the loaded DTS goes
	 * to the comparator, and doCompare reruns the comparison.
	 */
	public void loadingFinished(LoadDTSInThread task, LoadingStatus status) {
		Integer position = Integer.parseInt(task.getProperties().getProperty(DTS_POSITION));
		if (position == LEFT) {
			// A load that a newer FROM load has replaced is dropped, so only the newest sets the
			// FROM side.
			if (ldLeft != task) {
				return;
			}
			// removes the DTS loading bar
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (leftLdBar != null) {
						leftLdBar.setVisible(false);
						leftLdBar = null;
					}
				}
			});

			// gets the DTS
			DTSContainer dts = task.getDts();

			// The new side must be on the comparator before doCompare runs, because doCompare
			// calls compare.
			vp.getComparator().setFromDTS(dts);
			doCompare(position);
			if (ldLeft == task) {
				ldLeft = null;
			}
		}
		// Example: a TO load A is started and then replaced by a second load B. When A ends,
		// ldRight already holds B, so A is dropped and only B's DTS reaches setToDTS.
		if (position == RIGHT) {
			if (ldRight != task) {
				return;
			}
			// removes the DTS loading bar
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (rightLdBar != null) {
						rightLdBar.setVisible(false);
						rightLdBar = null;
					}
				}
			});
			DTSContainer dts = task.getDts();
			vp.getComparator().setToDTS(dts);
			doCompare(position);
			if (ldRight == task) {
				ldRight = null;
			}
		}
	}

	/**
	 * Queues a reload of the DTS tree for the given side, runs the comparison on whatever thread
	 * calls this method, then queues a reload of the event tree. The two reloads run on the Swing
	 * event thread in the order they were queued, so the event tree reload always follows the DTS
	 * tree reload.
	 */
	private void doCompare(final Integer position) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (position == LEFT) {
					((DTSTreeModel)getJFromDTSTree().getModel()).reload();
				}
				if (position == RIGHT) {
					((DTSTreeModel)getJToDTSTree().getModel()).reload();
				}
			}
		});
		vp.getComparator().compare();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((EventTreeModel)getJDiffTree().getModel()).reload();
			}
		});
	}
	// END IMPLEMENTING TASKLISTENER
	
	private static Event.EventNode[] getPointed(TreeSelectionEvent evt) {
		// Maps each selected path to the document of its nearest DTSContainerXMLDocument ancestor,
		// climbing with getParentPath. A path with no such ancestor leaves a null entry, and no
		// selection at all gives null. Example: selecting a concept three levels below a document
		// node yields that document at the same index as the path.
		Event.EventNode[] nodes = null;
		TreePath[] paths = ((JTree)evt.getSource()).getSelectionPaths();
		if (paths != null) {
			nodes = new Event.EventNode[paths.length];
			for (int i = 0; i < paths.length; i++) {
				Object node = paths[i].getLastPathComponent();
				while (node != null) {
					if (node instanceof DTSContainerXMLDocument) {
						nodes[i] = ((DTSContainerXMLDocument)node).getDocument();
						break;
					}
					// The selection array is reused to hold the path being climbed, so after the
					// loop its entries point at document nodes or are null.
					paths[i] = paths[i].getParentPath();
					if (paths[i] != null) {
						node = paths[i].getLastPathComponent();
					} else {
						node = null;
					}
				}
			}
		}
		return nodes;
	}

	/**
	 * Starts the search at each direct child of the event tree root, skipping children that are
	 * not EventTreeNode. Every matching path is appended to v.
	 */
	private void collectPaths(TreeNode parentNode, Event.EventNode target, Vector<TreePath> v) {
		for (int i = 0; i < parentNode.getChildCount(); i++) {
			TreeNode childNode = parentNode.getChildAt(i);
			if (childNode instanceof EventTreeNode) {
				recurseCollectPaths(target, (EventTreeNode) childNode, v);
			}
		}
	}

	/**
	 * Depth-first search for events whose FROM node equals target. A matching node is added and
	 * its children are not searched, so when an event and its child both match, only the parent's
	 * path is collected. A null target, which comes from a selection with no document ancestor,
	 * adds nothing.
	 */
	private void recurseCollectPaths(Event.EventNode target, EventTreeNode node, Vector<TreePath> v) {
		if (target == null) {
			return;
		}
		if (target.equals(node.getEvent().getFrom())) {
			// add the path
			v.add(new TreePath(((EventTreeModel) getJDiffTree().getModel()).getPathToRoot(node)));
		} else {
			// recurse
			for (int j = 0; j < node.getChildCount(); j++) {
				recurseCollectPaths(target, node.getChildAt(j), v);
			}
		}
	}

	/**
	 * Returns the single processor built in the constructor. The trees, the editor dialogs and
	 * main all reach comparator state through it.
	 */
	public VlVersioningProcessor getVersioningProcessor() {
		return this.vp;
	}

	public CompareDTS() throws LicenseVerificationException {
		// The processor takes its URIs and report author from the properties, so they are read first.
		loadProperties();
		// Order matters: initialize runs last because the lazily built trees and models read vp.
		vp = new VlVersioningProcessor(getVersioningSchema(), getConfSuiteVersioningSchema());
		// Email, owner and the testcase XSLT location are copied into the processor once. Later
		// edits to the properties object do not reach the processor through this class.
		vp.setEmail(getProperties().getProperty("Email"));
		vp.setOwner(getProperties().getProperty("Owner"));
		vp.setVersioningTestCaseXSLTUri(getProperties().getProperty("ConfSuiteTestcaseXSLTUri"));
		// Start, end and instant dates all begin as today's date in yyyy-MM-dd form.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date today = new Date(System.currentTimeMillis());
		startDate = sdf.format(today);
		endDate = sdf.format(today);
		instantDate = endDate;
		initialize();
	}


	// PROPERTIES

	private void createDefaultProperties() {
		// Fills the seven settings with placeholder values. loadProperties calls this and then
		// saves the result when no settings file can be opened.
		properties.setProperty("Owner", "ExampleOwner");
		properties.setProperty("Email", "contact@company.example");
		properties.setProperty("CompanyName", "Example Company Ltd.");
		properties.setProperty("Scheme", "http://www.xbrl.org/scheme/company_name");
		properties.setProperty("VersioningDTSUri", "versioning-2008-02-01.xsd");
		properties.setProperty("ConfSuiteSchemaUri", "versioning-conf-suite-2007-11-02.xsd");
		properties.setProperty("ConfSuiteTestcaseXSLTUri", "../conformance-versioning/versioning_testcase.xsl");
	}

	private void loadProperties() {
		// Looks for the per-user settings file first; if it opens, any legacy copy under the bare
		// name in the working directory is deleted. If it is missing, a legacy file is moved to
		// the per-user path. Failing that, settings files from an older folder under the user's
		// home directory are moved over, and the per-user file is opened again. A file that opens
		// but cannot be read ends in a RuntimeException.
		FileInputStream fis = null;
		try {
			String confFileName = RSStaticAndUser.getUserPropertiesFileName(propertiesFileName);
			try {
				fis = new FileInputStream(confFileName);
				File oldFile = new File(propertiesFileName);
				if (oldFile.exists()){
					oldFile.delete();
				}
			} catch (FileNotFoundException e) {
				// Is using the legacy file?
				File oldFile = new File(propertiesFileName);
				File newFile = new File(confFileName);
				if (oldFile.exists()) {
					/* if the old file exists, just rename it. If it doesn't exist the
					* error was not because of the old file not existing but something else. */
					RSStaticAndUser.createRSPropertiesDir();
					// If the file does not end up at the new path, the open below throws
					// FileNotFoundException and the outer handler writes defaults.
					oldFile.renameTo(newFile);
				} else {
					// look for the properties in the old folder of the user's home directory
					File oldMapsDir = new File(System.getProperty("user.home") + File.separator + "ReportingStandardXBRLTools" + File.separator + propertiesFileName);
					if (oldMapsDir.exists()) {
						// moves the property files to the new location
						RSStaticAndUser.updateAllProperityFilesToNewLocation(oldMapsDir.getParentFile(), newFile.getParentFile());
					}
				}
				// This second attempt is still inside the outer try, so a file that is still
				// missing leads to defaults rather than an error.
				fis = new FileInputStream(newFile);
			}
		} catch (FileNotFoundException e) {
			// The defaults are saved at once, so the next start finds a file at the per-user path.
			fis = null;
			createDefaultProperties();
			saveProperties();
			return;
		}
		try {
			// Each failure path below closes the stream and rethrows as an unchecked exception,
			// which makes the constructor fail.
			properties.load(fis);
			fis.close();
		} catch (FileNotFoundException e) {
			if (fis != null) {
				try {
					fis.close();
					fis = null;
				} catch (IOException  ex){}
			}
			throw new RuntimeException("Reading the properties file "+propertiesFileName, e);
		} catch (InvalidPropertiesFormatException e) {
			if (fis != null) {
				try {
					fis.close();
					fis = null;
				} catch (IOException  ex){}
			}
			throw new RuntimeException("Reading the properties file "+propertiesFileName, e);
		} catch (IOException e) {
			if (fis != null) {
				try {
					fis.close();
					fis = null;
				} catch (IOException  ex){}
			}
			throw new RuntimeException("Reading the properties file "+propertiesFileName, e);
		}
		fis = null;
	}

	public void saveProperties() {
		try {
			// Writes every setting to the per-user file, creating its folder first. The stream is
			// closed even when store fails, and errors surface as RuntimeException carrying the
			// bare file name.
			String confFileName = RSStaticAndUser.getUserPropertiesFileName(propertiesFileName);
			RSStaticAndUser.createRSPropertiesDir();
			
			FileOutputStream fos = new FileOutputStream(confFileName);
			try {
				properties.store(fos, "Properties file for the Versioning Report Editor");
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Writing the properties file "+propertiesFileName, e);
		} catch (IOException e) {
			throw new RuntimeException("Writing the properties file "+propertiesFileName, e);
		}
	}

	/**
	 * @return  the property
	 */
	public Properties getProperties() {
		// Returns the live object, so changes made through it are not saved until saveProperties
		// is called.
		return this.properties;
	}

	/**
	 * @param s the property
	 */
	public void setCompanyName(String s) {
		// Each setter writes the whole file at once. If the write fails, the setter throws after
		// the in-memory value has already changed.
		this.properties.setProperty("CompanyName", s);
		saveProperties();
	}

	public String getCompanyName() {
		return properties.getProperty("CompanyName");
	}

	/**
	 * @param s the property
	 */
	public void setScheme(String s) {
		this.properties.setProperty("Scheme", s);
		saveProperties();
	}

	public String getScheme() {
		return properties.getProperty("Scheme");
	}


	/**
	 * @param s the property
	 */
	public void setVersioningSchema(String s) {
		// Changing this setting does not rebuild the processor, which read the schema location
		// only once, in the constructor.
		this.properties.setProperty("VersioningDTSUri", s);
		saveProperties();
	}

	public String getVersioningSchema() {
		return properties.getProperty("VersioningDTSUri");
	}

	/**
	 * Read only when the processor is built in the constructor.
	 */
	private String getConfSuiteVersioningSchema() {
		return properties.getProperty("ConfSuiteSchemaUri");
	}
	
	// END PROPERTIES
	/** 
	 * This method initializes this
	 *
	 */
	private void initialize() {
        // Sets the window size, loads icons at five sizes from classpath resources named by size,
        // then builds the menu bar before the content pane. The lazy getters make sure the menu
        // and the event tree end up with the same shared check items whichever is built first.
        this.setSize(980, 700);
        ArrayList<Image> iconImages = new ArrayList<Image>();
        for (int i : new int[] { 16, 24, 32, 48, 64 }) {
			URL url = CompareDTS.this.getClass().getClassLoader().getResource("wi0047-" + i + ".png");
			iconImages.add(Toolkit.getDefaultToolkit().getImage(url));
        }
        this.setIconImages(iconImages);
        this.setJMenuBar(getJJMenuBar());
        this.setContentPane(getJContentPane());
        this.setTitle("DTS Comparator");
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJVertPane(), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jVertPane
	 *
	 * @return javax.swing.JSplitPane
	 */
	private JSplitPane getJVertPane() {
		// The top half holds the two DTS trees side by side and the bottom half holds the events,
		// actions and assignments. The divider starts 480 pixels down.
		if (jVertPane == null) {
			jVertPane = new JSplitPane();
			jVertPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			jVertPane.setDividerLocation(480);
			jVertPane.setDividerSize(6);
			jVertPane.setLeftComponent(getJMainPane());
			jVertPane.setRightComponent(getJReportSplitPane());
		}
		return jVertPane;
	}

	/**
	 * This method initializes jDiffScrollPane
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJDiffEventsPane() {
		if (jDiffScrollPane == null) {
			jDiffScrollPane = new JScrollPane();
			jDiffScrollPane.setViewportView(getJDiffTree());
		}
		return jDiffScrollPane;
	}

	/**
	 * This method initializes jDTSsPane
	 *
	 * @return javax.swing.JSplitPane
	 */
	private JSplitPane getJMainPane() {
		// FROM tree on the left and TO tree on the right, with the divider 480 pixels from the
		// left edge.
		if (jDTSsPane == null) {
			jDTSsPane = new JSplitPane();
			jDTSsPane.setDividerLocation(480);
			jDTSsPane.setDividerSize(6);
			jDTSsPane.setLeftComponent(getJFromDTSScrollPane());
			jDTSsPane.setRightComponent(getJToDTSScrollPane());
		}
		return jDTSsPane;
	}

	/**
	 * This method initializes jEventsAssigActionsPane
	 *
	 * @return javax.swing.JSplitPane
	 */
	private JSplitPane getJReportSplitPane() {
		// Bottom row: events on the left, then a second split holding actions and assignments.
		// Each divider starts 300 pixels in.
		if (jEventsAssigActionsPane == null) {
			jEventsAssigActionsPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			jEventsAssigActionsPane.setDividerLocation(300);
			jEventsAssigActionsPane.setDividerSize(6);
			jEventsAssigActionsPane.setLeftComponent(getJDiffEventsPane());
			jEventsAssigActionsPane.setRightComponent(getJAssignmentActionsSplitPane());
		}
		return jEventsAssigActionsPane;
	}

	/**
	 * This method initializes jAssignmentActionsSplitPane
	 *
	 * @return javax.swing.JSplitPane
	 */
	private JSplitPane getJAssignmentActionsSplitPane() {
		if (jAssignmentActionsSplitPane == null) {
			jAssignmentActionsSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			jAssignmentActionsSplitPane.setDividerLocation(300);
			jAssignmentActionsSplitPane.setDividerSize(6);
			jAssignmentActionsSplitPane.setLeftComponent(getJActionsPane());
			jAssignmentActionsSplitPane.setRightComponent(getJAssignmentsPane());
		}
		return jAssignmentActionsSplitPane;
	}

	/**
	 * This method initializes jAssigmentsScrollPane
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJAssignmentsPane() {
		if (jAssigmentsScrollPane == null) {
			jAssigmentsScrollPane = new JScrollPane();
			jAssigmentsScrollPane.setViewportView(getJAssignmentsTree());
		}
		return jAssigmentsScrollPane;
	}

	/**
	 * This method initializes jAssignmentsTree
	 *
	 * @return javax.swing.JTree
	 */
	JTree getJAssignmentsTree() {
		// The root is hidden, so top-level assignments appear as roots. The model wraps the
		// processor's assignment list, and drops land on an existing node rather than between
		// nodes. The popup listener records the clicked node and its type before it shows the
		// menu.
		if (jAssignmentsTree == null) {
			jAssignmentsTree = new JTree();
			jAssignmentsTree.setRootVisible(false);
			jAssignmentsTree.setShowsRootHandles(true);
			jAssignmentsTree.setCellRenderer(new AssignmentRenderer());
			jAssignmentsTree.setModel(new AssignmentTreeModel((vp==null)?null:vp.getAssignments()));
			jAssignmentsTree.setDropMode(DropMode.ON);
			jAssignmentsTree.setTransferHandler(new AssignmentTransferHandler());
			// Both press and release are checked because platforms differ in which of the two is
			// the popup trigger.
			jAssignmentsTree.addMouseListener(new java.awt.event.MouseAdapter() {
		        @Override
				public void mouseReleased(java.awt.event.MouseEvent e) {
		            maybeShowPopup(e);
		        }

		        @Override public void mousePressed(java.awt.event.MouseEvent e) {
		            maybeShowPopup(e);
		        }

		        private void maybeShowPopup(java.awt.event.MouseEvent e) {
		            if (e.isPopupTrigger()) {
						TreePath tp = jAssignmentsTree.getPathForLocation(e.getX(), e.getY());
						// An assignment node offers Edit and Delete, an action node inside an
						// assignment offers Delete only, and empty space offers Add. A click on
						// any other node type shows no popup.
						if (tp != null && tp.getLastPathComponent() instanceof AssignmentTreeNode) {
							lastNode = (MutableTreeNode) tp.getLastPathComponent();
							lastNodeType = NODE_ASSIGNMENT;
							getJPopupMenuAssignment(true, false, true).show(e.getComponent(), e.getX(), e.getY());
						} else if (tp != null && tp.getLastPathComponent() instanceof ActionTreeNode) {
							lastNode = (MutableTreeNode) tp.getLastPathComponent();
							lastNodeType = NODE_ACTION;
							// deletable flag is set
							getJPopupMenuAssignment(false, false, true).show(e.getComponent(), e.getX(), e.getY());
						} else if (tp == null) {
							// will add a new assignment.
							lastNode = null;
							lastNodeType = NODE_NONE;
							getJPopupMenuAssignment(false, true, false).show(e.getComponent(), e.getX(), e.getY());
						}
		            }
		        }
		    });
			jAssignmentsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			ToolTipManager.sharedInstance().registerComponent(jAssignmentsTree);
		}
		return jAssignmentsTree;
	}

	/**
	 * This method initializes jActionsScrollPane
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJActionsPane() {
		if (jActionsScrollPane == null) {
			jActionsScrollPane = new JScrollPane();
			jActionsScrollPane.setViewportView(getJActionsTree());
		}
		return jActionsScrollPane;
	}

	/**
	 * This method initializes jActionsTree
	 *
	 * @return javax.swing.JTree
	 */
	JTree getJActionsTree() {
		// Actions tree with dragging enabled; its transfer handler receives this window. An action
		// node offers Add events group, Edit and Delete; an events group or event offers Delete
		// only; empty space offers Add new action.
		if (jActionsTree == null) {
			jActionsTree = new JTree();
			jActionsTree.setRootVisible(false);
			jActionsTree.setShowsRootHandles(true);
			jActionsTree.setCellRenderer(new ActionRenderer());
			jActionsTree.setModel(new ActionsTreeModel((vp==null)?null:vp.getActions()));
			jActionsTree.setDragEnabled(true);
			jActionsTree.setTransferHandler(new ActionTransferHandler(this));
			jActionsTree.addMouseListener(new java.awt.event.MouseAdapter() {
		        @Override
				public void mouseReleased(java.awt.event.MouseEvent e) {
		            maybeShowPopup(e);
		        }

		        @Override public void mousePressed(java.awt.event.MouseEvent e) {
		            maybeShowPopup(e);
		        }

		        private void maybeShowPopup(java.awt.event.MouseEvent e) {
		            if (e.isPopupTrigger()) {
						TreePath tp = jActionsTree.getPathForLocation(e.getX(), e.getY());
						if (tp != null && tp.getLastPathComponent() instanceof ActionTreeNode) {
							lastNode = (MutableTreeNode) tp.getLastPathComponent();
							lastNodeType = NODE_ACTION;
							getJPopupMenuAction(true, false, true, true).show(e.getComponent(), e.getX(), e.getY());
						} else if (tp != null && tp.getLastPathComponent() instanceof EventGroupTreeNode) {
							lastNode = (MutableTreeNode) tp.getLastPathComponent();
							lastNodeType = NODE_EVENTSGROUP;
							getJPopupMenuAction(false, false, false, true).show(e.getComponent(), e.getX(), e.getY());
						} else if (tp != null && tp.getLastPathComponent() instanceof EventTreeNode) {
							lastNode = (MutableTreeNode) tp.getLastPathComponent();
							lastNodeType = NODE_EVENT;
							getJPopupMenuAction(false, false, false, true).show(e.getComponent(), e.getX(), e.getY());
						} else if (tp == null) {
							// will add a new action.
							lastNode = null;
							lastNodeType = NODE_NONE;
							getJPopupMenuAction(false, true, false, false).show(e.getComponent(), e.getX(), e.getY());
						}
		            }
		        }
		    });
			jActionsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			ToolTipManager.sharedInstance().registerComponent(jActionsTree);
		}
		return jActionsTree;
	}

	/**
	 * This method builds the popup menu of the actions tree
	 *
	 * @return javax.swing.JPopupMenu
	 */
	private JPopupMenu getJPopupMenuAction(boolean editable, boolean addAction, boolean addEventGroup, boolean deletable) {
		// A new popup is built on each right click, but it reuses shared item instances. Adding a
		// Swing component to a new container removes it from the old one, so each item sits only
		// in the newest popup. Items appear in the order add action, add events group, edit,
		// delete.
		JPopupMenu popup = new JPopupMenu();
		if (addAction) {
			popup.add(getJMenuItemAddAction());
		}
		if (addEventGroup) {
			popup.add(getJMenuItemAddEventsGroup());
		}
		if (editable) {
			popup.add(getJMenuItemEdit());
		}
		if (deletable) {
			popup.add(getJMenuItemDeleteAction());
		}
		return popup;
	}

	/**
	 * This method builds the popup menu of the assignments tree
	 *
	 * @return javax.swing.JPopupMenu
	 */
	private JPopupMenu getJPopupMenuAssignment(boolean editable, boolean add, boolean delete) {
		// Same scheme as the actions popup for the assignments tree, with items in the order add,
		// edit, delete.
		JPopupMenu popup = new JPopupMenu();
		if (add) {
			popup.add(getJMenuItemAddAssignment());
		}
		if (editable) {
			popup.add(getJMenuItemEditAssignment());
		}
		if (delete) {
			popup.add(getJMenuItemDeleteAssignment());
		}
		return popup;
	}

	/**
	 * This method initializes jMenuItemAddEventsGroup
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuItemAddEventsGroup() {
		// Acts only when the popup was opened on an action. The new empty group is inserted
		// through the model as the action's last child, so the tree is notified of the change.
		if (jMenuItemAddEventsGroup == null) {
			jMenuItemAddEventsGroup = new JMenuItem();
			jMenuItemAddEventsGroup.setText("Add events group");
			jMenuItemAddEventsGroup.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (lastNodeType == NODE_ACTION) {
						EventGroup eg = new EventGroup();
						EventGroupTreeNode node = new EventGroupTreeNode(eg);
						((ActionsTreeModel)getJActionsTree().getModel()).insertNodeInto(node, lastNode, lastNode.getChildCount());
					}
				}
			});
		}
		return jMenuItemAddEventsGroup;
	}

	/**
	 * This method initializes jToDTSTree
	 *
	 * @return javax.swing.JTree
	 */
	private JTree getJToDTSTree() {
		// Model side 1 is the TO DTS, and the model also receives the Advanced GUI item. Selecting
		// a pointer node jumps to its target through processClickDTS.
		if (jToDTSTree == null) {
			jToDTSTree = new JTree();
			jToDTSTree.setCellRenderer(new ShowDTSRender());
			jToDTSTree.setModel(new DTSTreeModel(vp, 1, getJMenuAdvancedGUI()));
			jToDTSTree.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
				public void valueChanged(javax.swing.event.TreeSelectionEvent e) {
					processClickDTS(1, e);
				}
			});
		}
		return jToDTSTree;
	}

	/**
	 * This method initializes jDiffTree
	 *
	 * @return javax.swing.JTree
	 */
	public JTree getJDiffTree() {
		// The event tree can be edited through EventEditor, which shares the renderer. Several
		// events can be selected at once, and events can be dragged out. The model receives the
		// processor, the per-event show and hide items and the filter check item. ntsl is added
		// here, so events drive the DTS trees until linking is checked.
		if (jDiffTree == null) {
			jDiffTree = new JTree();
			EventRenderer renderer = new EventRenderer();
			jDiffTree.setCellRenderer(renderer);
			jDiffTree.setCellEditor(new EventEditor(jDiffTree, renderer));
			jDiffTree.setEditable(true);
			jDiffTree.setModel(new EventTreeModel(getVersioningProcessor(), getJMenuShowHideArray(), getJMenuShowOnlyEventsRelatedToSelectedConcept()));
			jDiffTree.setShowsRootHandles(true);
			jDiffTree.setRootVisible(false);
			jDiffTree.setDragEnabled(true);
			jDiffTree.setTransferHandler(new EventPathTransferHandler());
			jDiffTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
			jDiffTree.addTreeSelectionListener(ntsl);
		}
		return jDiffTree;
	}

	/**
	 * Scrolls so that the path sits in the middle of the visible area, clamped to the tree's
	 * bounds minus its insets. Example: a 400 by 300 view and a path at x 50, y 1000, 120 wide and
	 * 20 high give x = 50 - 140 = -90, clamped to the left inset, and y = 1000 - 140 = 860. In a
	 * tree 1000 high with no insets, 860 + 300 passes the bottom, so y becomes 700.
	 */
	private void updateScroll(JScrollPane jScrollPane, JTree jTree, TreePath path) {
		Rectangle pathBounds = jTree.getPathBounds(path);
		// A path hidden under a collapsed parent has no bounds, so nothing scrolls.
		if (pathBounds == null) {
			return;
		}
		Rectangle visBounds = jTree.getVisibleRect();
		visBounds.x = pathBounds.x - ((visBounds.width - pathBounds.width) / 2);
		visBounds.y = pathBounds.y - ((visBounds.height - pathBounds.height) / 2);
		Rectangle myBounds = jTree.getBounds();
		Insets moveInsets = jTree.getInsets();
		myBounds.x = moveInsets.left;
		myBounds.y = moveInsets.top;
		myBounds.width -= (moveInsets.left + moveInsets.right);
		myBounds.height -= (moveInsets.top + moveInsets.bottom);
		if (visBounds.x < myBounds.x) {
			visBounds.x = myBounds.x;
		}
		if (visBounds.x + visBounds.width > myBounds.x + myBounds.width) {
			visBounds.x = (myBounds.x + myBounds.width) - visBounds.width;
		}
		if (visBounds.y < myBounds.y) {
			visBounds.y = myBounds.y;
		}
		if (visBounds.y + visBounds.height > myBounds.y + myBounds.height) {
			visBounds.y = (myBounds.y + myBounds.height) - visBounds.height;
		}
		jTree.scrollRectToVisible(visBounds);
	}

	private JScrollPane getJToDTSScrollPane() {
		if (jScrollPaneToDTS == null) {
			jScrollPaneToDTS = new JScrollPane();
			jScrollPaneToDTS.setViewportView(getJToDTSTree());
		}
		return jScrollPaneToDTS;
	}

	private JScrollPane getJFromDTSScrollPane() {
		if (jScrollPaneFromDTS == null) {
			jScrollPaneFromDTS = new JScrollPane();
			jScrollPaneFromDTS.setViewportView(getJFromDTSTree());
		}
		return jScrollPaneFromDTS;
	}

	/**
	 * This method initializes jFromDTSTree
	 *
	 * @return javax.swing.JTree
	 */
	private JTree getJFromDTSTree() {
		// Side 0 is the FROM DTS; otherwise this tree is built like the TO tree. The filter and
		// link listeners are added to it later by the Options items.
		if (jFromDTSTree == null) {
			jFromDTSTree = new JTree();
			jFromDTSTree.setCellRenderer(new ShowDTSRender());
			jFromDTSTree.setModel(new DTSTreeModel(vp, 0, getJMenuAdvancedGUI()));
			jFromDTSTree.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
				public void valueChanged(javax.swing.event.TreeSelectionEvent e) {
					processClickDTS(0, e);
				}
			});
		}
		return jFromDTSTree;
	}

	/**
	 * When the selected node is a pointer, selects every path in the same tree that leads to the
	 * node it points at (role 0 is FROM, 1 is TO) and centres the first of them the same way
	 * updateScroll does. Any other node, or a target with no paths, changes nothing.
	 */
	private void processClickDTS(int role, javax.swing.event.TreeSelectionEvent e) {
		Object object = e.getPath().getLastPathComponent();
		if (!(object instanceof DTSContainerPointer)) {
			return;
		}
		Event.EventNode selentry = ((DTSContainerPointer)object).getPointed();
		TreePath[] pathsToSelect = null;
		JTree jTree = null;
		if (role == 0) {
			jTree = getJFromDTSTree();
		} else {
			jTree = getJToDTSTree();
		}
		pathsToSelect = ((DTSTreeModel) jTree.getModel()).getPathsTo(selentry);
		if (pathsToSelect == null) {
			return;
		}
		// A changed selection fires this tree's selection listeners again, including any filter or
		// link listener attached through Options.
		jTree.setSelectionPaths(pathsToSelect);

		// centers the first selected path in the visible area
		Rectangle pathBounds = jTree.getPathBounds(pathsToSelect[0]);
		Rectangle visBounds = jTree.getVisibleRect();
		visBounds.x = pathBounds.x - ((visBounds.width - pathBounds.width) / 2);
		visBounds.y = pathBounds.y - ((visBounds.height - pathBounds.height) / 2);
		Rectangle myBounds = jTree.getBounds();
		Insets moveInsets = jTree.getInsets();
		myBounds.x = moveInsets.left;
		myBounds.y = moveInsets.top;
		myBounds.width -= (moveInsets.left + moveInsets.right);
		myBounds.height -= (moveInsets.top + moveInsets.bottom);
		if (visBounds.x < myBounds.x) {
			visBounds.x = myBounds.x;
		}
		if (visBounds.x + visBounds.width > myBounds.x + myBounds.width) {
			visBounds.x = (myBounds.x + myBounds.width) - visBounds.width;
		}
		if (visBounds.y < myBounds.y) {
			visBounds.y = myBounds.y;
		}
		if (visBounds.y + visBounds.height > myBounds.y + myBounds.height) {
			visBounds.y = (myBounds.y + myBounds.height) - visBounds.height;
		}
		jTree.scrollRectToVisible(visBounds);
	}

	/**
	 * This method initializes jJMenuBar
	 *
	 * @return javax.swing.JMenuBar
	 */
	private JMenuBar getJJMenuBar() {
		if (jJMenuBar == null) {
			jJMenuBar = new JMenuBar();
			jJMenuBar.add(getJMenu());
			jJMenuBar.add(getJMenuReport());
			jJMenuBar.add(getJMenuOptions());
		}
		return jJMenuBar;
	}

	/**
	 * This method initializes jMenu
	 *
	 * @return javax.swing.JMenu
	 */
	private JMenu getJMenu() {
		if (jMenu == null) {
			jMenu = new JMenu();
			jMenu.setName("");
			jMenu.setMnemonic(KeyEvent.VK_UNDEFINED);
			jMenu.setText("File");
			jMenu.add(getJMenuOpenFrom());
			jMenu.add(getJMenuOpenTo());
			jMenu.add(getJMenuCompare());
			jMenu.add(getJMenuWriteReportXBRL());
			jMenu.add(getJMenuOpenVersioningReport());
			jMenu.add(getJMenuNew());
			jMenu.add(getJMenuExit());
		}
		return jMenu;
	}

	/**
	 * This method initializes jMenuOpenLeft
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuOpenFrom() {
		// Opens the DTS composition dialog. A status of 1 starts a load of the chosen entry points
		// on a daemon thread, which does not keep the JVM alive once other threads end. The task's
		// properties carry position LEFT for loadingFinished. Storing the task in ldLeft makes any
		// earlier FROM load stale.
		if (jMenuOpenLeft == null) {
			jMenuOpenLeft = new JMenuItem();
			jMenuOpenLeft.setText("Open FROM DTS...");
			jMenuOpenLeft.setActionCommand("Open FROM DTS...");
			jMenuOpenLeft.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					ComposeDTS composeDTS = new ComposeDTS(CompareDTS.this);
					composeDTS.setVisible(true);
					if (composeDTS.getStatus() == 1) {
						// reset edit frames
						resetEditFrames();

						URI[] dtsEntryPoints = composeDTS.getURLs();
						
						Properties taskProperties = new Properties();
						
						// assigns a position
						taskProperties.setProperty(DTS_POSITION, String.valueOf(LEFT));
						// assigns a loading bar
						leftLdBar = new DTSLoadingBar(CompareDTS.this);
						leftLdBar.setVisible(true);

						// initiates a new loading process
						try {
							// primary discovery
							ldLeft = new LoadDTSInThread(dtsEntryPoints, false, false, false, false, null, Level.OFF, leftLdBar, CompareDTS.this, CompareDTS.this, taskProperties, null);
							Thread thread = new Thread(ldLeft, "LoadingLeftDTS");
							thread.setDaemon(true);
							thread.start();
						} catch (LicenseVerificationException e1) {
							new LicenseErrorDialog(CompareDTS.this, e1, null).setVisible(true);
							ldLeft = null;
						}
					}
				}
			});
		}
		return jMenuOpenLeft;
	}

	/**
	 * This method initializes jMenuOpenRight
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuOpenTo() {
		// Mirror of Open FROM for the TO side, using position RIGHT, rightLdBar and ldRight.
		if (jMenuOpenRight == null) {
			jMenuOpenRight = new JMenuItem();
			jMenuOpenRight.setText("Open TO DTS...");
			jMenuOpenRight.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					ComposeDTS composeDTS = new ComposeDTS(CompareDTS.this);
					composeDTS.setVisible(true);
					if (composeDTS.getStatus() == 1) {
						// reset edit frames
						resetEditFrames();

						URI[] dtsEntryPoints = composeDTS.getURLs();
						
						Properties taskProperties = new Properties();
						
						// assigns a position
						taskProperties.setProperty(DTS_POSITION, String.valueOf(RIGHT));
						// assigns a loading bar
						rightLdBar = new DTSLoadingBar(CompareDTS.this);
						rightLdBar.setVisible(true);

						// initiates a new loading process
						try {
							// secondary discovery
							ldRight = new LoadDTSInThread(dtsEntryPoints, false, false, false, false, null, Level.OFF, rightLdBar, CompareDTS.this, CompareDTS.this, taskProperties, null);
							Thread thread = new Thread(ldRight, "LoadingRightDTS");
							thread.setDaemon(true);
							thread.start();
						} catch (LicenseVerificationException e1) {
							new LicenseErrorDialog(CompareDTS.this, e1, null).setVisible(true);
							ldRight = null;
						}
					}
				}
			});
		}
		return jMenuOpenRight;
	}



	/**
	 * This method initializes jMenuCompare
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuCompare() {
		// Runs the comparison on the event thread and reloads only the event tree; the DTS trees
		// are left unchanged.
		if (jMenuCompare == null) {
			jMenuCompare = new JMenuItem();
			jMenuCompare.setText("Compare");
			jMenuCompare.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					vp.getComparator().compare();
					((EventTreeModel)getJDiffTree().getModel()).reload();
				}
			});
		}
		return jMenuCompare;
	}

	/**
	 * This method initializes jMenuExit
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuExit() {
		// Disposes only this window. The loader threads are daemons, so the JVM can end once no
		// other window or non-daemon thread remains.
		if (jMenuExit == null) {
			jMenuExit = new JMenuItem();
			jMenuExit.setText("Exit");
			jMenuExit.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					dispose();
				}
			});
		}
		return jMenuExit;
	}

	/**
	 * This method initializes jMenuNew
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuNew() {
		// Closes the editor dialogs, resets the processor, reloads both DTS trees and reruns the
		// comparison. The actions and assignments trees then get fresh models over whatever lists
		// the processor holds after the reset.
		if (jMenuNew == null) {
			jMenuNew = new JMenuItem();
			jMenuNew.setText("New");
			jMenuNew.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					resetEditFrames();

					vp.reset();
					((DTSTreeModel)getJFromDTSTree().getModel()).reload();
					((DTSTreeModel)getJToDTSTree().getModel()).reload();
					vp.getComparator().compare();
					((EventTreeModel)getJDiffTree().getModel()).reload();
					getJAssignmentsTree().setModel(new AssignmentTreeModel((vp==null)?null:vp.getAssignments()));
					getJActionsTree().setModel(new ActionsTreeModel((vp==null)?null:vp.getActions()));
				}
			});
		}
		return jMenuNew;
	}

	/**
	 * Prints the command-line form and exits with -1. main calls it for an unknown option or for
	 * an option missing its value.
	 */
	private static void usage() {
		System.out.println("Usage CompareDTSApp [-d1 {DTSStarting point}] [-d2 {DTSStarting point}] [-d {Versioning linkbase}] [-p {path to properties file}]");
		System.exit(-1);
	}

	/**
	 * This method initializes jMenuOptions
	 *
	 * @return javax.swing.JMenu
	 */
	private JMenu getJMenuOptions() {
		if (jMenuOptions == null) {
			jMenuOptions = new JMenu();
			jMenuOptions.setText("Options");
			jMenuOptions.add(getJMenuAdvancedGUI());
			jMenuOptions.add(getJMenuShowLoadingLogWindow());
			jMenuOptions.add(jGetMenuLinkDTSWithEvents());
			jMenuOptions.add(getJMenuShowAllEvents());
			jMenuOptions.add(getJMenuHideAllEvents());
			jMenuOptions.add(getJMenuRemoveDocumentedEvents());
			jMenuOptions.add(getJMenuShowOnlyEventsRelatedToSelectedConcept());
			jMenuOptions.add(getJMenuShowHideEvents());
		}
		return jMenuOptions;
	}

	/**
	 * This method initializes jMenuLinkDTSWithEvents
	 *
	 * @return javax.swing.JCheckBoxMenuItem
	 */
	private JCheckBoxMenuItem jGetMenuLinkDTSWithEvents() {
		// Swaps the direction of linking. When checked, FROM tree selections select events and
		// ntsl is detached, so a selection made in one tree is not echoed back into the other.
		// When cleared, event selections drive the DTS trees again.
		if (jMenuLinkDTSWithEvents == null) {
			jMenuLinkDTSWithEvents = new JCheckBoxMenuItem();
			jMenuLinkDTSWithEvents.setText("Link the DTS to the Events");
			jMenuLinkDTSWithEvents.setToolTipText("If this option is marked then when an item is selected in the From DTS window, the events in which the item participates are selected are checked as well");
			jMenuLinkDTSWithEvents.setSelected(false);
			jMenuLinkDTSWithEvents.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (jMenuLinkDTSWithEvents.isSelected()) {
						getJFromDTSTree().addTreeSelectionListener(stslLeft);
						getJDiffTree().removeTreeSelectionListener(ntsl);
					} else {
						getJFromDTSTree().removeTreeSelectionListener(stslLeft);
						getJDiffTree().addTreeSelectionListener(ntsl);
					}
					((EventTreeModel)getJDiffTree().getModel()).reload();
				}
			});
		}
		return jMenuLinkDTSWithEvents;
	}

	/**
	 * This method initializes jMenuShowLoadingLogWindow
	 *
	 * @return javax.swing.JCheckBoxMenuItem
	 */
	private JCheckBoxMenuItem getJMenuShowLoadingLogWindow() {
		if (jMenuShowLoadingLogWindow == null) {
			jMenuShowLoadingLogWindow = new JCheckBoxMenuItem();
			jMenuShowLoadingLogWindow.setText("Show DTS loading log window");
			jMenuShowLoadingLogWindow.setToolTipText("Makes visible the log window while loading the From or To DTS");
			jMenuShowLoadingLogWindow.setSelected(false);
		}
		return jMenuShowLoadingLogWindow;
	}

	/**
	 * This method initializes jMenuShowOnlyEventsRelatedToSelectedConcept
	 *
	 * @return javax.swing.JCheckBoxMenuItem
	 */
	private JCheckBoxMenuItem getJMenuShowOnlyEventsRelatedToSelectedConcept() {
		// When checked, tslLeft and tslRight filter the event tree by the selection in either DTS
		// tree. The same item is also handed to the event tree model in getJDiffTree.
		if (jMenuShowOnlyEventsRelatedToSelectedConcept == null) {
			jMenuShowOnlyEventsRelatedToSelectedConcept = new JCheckBoxMenuItem();
			jMenuShowOnlyEventsRelatedToSelectedConcept.setSelected(false);
			jMenuShowOnlyEventsRelatedToSelectedConcept.setToolTipText("Show only the diff events related to the last concept selected in the From DTS window or in the To DTS window");
			jMenuShowOnlyEventsRelatedToSelectedConcept.setText("Filter events to selected DTS item");
			jMenuShowOnlyEventsRelatedToSelectedConcept.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (jMenuShowOnlyEventsRelatedToSelectedConcept.isSelected()) {
						getJFromDTSTree().addTreeSelectionListener(tslLeft);
						getJToDTSTree().addTreeSelectionListener(tslRight);
					} else {
						getJFromDTSTree().removeTreeSelectionListener(tslLeft);
						getJToDTSTree().removeTreeSelectionListener(tslRight);
					}
					((EventTreeModel)getJDiffTree().getModel()).reload();
				}
			});
		}
		return jMenuShowOnlyEventsRelatedToSelectedConcept;
	}

	/**
	 * This method initializes jMenuAdvancedGUI
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuAdvancedGUI() {
		// A plain menu item used as a toggle through its selected flag. Each click flips the flag
		// and the label, then reloads both DTS trees, whose models were given this item. The label
		// always names what the next click will do.
		if (jMenuAdvancedGUI == null) {
			jMenuAdvancedGUI = new JMenuItem();
			jMenuAdvancedGUI.setToolTipText("Show/Hide references to the XBRL Infoset Documentation for each property");
			jMenuAdvancedGUI.setSelected(false);
			jMenuAdvancedGUI.setText("Advanced GUI");
			jMenuAdvancedGUI.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (jMenuAdvancedGUI.isSelected()) {
						jMenuAdvancedGUI.setText("Show KIS references");
						jMenuAdvancedGUI.setSelected(false);
					} else {
						jMenuAdvancedGUI.setText("Hide KIS references");
						jMenuAdvancedGUI.setSelected(true);
					}
					((DTSTreeModel)getJFromDTSTree().getModel()).reload();
					((DTSTreeModel)getJToDTSTree().getModel()).reload();
				}
			});
		}
		return jMenuAdvancedGUI;
	}

	/**
	 * This method initializes jMenuShowHideEvents
	 *
	 * @return javax.swing.JMenu
	 */
	private JMenu getJMenuShowHideEvents() {
		// Lists check items from index 1 onward. Index 0 of the shared array gets no menu entry,
		// and Show All and Hide All also start at 1, so that item stays selected.
		if (jMenuShowHideEvents == null) {
			jMenuShowHideEvents = new JMenu();
			jMenuShowHideEvents.setToolTipText("Show or Hide particular events in the events window (bottom left)");
			jMenuShowHideEvents.setText("Show or Hide Events");
			for (int i = 1; i < Event.eventName.length; i++) {
				jMenuShowHideEvents.add(getJMenuShowHideEvent(i));
			}
		}
		return jMenuShowHideEvents;
	}

	/**
	 * This method creates the necessary jCheckBoxMenuItems
	 *
	 * @return javax.swing.JCheckBoxMenuItem[]
	 */
	private JCheckBoxMenuItem[] getJMenuShowHideArray() {
		// Built once and shared by the menu and the event tree model, so the check state a user
		// sets here is on the same object the model was given. Every item starts selected, and its
		// label and tooltip come from Event.eventName and Event.eventDescription at the same
		// index.
		if (jMenuEventShowHide == null) {
			jMenuEventShowHide = new JCheckBoxMenuItem[Event.eventName.length];
			for (int i = 0; i < Event.eventName.length; i++) {
				jMenuEventShowHide[i] = new JCheckBoxMenuItem();
				jMenuEventShowHide[i].setText("See " + Event.eventName[i] + " events");
				jMenuEventShowHide[i].setToolTipText(Event.eventDescription[i]);
				jMenuEventShowHide[i].setSelected(true);
				jMenuEventShowHide[i].addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						((EventTreeModel)getJDiffTree().getModel()).reload();
					}
				});
			}
		}
		return jMenuEventShowHide;
	}

	/**
	 * This method returns the JMenuItem for each event
	 *
	 * @return javax.swing.JCheckBoxMenuItem
	 */
	private JCheckBoxMenuItem getJMenuShowHideEvent(int index) {
		// Callers pass indexes from 1 to Event.eventName.length - 1. A larger index throws
		// ArrayIndexOutOfBoundsException.
		return getJMenuShowHideArray()[index];
	}

	/**
	 * This method initializes jMenuRemoveDocumentedEvents
	 *
	 * @return javax.swing.JCheckBoxMenuItem
	 */
	private JCheckBoxMenuItem getJMenuRemoveDocumentedEvents() {
		if (jMenuRemoveDocumentedEvents == null) {
			jMenuRemoveDocumentedEvents = new JCheckBoxMenuItem();
			jMenuRemoveDocumentedEvents.setToolTipText("If am event is documented in at least one action then it will not appear in the Events window (bottom left)");
			jMenuRemoveDocumentedEvents.setText("Hide documented events");
			jMenuRemoveDocumentedEvents.setSelected(false);
			jMenuRemoveDocumentedEvents.addActionListener(new java.awt.event.ActionListener() {
				// The new check state is pushed into the event tree model before the reload, so
				// the reload uses it.
				public void actionPerformed(java.awt.event.ActionEvent e) {
					((EventTreeModel)getJDiffTree().getModel()).setHideDocumented(((JCheckBoxMenuItem)e.getSource()).isSelected());
					((EventTreeModel)getJDiffTree().getModel()).reload();
				}
			});
		}
		return jMenuRemoveDocumentedEvents;
	}

	/**
	 * This method initializes jMenuHideAllEvents
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuHideAllEvents() {
		if (jMenuHideAllEvents == null) {
			jMenuHideAllEvents = new JMenuItem();
			jMenuHideAllEvents.setToolTipText("Hide all events in the events window (bottom left)");
			jMenuHideAllEvents.setText("Hide All Events");
			jMenuHideAllEvents.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// setSelected on a check item does not fire its action listeners, so the event
					// tree is reloaded once after the loop instead of once per item.
					for (int i = 1; i < Event.eventName.length; i++) {
						getJMenuShowHideEvent(i).setSelected(false);
					}
					((EventTreeModel)getJDiffTree().getModel()).reload();
				}
			});
		}
		return jMenuHideAllEvents;
	}

	/**
	 * This method initializes jMenuShowAllEvents
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuShowAllEvents() {
		if (jMenuShowAllEvents == null) {
			jMenuShowAllEvents = new JMenuItem();
			jMenuShowAllEvents.setToolTipText("Makes all events visible in the events window (bottom left)");
			jMenuShowAllEvents.setText("Show All Events");
			jMenuShowAllEvents.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Same as Hide All: the items from 1 to the end are set and the event tree is
					// reloaded once afterwards.
					for (int i = 1; i < Event.eventName.length; i++) {
						getJMenuShowHideEvent(i).setSelected(true);
					}
					((EventTreeModel)getJDiffTree().getModel()).reload();
				}
			});
		}
		return jMenuShowAllEvents;
	}

	/**
	 * This method initializes jMenuWriteHTMLReport
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuWriteHTMLReport() {
		// Builds an XHTML page with a title, a small style block, a heading, the time written in
		// yyyy-MM-dd'T'HH:mm:ss.SSSZ form, and a bordered table. reportTree adds one block to that
		// table for each top-level comparator event. The fragments are created with a null
		// container, and a failed save is only printed.
		if (jMenuWriteHTMLReport == null) {
			jMenuWriteHTMLReport = new JMenuItem();
			jMenuWriteHTMLReport.setText("Write Report in HTML...");
			jMenuWriteHTMLReport.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					FileDialog saveDialog = new FileDialog(CompareDTS.this, "Report File Name", FileDialog.SAVE);
					saveDialog.setVisible(true);
					String reportName = null;
					if ((reportName = saveDialog.getFile()) != null) {
						reportName = saveDialog.getDirectory() + reportName;
						// builds a new document
						XMLDocumentImpl d = new XMLDocumentImpl();
						DTSContainer dts = null;
						// creates the document structure
						XMLFragment root = new XMLFragment(dts, "html", XHTMLNS);
						d.setDocumentElement(root);
						XMLFragment head = new XMLFragment(dts, "head", XHTMLNS);
						root.addChild(head);
						XMLFragment title = new XMLFragment(dts, "title", XHTMLNS);
						title.setValue("Comparison report of DTSs");
						head.addChild(title);
						XMLFragment style = new XMLFragment(dts, "style", XHTMLNS);
						head.addChild(style);
						style.addAttribute("type", "text/css");
						style.setValue("td.testOK { background: lightgreen; }\ntd.testFail { background: red; }");
						XMLFragment body = new XMLFragment(dts, "body", XHTMLNS);
						root.addChild(body);
						XMLFragment heading = new XMLFragment(dts, "h2", XHTMLNS);
						heading.setValue("Comparison report of DTSs");
						body.addChild(heading);
						Date date = new Date(System.currentTimeMillis());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
						XMLFragment dateh = new XMLFragment(dts, "h3", XHTMLNS);
						dateh.setValue("Date executed: "+sdf.format(date));
						body.addChild(dateh);
						XMLFragment table = new XMLFragment(dts, "table", XHTMLNS);
						table.addAttribute("border", "1");

						body.addChild(table);

						// iterate the events
						Iterator ib = vp.getComparator().getEvents();
						while (ib.hasNext()) {
							Event event = (Event)ib.next();
							reportTree(event, table);
						}
						try {
							File file = new File(reportName);
							XMLTools.saveDocumentFile(file, d);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			});
		}
		return jMenuWriteHTMLReport;
	}

	/**
	 * For one event, adds an empty row, then a row whose single cell holds the event's note. Each
	 * non-null child gets its own row holding a bordered table, filled by a recursive call.
	 * Example: an event with two leaf children adds four rows to the table, and each child's
	 * nested table holds two rows, so the nesting depth follows the event tree.
	 */
	private void reportTree(Event event, XMLFragment table) {
		// The container is read from the table and passed to every new fragment, so the whole page
		// shares the container its root was given.
		DTSContainer dts = table.getContainer();

		table.addChild(new XMLFragment(dts, "tr", XHTMLNS));
		// row
		XMLFragment tr = new XMLFragment(dts, "tr", XHTMLNS);
		table.addChild(tr);
		// cell
		XMLFragment td = new XMLFragment(dts, "td", XHTMLNS);
		tr.addChild(td);

		td.setValue(event.getNote());

		Vector children = event.getChildren();
		if (children != null) {
			for (Object o : children) {
				if (o != null) {
					// child row
					XMLFragment ctr = new XMLFragment(dts, "tr", XHTMLNS);
					table.addChild(ctr);
					// child cell
					XMLFragment ctd = new XMLFragment(dts, "td", XHTMLNS);
					ctr.addChild(ctd);
					// child table
					XMLFragment ctable = new XMLFragment(dts, "table", XHTMLNS);
					ctable.addAttribute("border", "1");
					ctd.addChild(ctable);

					reportTree((Event)o, ctable);
				}
			}
		}
	}
	/**
	 * This method initializes jMenuWriteReportXBRL
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuWriteReportXBRL() {
		// Does nothing unless both DTSs are set on the comparator. The chosen name gets .xbrl
		// added when it has no dot. ReportWriter receives the company name, the three report
		// dates, the scheme, the comparator and a generic linkbase name derived from the file
		// name.
		if (jMenuWriteReportXBRL == null) {
			jMenuWriteReportXBRL = new JMenuItem();
			jMenuWriteReportXBRL.setText("Write Report in XBRL...");
			jMenuWriteReportXBRL.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					boolean b = (
						vp.getComparator().getFromDTS() == null
						|| vp.getComparator().getToDTS() == null
						);
					// the report is only written when both DTSs are loaded
					if (!b) {
						FileDialog saveDialog = new FileDialog(CompareDTS.this, "Report File Name", FileDialog.SAVE);
						saveDialog.setVisible(true);
						String reportName = null;
						if ((reportName = saveDialog.getFile()) != null) {
							reportName = saveDialog.getDirectory() + reportName;
							// The extension check looks at the chosen file name only, so ".xbrl"
							// is appended when the file name contains no dot.
							if (saveDialog.getFile().lastIndexOf('.') == -1) {
								reportName = reportName + ".xbrl";
							}
							File reportFile = new File(reportName);

							if (reportFile != null) {
								URI fileName = reportFile.toURI();
                                String fn = fileName.toString();
								// toURI gives an absolute file URI, so the text between its last
								// slash and last dot is the base name. For .../out/report.xbrl
								// this gives report-generic-linkbase.xml, and for v1.2.xbrl it
								// gives v1.2-generic-linkbase.xml.
								String elementLinkbase = fn.substring(fn.lastIndexOf('/') + 1, fn.lastIndexOf('.')) + "-generic-linkbase.xml";
								ReportWriter rw = new ReportWriter(fileName, vp, getCompanyName(), startDate, endDate, instantDate, getScheme(), vp.getComparator(), true, elementLinkbase);
								rw.writeReport();
							}
						}
					}
				}
			});
		}
		return jMenuWriteReportXBRL;
	}

	/**
	 * This method initializes jMenuReport
	 *
	 * @return javax.swing.JMenu
	 */
	private JMenu getJMenuReport() {
		if (jMenuReport == null) {
			jMenuReport = new JMenu();
			jMenuReport.setText("Report");
			jMenuReport.add(getJMenuEditNsMap());
			jMenuReport.add(getJMenuEditRoleMap());
			jMenuReport.add(getJMenuEditConceptMap());
			jMenuReport.add(getJMenuEditResourceMap());
			jMenuReport.add(getJMenuEditReportProps());
			jMenuReport.add(getJMenuAddAssignment());
			jMenuReport.add(getJMenuAddAction());
		}
		return jMenuReport;
	}

	/**
	 * This method initializes jMenuEditNsMap
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuEditNsMap() {
		if (jMenuEditNsMap == null) {
			jMenuEditNsMap = new JMenuItem();
			jMenuEditNsMap.setText("Edit Namespace Map...");
			jMenuEditNsMap.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					getEditNsMap().setVisible(true);
				}
			});
		}
		return jMenuEditNsMap;
	}

	/**
	 * This method initializes jMenuEditRoleMap
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuEditRoleMap() {
		if (jMenuEditRoleMap == null) {
			jMenuEditRoleMap = new JMenuItem();
			jMenuEditRoleMap.setText("Edit Role Map...");
			jMenuEditRoleMap.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					getEditRoleMap().setVisible(true);
				}
			});
		}
		return jMenuEditRoleMap;
	}

	/**
	 * This method initializes jMenuEditReportProps
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuEditReportProps() {
		if (jMenuEditReportProps == null) {
			jMenuEditReportProps = new JMenuItem();
			jMenuEditReportProps.setText("Edit Report context information...");
			jMenuEditReportProps.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					getEditReportProps().setVisible(true);
				}
			});
		}
		return jMenuEditReportProps;
	}

	/**
	 * This method initializes editReportProps
	 *
	 * @return EditReportProps
	 */
	private EditReportProps getEditReportProps() {
		// Created on first use and kept until resetEditFrames disposes it, so reopening shows the
		// same dialog with its current contents.
		if (editReportProps == null) {
			editReportProps = new EditReportProps(this);
			editReportProps.setLocationRelativeTo(this);
		}
		return editReportProps;
	}

	/**
	 * This method initializes editRoleMap
	 *
	 * @return EditRoleMap
	 */
	private EditRoleMap getEditRoleMap() {
		// Built around the comparator's role mapper on first use. resetEditRoleMap drops it, so
		// the next use wraps the mapper the comparator holds at that time.
		if (editRoleMap == null) {
			editRoleMap = new EditRoleMap(vp.getComparator().getRoleMapper(), this);
			editRoleMap.setLocationRelativeTo(this);
		}
		return editRoleMap;
	}

	/**
	 * This method initializes editNsMap
	 *
	 * @return EditNsMap
	 */
	private EditNsMap getEditNsMap() {
		// Same lazy scheme as the role map dialog, around the comparator's namespace mapper.
		if (editNsMap == null) {
			editNsMap = new EditNsMap(vp.getComparator().getNamespaceMapper(), this);
			editNsMap.setLocationRelativeTo(this);
		}
		return editNsMap;
	}

	/**
	 * This method initializes jMenuEditConceptMap
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuEditConceptMap() {
		if (jMenuEditConceptMap == null) {
			jMenuEditConceptMap = new JMenuItem();
			jMenuEditConceptMap.setText("Edit Concept Map...");
			jMenuEditConceptMap.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					getEditConceptMap().setVisible(true);
				}
			});
		}
		return jMenuEditConceptMap;
	}

	/**
	 * This method initializes editConceptMap
	 *
	 * @return EditConceptMap
	 */
	private EditConceptMap getEditConceptMap() {
		// Same lazy scheme as the role map dialog, around the comparator's concept mapper; this
		// constructor takes the window first.
		if (editConceptMap == null) {
			editConceptMap = new EditConceptMap(this, vp.getComparator().getConceptMapper());
			editConceptMap.setLocationRelativeTo(this);
		}
		return editConceptMap;
	}

	/**
	 * This method initializes jMenuEditResourceMap
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuEditResourceMap() {
		if (jMenuEditResourceMap == null) {
			jMenuEditResourceMap = new JMenuItem();
			jMenuEditResourceMap.setText("Edit Resource Map...");
			jMenuEditResourceMap.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					getEditResourceMap().setVisible(true);
				}
			});
		}
		return jMenuEditResourceMap;
	}

	/**
	 * This method initializes editResourceMap
	 *
	 * @return EditResourceMap
	 */
	private EditResourceMap getEditResourceMap() {
		// Same lazy scheme as the role map dialog, around the comparator's resource mapper.
		if (editResourceMap == null) {
			editResourceMap = new EditResourceMap(vp.getComparator().getResourceMapper(), this);
			editResourceMap.setLocationRelativeTo(this);
		}
		return editResourceMap;
	}

	/**
	 * This method initializes jMenuAddAssignment
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuAddAssignment() {
		// Creates a new empty assignment and its node, then hands both to the assignment frame in
		// mode 0; the Edit items use mode 1 with an existing node. The node is not placed in any
		// tree here.
		if (jMenuAddAssignment == null) {
			jMenuAddAssignment = new JMenuItem();
			jMenuAddAssignment.setText("Add new Assigment...");
			jMenuAddAssignment.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					Assignment action = new Assignment();
					AssignmentTreeNode actionTreeNode = new AssignmentTreeNode(action);
					AssignmentFrame actionFrame = new AssignmentFrame(actionTreeNode, CompareDTS.this, 0);
					actionFrame.setLocationRelativeTo(CompareDTS.this);
					actionFrame.setVisible(true);
				}
			});
		}
		return jMenuAddAssignment;
	}

	/**
	 * This method initializes jMenuAddAction
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuAddAction() {
		// Creates a new empty action and its node, then opens the action frame in mode 0. The node
		// is not placed in the actions tree here.
		if (jMenuAddAction == null) {
			jMenuAddAction = new JMenuItem();
			jMenuAddAction.setText("Add new Action...");
			jMenuAddAction.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					Action action = new Action();
					ActionTreeNode actionTreeNode = new ActionTreeNode(action);
					ActionFrame actionFrame = new ActionFrame(actionTreeNode, CompareDTS.this, 0);
					actionFrame.setLocationRelativeTo(CompareDTS.this);
					actionFrame.setVisible(true);
				}
			});
		}
		return jMenuAddAction;
	}

	/**
	 * This method initializes jMenuItemDelete
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuItemDeleteAction() {
		// Deletes whatever the last popup on the actions tree was opened on. Actions and events
		// groups are removed through the model. For an event, the climb below finds the ancestor
		// directly under its events group and removes that whole subtree. Deleting an action also
		// removes it from the processor.
		if (jMenuItemDelete == null) {
			jMenuItemDelete = new JMenuItem();
			jMenuItemDelete.setText("Delete");
			jMenuItemDelete.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (!(lastNodeType == NODE_ACTION || lastNodeType == NODE_EVENTSGROUP || lastNodeType == NODE_EVENT)) {
						return;
					}
					ActionsTreeModel actionsTreeModel = (ActionsTreeModel) getJActionsTree().getModel();
					if (lastNodeType == NODE_ACTION || lastNodeType == NODE_EVENTSGROUP) {
						actionsTreeModel.removeNodeFromParent(lastNode);
						((EventTreeModel)getJDiffTree().getModel()).reload();
					} else if (lastNodeType == NODE_EVENT) {
						// removes the topmost event node below the events group
						TreeNode d = ((EventTreeNode)lastNode).getParent();

						// Example: group G holds event A, which holds event B, and B was clicked.
						// d starts at A, so lastNode becomes A and d becomes G, and the loop
						// stops; A is removed together with B. If A itself was clicked, lastNode
						// stays A.
						while (d != null && !(d instanceof EventGroupTreeNode)) {
							// iterate to the next
							if (d instanceof MutableTreeNode) {
								lastNode = (MutableTreeNode) d;
								d = ((MutableTreeNode)d).getParent();
							} else {
								d = null;
							}
						}
						if (lastNode != null) {
							actionsTreeModel.removeNodeFromParent(lastNode);
						}
						((EventTreeModel)getJDiffTree().getModel()).reload();
					}
					// this model must be updated in JAssignmentsTree
					if (lastNodeType == NODE_ACTION) {
						// if an action was deleted then the assignments must be updated if necessary
						vp.resetAssignmentsUpdated();
						// The updated flag was cleared just before this call, so
						// isAssignmentsUpdated reports only what this removal did. The assignments
						// tree gets a new model only in that case.
						vp.removeAction(((ActionTreeNode) lastNode).getAction());
						if (vp.isAssignmentsUpdated()) {
							getJAssignmentsTree().setModel(new AssignmentTreeModel((vp==null)?null:vp.getAssignments()));
						}
						((EventTreeModel)getJDiffTree().getModel()).reload();
					}
				}
			});
		}
		return jMenuItemDelete;
	}

	/**
	 * This method initializes jMenuItemDeleteAssignment
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuItemDeleteAssignment() {
		// Works on an assignment, or on an action node inside an assignment. Either is removed
		// from the assignments tree model, and an assignment is also removed from the processor.
		if (jMenuItemDeleteAssignment == null) {
			jMenuItemDeleteAssignment = new JMenuItem();
			jMenuItemDeleteAssignment.setText("Delete");
			jMenuItemDeleteAssignment.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (!(lastNodeType == NODE_ASSIGNMENT || lastNodeType == NODE_ACTION)) {
						return;
					}
					AssignmentTreeModel assignmentTreeModel = (AssignmentTreeModel) getJAssignmentsTree().getModel();
					assignmentTreeModel.removeNodeFromParent(lastNode);
					if (lastNodeType == NODE_ASSIGNMENT) {
						vp.removeAssignment(((AssignmentTreeNode) lastNode).getAssignment());
					}
				}
			});
		}
		return jMenuItemDeleteAssignment;
	}

	/**
	 * This method initializes jMenuItemAddAction
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuItemAddAction() {
		// Same steps as Report > Add new Action..., reached from the popup on empty space in the
		// actions tree.
		if (jMenuItemAddAction == null) {
			jMenuItemAddAction = new JMenuItem();
			jMenuItemAddAction.setText("Add new action...");
			jMenuItemAddAction.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					Action action = new Action();
					ActionTreeNode actionTreeNode = new ActionTreeNode(action);
					ActionFrame actionFrame = new ActionFrame(actionTreeNode, CompareDTS.this, 0);
					actionFrame.setLocationRelativeTo(CompareDTS.this);
					actionFrame.setVisible(true);
				}
			});
		}
		return jMenuItemAddAction;
	}

	/**
	 * This method initializes jMenuItemAddAssignment
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuItemAddAssignment() {
		// Same steps as Report > Add new Assigment..., reached from the popup on empty space in
		// the assignments tree.
		if (jMenuItemAddAssignment == null) {
			jMenuItemAddAssignment = new JMenuItem();
			jMenuItemAddAssignment.setText("Add new assignment...");
			jMenuItemAddAssignment.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					Assignment action = new Assignment();
					AssignmentTreeNode actionTreeNode = new AssignmentTreeNode(action);
					AssignmentFrame actionFrame = new AssignmentFrame(actionTreeNode, CompareDTS.this, 0);
					actionFrame.setLocationRelativeTo(CompareDTS.this);
					actionFrame.setVisible(true);
				}
			});
		}
		return jMenuItemAddAssignment;
	}

	/**
	 * This method initializes jMenuItemEdit
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuItemEdit() {
		// Opens the action frame in mode 1 on the node the popup was opened on. Nothing happens
		// for any other node type.
		if (jMenuItemEdit == null) {
			jMenuItemEdit = new JMenuItem();
			jMenuItemEdit.setText("Edit ...");
			jMenuItemEdit.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (lastNodeType == NODE_ACTION) {
						ActionTreeNode actionTreeNode = (ActionTreeNode) lastNode;
						new ActionFrame(actionTreeNode, CompareDTS.this, 1).setVisible(true);
					}
				}
			});
		}
		return jMenuItemEdit;
	}

	/**
	 * This method initializes jMenuItemEditAssignment
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuItemEditAssignment() {
		// Opens the assignment frame in mode 1 on the node the popup was opened on, and only when
		// that node is an assignment.
		if (jMenuItemEditAssignment == null) {
			jMenuItemEditAssignment = new JMenuItem();
			jMenuItemEditAssignment.setText("Edit ...");
			jMenuItemEditAssignment.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (lastNodeType == NODE_ASSIGNMENT) {
						AssignmentTreeNode actionTreeNode = (AssignmentTreeNode) lastNode;
						new AssignmentFrame(actionTreeNode, CompareDTS.this, 1).setVisible(true);
					}
				}
			});
		}
		return jMenuItemEditAssignment;
	}

	/**
	 * This method initializes jMenuOpenVersioningReport
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuOpenVersioningReport() {
		if (jMenuOpenVersioningReport == null) {
			jMenuOpenVersioningReport = new JMenuItem();
			jMenuOpenVersioningReport.setText("Open Versioning Report...");
			jMenuOpenVersioningReport.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Loads the chosen file into a fresh container as an XBRL instance. The editor
					// dialogs are closed before loading, so they are rebuilt the next time they
					// are used.
					FileDialog openDTSDialog = new FileDialog(CompareDTS.this, "Select Versioning Report", FileDialog.LOAD);
					openDTSDialog.setVisible(true);
					String reportName = null;
					if ((reportName = openDTSDialog.getFile()) != null) {
						// reset edit frames
						resetEditFrames();

						reportName = openDTSDialog.getDirectory() + reportName;
						DTSContainer dts = null;
						try {
							dts = DTSContainer.newEmptyContainer();
							XBRLInstance versioningReport = (XBRLInstance) dts.load((new File(reportName)).toURI());
							// After the report is loaded, the comparison is rerun so the events
							// reflect it. The actions and assignments trees get new models because
							// the processor now holds the report's lists. Load failures go to the
							// error dialog, and the view keeps its current state.
							if (versioningReport == null) {
								showErrors(dts.getValidationReport());
								return;
							}
							vp.loadVersioningReport(versioningReport);
							((DTSTreeModel)getJFromDTSTree().getModel()).reload();
							((DTSTreeModel)getJToDTSTree().getModel()).reload();
							vp.getComparator().compare();
							((EventTreeModel)getJDiffTree().getModel()).reload();
							getJActionsTree().setModel(new ActionsTreeModel((vp==null)?null:vp.getActions()));
							getJAssignmentsTree().setModel(new AssignmentTreeModel((vp==null)?null:vp.getAssignments()));
						} catch (DTSDiscoveryException e1) {
							e1.printStackTrace();
							showErrors(dts.getValidationReport());
						} catch (LicenseVerificationException e1) {
							e1.printStackTrace();
						}
					}
				}
			});
		}
		return jMenuOpenVersioningReport;
	}

	/**
	 * This method initializes jMenuOpenLaunchFile
	 *
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJMenuOpenLaunchFile() {
		// Loads a launch file into the processor and refreshes every view. Unlike Open Versioning
		// Report, this does not call compare, so the event tree shows the comparator's events as
		// they stand after loading.
		if (jMenuOpenLaunchFile == null) {
			jMenuOpenLaunchFile = new JMenuItem();
			jMenuOpenLaunchFile.setText("Open Versioning Launch File...");
			jMenuOpenLaunchFile.setActionCommand("Open Versioning Launch File");
			jMenuOpenLaunchFile.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					FileDialog openDocDialog = new FileDialog(CompareDTS.this, "Select launch file document", FileDialog.LOAD);
					openDocDialog.setVisible(true);
					String launchFileName = null;
					if ((launchFileName = openDocDialog.getFile()) != null) {
						// reset edit frames
						resetEditFrames();

						launchFileName = openDocDialog.getDirectory() + launchFileName;
						try {
							vp.loadLaunchFile((new File(launchFileName)).toURI());
							((DTSTreeModel)getJFromDTSTree().getModel()).reload();
							((DTSTreeModel)getJToDTSTree().getModel()).reload();
							((EventTreeModel)getJDiffTree().getModel()).reload();
							getJActionsTree().setModel(new ActionsTreeModel((vp==null)?null:vp.getActions()));
							getJAssignmentsTree().setModel(new AssignmentTreeModel((vp==null)?null:vp.getAssignments()));
						} catch (DTSDiscoveryException e1) {
							e1.printStackTrace();
						}
					}
				}
			});
		}
		return jMenuOpenLaunchFile;
	}

	/**
	 * Writes the processor's state as a launch file at the chosen path, passing null as the first
	 * argument. Serialization errors are only printed.
	 */
	private JMenuItem getJMenuWriteLaunchFile() {
		if (jMenuWriteLaunchFile == null) {
			jMenuWriteLaunchFile = new JMenuItem();
			jMenuWriteLaunchFile.setText("Write Report as a Launch file...");
			jMenuWriteLaunchFile.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					FileDialog saveDTSDialog = new FileDialog(CompareDTS.this, "Save launch file", FileDialog.SAVE);
					saveDTSDialog.setVisible(true);
					String launchFileName = null;
					if ((launchFileName = saveDTSDialog.getFile()) != null) {
						// reset edit frames
						resetEditFrames();

						launchFileName = saveDTSDialog.getDirectory() + launchFileName;

						URI launchFileURI = new File(launchFileName).toURI();
						try {
							vp.saveLaunchFile(null, launchFileURI);
						} catch (XBRLSerializationException e1) {
							e1.printStackTrace();
						}
					}
				}
			});
		}
		return jMenuWriteLaunchFile;
	}

	/**
	 * Main entry point for the application: This method creates and shows the application window.
	 *
	 * @param args
	 * @throws LicenseVerificationException 
	 */
	public static void main(final String[] args) throws LicenseVerificationException {

        // Parses -d1, -d2 and -p before creating the window, because -p changes the settings file
        // name that the constructor reads. The system look and feel is used unless one named
        // Nimbus is installed. DTSs named on the command line are loaded synchronously on this
        // thread and compared before the window appears.
        JFrame.setDefaultLookAndFeelDecorated(true);
        String loadDTS1 = "", loadDTS2 = "";
        boolean b1 = false, b2 = false;
		try {
			String lnfSelected = UIManager.getSystemLookAndFeelClassName();
			// check for Nimbus
			for( UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels() ) {
				if ("Nimbus".equals(laf.getName())) {
					lnfSelected = laf.getClassName();
					break;
				}
			}
			UIManager.setLookAndFeel(lnfSelected);
			
			// Each option takes the next argument as its value. An unknown option, or an option
			// with no value, ends the program through usage.
			for (int i = 0; i < args.length; i++) {
				if ("-d1".equals(args[i])) {
					if (i + 1 >= args.length) {
						usage();
					} else {
						loadDTS1 = args[i + 1];
					}
					i++;
					b1 = true;
				} else if ("-d2".equals(args[i])) {
					if (i + 1 >= args.length) {
						usage();
					} else {
						loadDTS2 = args[i + 1];
					}
					i++;
					b2 = true;
				} else if ("-p".equals(args[i])) {
					if (i + 1 >= args.length) {
						usage();
					} else {
						propertiesFileName = args[i + 1];
					}
					i++;
				} else {
					usage();
				}
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Cannot create GUI", e);
        } catch (InstantiationException e) {
			throw new RuntimeException("Cannot create GUI", e);
        } catch (IllegalAccessException e) {
			throw new RuntimeException("Cannot create GUI", e);
		} catch (UnsupportedLookAndFeelException e) {
			throw new RuntimeException("Cannot create GUI", e);
		}

		// to create the GUI
		// the constructor loads the properties file
		final CompareDTS app = new CompareDTS();

		// Registers the window as the application for code that looks it up through AppContext.
		AppContext.setApplication(app);
		
		// checks that dts1 and dts2 can be loaded
		DTSContainer testLoadDTS = null;
		// A DTS that cannot be discovered exits with -1. The loaded DTSs become the FROM and TO
		// sides of the comparison.
		if (b1) {
			try {
                testLoadDTS = DTSContainer.newEmptyContainer();
				testLoadDTS.load((new File(loadDTS1)).toURI());
				app.getVersioningProcessor().getComparator().setFromDTS(testLoadDTS);
				app.doCompare(LEFT);
			} catch (DTSDiscoveryException e) {
				e.printStackTrace();
				System.err.println(loadDTS1 + " is not a valid DTS");
				System.exit(-1);
			} catch (LicenseVerificationException e) {
				new LicenseErrorDialog(null, e, null).setVisible(true);
				System.exit(-1);
			}
		}
		// The local variable is reused for the TO DTS; the comparator already holds the FROM
		// container.
		testLoadDTS = null;
		if (b2) {
			try {
                testLoadDTS = DTSContainer.newEmptyContainer();
				testLoadDTS.load((new File(loadDTS2)).toURI());
				app.getVersioningProcessor().getComparator().setToDTS(testLoadDTS);
				app.doCompare(RIGHT);
			} catch (DTSDiscoveryException e) {
				e.printStackTrace();
				System.err.println(loadDTS2 + " is not a valid DTS");
				System.exit(-1);
			} catch (LicenseVerificationException e) {
				new LicenseErrorDialog(null, e, null).setVisible(true);
				System.exit(-1);
			}
		}
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Closing the window disposes it instead of calling System.exit.
				app.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				app.setVisible(true);
			}
		});
	}

	/**
	 * This method resets all edit frames, if they are active.
	 * 
	 */
	private void resetEditFrames() {
		// Disposes every open editor dialog and clears its field, so each getter builds a new
		// dialog the next time it is used.
		resetEditRoleMap();
		resetEditReportProps();
		resetEditConceptMap();
		resetEditResourceMap();
		resetEditNsMap();
	}

	
	/**
	 * This method resets the Concept Map editor
	 * 
	 */
	public void resetEditConceptMap() {
		// Does nothing when the dialog was never opened or has already been reset.
		if (editConceptMap != null) {
			editConceptMap.dispose();
			editConceptMap = null;
		}
	}

	/**
	 * This method resets the Namespace Map editor
	 * 
	 */
	public void resetEditNsMap() {
		if (editNsMap != null) {
			editNsMap.dispose();
			editNsMap = null;
		}
	}

	/**
	 * This method resets the Resource Map editor
	 * 
	 */
	public void resetEditResourceMap() {
		if (editResourceMap != null) {
			editResourceMap.dispose();
			editResourceMap = null;
		}
	}

	/**
	 * This method resets the Role Map editor
	 * 
	 */
	public void resetEditRoleMap() {
		if (editRoleMap != null) {
			editRoleMap.dispose();
			editRoleMap = null;
		}
	}

	/**
	 * This method resets the Report properties editor
	 * 
	 */
	public void resetEditReportProps() {
		if (editReportProps != null) {
			editReportProps.dispose();
			editReportProps = null;
		}
	}

	/**
	 * This method sets the Start Date of the report context
	 *
	 * @param s
	 */
	public void setStartDate(String s) {
		// Kept for the next XBRL report, where ReportWriter receives it. Nothing here checks its
		// format.
		this.startDate = s;
	}

	/**
	 * This method sets the End Date of the report context
	 *
	 * @param s
	 */
	public void setEndDate(String s) {
		this.endDate = s;
	}

	/**
	 * This method sets the Instant Date of the report context
	 *
	 * @param s
	 */
	public void setInstantDate(String s) {
		this.instantDate = s;
	}

	/**
	 * This method shows a dialog window with the validation errors
	 */
	public void showErrors(final XBRLValidationReport valReport) {
		// Shows the dialog on the event thread, so this can be called from a loader thread. It
		// then announces the report as property ValidationResultSet, with null as the old value.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new DlgValidationErrors(CompareDTS.this, valReport).setVisible(true);
				firePropertyChange("ValidationResultSet", null, valReport);
			}
		});
	}

	public void setExtraErrorsReport(XBRLValidationReport r) {
	}

	public XBRLValidationReport getValidationReport() {
		return null;
	}

	public XBRLValidationReport validateDTS(XBRLInstance xbrlInstance) {
		return null;
	}

	public XBRLAssertionResult getUserSelectedAssertionResult() {
		return null;
	}

	public XBRLInconsistency getUserSelectedInconsistency() {
		return null;
	}

	public XBRLFact getUserSelectedSearchFact() {
		return null;
	}

	public void dtsCreated(DTSContainer dtsContainer) {
		// Announces a newly created DTS container to property listeners under the name DTSCREATED.
		firePropertyChange("DTSCREATED", null, dtsContainer);
	}
}
