/*
 * Runs a Swing window that loads a DTS file chosen by the user and shows it as a tree. Components
 * are built lazily by getters, each creating its component once, and the constructor reaches them
 * all through initialize. The open button starts a LoadDTSInThread on its own thread and shows a
 * log window, passing this frame to the loader. The frame implements the loader's callback
 * interfaces: loadingFinished installs a DTSTreeModel and showErrors opens a dialog. The field ld
 * holds the most recent loader, and only a finish from that loader updates the tree.
 */
package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.gui.interfaces.HasErrorsHandler;
import com.elbeno.xbrl.gui.interfaces.HasReceiveXBRLLoadingEvents;
import com.elbeno.xbrl.gui.interfaces.JLogPanelInterface;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.tree.DTSContainerPointer;
import com.elbeno.xbrl.tree.DTSTreeModel;
import com.elbeno.xbrl.tree.DTSTreeModelI;
import com.elbeno.xbrl.tree.ShowDTSRender;
import com.elbeno.xbrl.uitools.DlgValidationErrors;
import com.elbeno.xbrl.uitools.JLogPanel;
import com.elbeno.xbrl.util.LoadDTSInThread;
import com.rs.lic.LicenseErrorDialog;
import com.rs.lic.LicenseVerificationException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.tree.TreePath;

public class ShowDTS extends javax.swing.JFrame implements HasErrorsHandler, HasReceiveXBRLLoadingEvents {

	private static final long	serialVersionUID	= 1L;
	private javax.swing.JPanel jContentPane = null;
	private javax.swing.JToolBar jJToolBarBar = null;
	private javax.swing.JButton jOpenButton = null;
	private javax.swing.JPanel jPanel = null;
	private javax.swing.JTree jDTSTree = null;
	private javax.swing.JScrollPane jScrollPane = null;
	private JLogPanel JDTSLoadingLogPanel = null;
	private javax.swing.JFrame jLogFrame = null;
	/**
	 * Most recently started loader, or null once it has reported. loadingFinished compares against
	 * it by identity, so results from a load that a newer Open replaced are dropped.
	 */
	private LoadDTSInThread ld = null;
	private javax.swing.JCheckBox jValidate = null;
	/**
	 * Validation choice read when a load starts, so changing the checkbox only affects the next
	 * load.
	 */
	private boolean bXBRLValidate = false;

	/**
	 * This method initializes jJToolBarBar
	 * 
	 * @return javax.swing.JToolBar
	 */
	private javax.swing.JToolBar getJJToolBarBar() {
		if (jJToolBarBar == null) {
			jJToolBarBar = new javax.swing.JToolBar();
			jJToolBarBar.add(getJOpenButton());
			jJToolBarBar.add(getJValidate());
		}
		return jJToolBarBar;
	}

	/**
	 * This method initializes jOpenButton
	 * 
	 * @return javax.swing.JButton
	 */
	private javax.swing.JButton getJOpenButton() {
		if (jOpenButton == null) {
			jOpenButton = new javax.swing.JButton();
			jOpenButton.setText("Open DTS...");
			jOpenButton.addActionListener(new ActionListener() {

				@Override
                public void actionPerformed(ActionEvent e) {
					// Walks up five parents from the button: toolbar, content pane, layered pane,
					// root pane, then this JFrame. The cast holds only while the button sits
					// directly in the toolbar at the top of this frame's content pane.
					Container c = ((JButton) e.getSource()).getParent().getParent().getParent().getParent().getParent();
					FileDialog dialog = new FileDialog((JFrame) c, "Select Document", FileDialog.LOAD);

					dialog.setVisible(true);

					String szFileName, realfile = null;
					// getFile returns null when the dialog is cancelled, and then nothing is
					// loaded.
					if ((szFileName = dialog.getFile()) != null) {
						realfile = dialog.getDirectory() + szFileName;

						JFrame w = getJWindow();
						// The cast works because getJWindow sets a JLogPanel as the content pane.
						// The log is cleared so that each load shows only its own messages.
						JLogPanelInterface mis = (JLogPanelInterface) w.getContentPane();
						mis.resetLog();
				 		
						try {
							// ld is assigned before the thread starts, so the identity check in
							// loadingFinished matches this loader. If the constructor throws a
							// license error, no thread starts and an error dialog is shown
							// instead.
							ld = new LoadDTSInThread(realfile,bXBRLValidate,false,false,false,mis.getLogHandler(),mis.getLevel(),null,getTopFrame(),getInstance(),null,null);
							Thread t = new Thread(ld, "LoadingDTS");
							t.start();
							// The same log window is reused for every load; after a close disposes
							// it, setVisible brings it back.
							w.setVisible(true);
						} catch (LicenseVerificationException le) {
							new LicenseErrorDialog(getInstance(),le,null).setVisible(true);
						}
					}
				}
			});
		}
		return jOpenButton;
	}

	/**
	 * Returns the frame for use inside anonymous listeners, where this names the listener.
	 */
	private ShowDTS getInstance() {
		return this;
	}
	
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private javax.swing.JPanel getJPanel() {
		if (jPanel == null) {
			GridBagConstraints c = new GridBagConstraints();
			// Fill BOTH with weights of 1.0 makes the scroll pane take all the space in the panel.
			c.fill = GridBagConstraints.BOTH;
			c.weighty = 1.0;
			c.weightx = 1.0;
			jPanel = new javax.swing.JPanel();
			jPanel.setLayout(new GridBagLayout());
			jPanel.add(getJScrollPane(), c);
		}

		return jPanel;
	}

	/**
	 * This method initializes jDTSTree
	 * 
	 * @return javax.swing.JTree
	 */
	private javax.swing.JTree getJDTSTree() {
		if (jDTSTree == null) {
			jDTSTree = new javax.swing.JTree();
			jDTSTree.setCellRenderer(new ShowDTSRender());
			// The tree has no model until a load finishes, so it starts empty.
			jDTSTree.setModel(null);
			jDTSTree.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {

				@Override
                public void valueChanged(javax.swing.event.TreeSelectionEvent e) {
					// Selecting a pointer node jumps to the node it points at: every path to that
					// target is selected, and the first path is centred in the view.
					TreePath t = e.getPath();

					Object lc = t.getLastPathComponent();

					if (lc instanceof DTSContainerPointer) {
						DTSContainerPointer dep = (DTSContainerPointer) lc;

						Event.EventNode pointed = dep.getPointed();
						// The cast expects the model installed by loadingFinished to implement
						// DTSTreeModelI.
						DTSTreeModelI dti = (DTSTreeModelI) getJDTSTree().getModel();
						TreePath[] tree = dti.getPathsTo(pointed);

						if (tree != null) {
							getJDTSTree().setSelectionPaths(tree);
							Rectangle pathBounds = getJDTSTree().getPathBounds(tree[0]);
							Rectangle visibleRect = getJDTSTree().getVisibleRect();
							// Centres the first path. With a visible width of 400, a path width of
							// 100 and a path x of 250, x becomes 250 - 150 = 100, which places the
							// path at 250 to 350, in the middle of 100 to 500.
							visibleRect.x = pathBounds.x - (visibleRect.width - pathBounds.width) / 2;
							visibleRect.y = pathBounds.y - (visibleRect.height - pathBounds.height) / 2;

							// Make sure that the visible rectangle does not go
							// outside the tree bounds
							java.awt.Rectangle rectangle = getJDTSTree().getBounds();
							java.awt.Insets insets = getJDTSTree().getInsets();
							// The tree bounds are moved into the tree's own coordinates and shrunk
							// by its insets, giving the area the view may cover.
							rectangle.x = insets.left;
							rectangle.y = insets.top;
							rectangle.width -= insets.left + insets.right;
							rectangle.height -= insets.top + insets.bottom;

							if (visibleRect.x < rectangle.x)
								visibleRect.x = rectangle.x;

							// For example, with a tree area from 0 to 1000 and a view width of
							// 400, a centred x of 700 would end at 1100, so x becomes 1000 - 400 =
							// 600.
							if ((visibleRect.x + visibleRect.width) > (rectangle.x + rectangle.width))
								visibleRect.x = (rectangle.x + rectangle.width) - visibleRect.width;

							if (visibleRect.y < rectangle.y)
								visibleRect.y = rectangle.y;

							if ((visibleRect.y + visibleRect.height) > (rectangle.y + rectangle.height))
								visibleRect.y = (rectangle.y + rectangle.height) - visibleRect.height;

							getJDTSTree().scrollRectToVisible(visibleRect);

						}
					}
				}
			});
		}

		return jDTSTree;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private javax.swing.JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new javax.swing.JScrollPane();
			jScrollPane.setViewportView(getJDTSTree());
		}
		return jScrollPane;
	}

	/**
	 * This method initializes JDTSLoadingLogPanel	
	 * 	
	 * @return com.elbeno.xbrl.uitools.JLogPanel	
	 */
	private JLogPanel getJDTSLoadingLogPanel() {
		if (JDTSLoadingLogPanel == null) {
			JDTSLoadingLogPanel = new JLogPanel();
		}
		return JDTSLoadingLogPanel;
	}

	/**
	 * This method initializes jLogFrame
	 * 
	 * @return javax.swing.JFrame
	 */
	private javax.swing.JFrame getJWindow() {
		if (jLogFrame == null) {
			jLogFrame = new javax.swing.JFrame();
			// Closing the log window only disposes it, which leaves the explorer running and the
			// frame reusable.
			jLogFrame.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
			jLogFrame.setResizable(true);
			jLogFrame.setTitle("Dts loading log window");
			jLogFrame.setContentPane(getJDTSLoadingLogPanel());
			jLogFrame.pack();
			// over the middle of the explorer, clear of its toolbar
			jLogFrame.setLocationRelativeTo(this);
		}
		return jLogFrame;
	}

	/**
	 * This method initializes jValidate
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private javax.swing.JCheckBox getJValidate() {
		if (jValidate == null) {
			jValidate = new javax.swing.JCheckBox();
			jValidate.setText("Perform XBRL Validation");
			jValidate.setSelected(bXBRLValidate);
			jValidate.addItemListener(new java.awt.event.ItemListener() {
				@Override
                public void itemStateChanged(java.awt.event.ItemEvent e) {
					// The flag is flipped rather than read from the event. The flag and the box
					// both start unselected and flip once per change, so setSelected leaves the
					// box as it is.
					bXBRLValidate = !bXBRLValidate;
					getJValidate().setSelected(bXBRLValidate);
				}
			});
		}
		return jValidate;
	}

	public static void main(String[] args) {

		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
				// This must run before the frame is created, because it applies only to JFrames
				// made afterwards.
				JFrame.setDefaultLookAndFeelDecorated(true);

				try {
					String laf = UIManager.getSystemLookAndFeelClassName();

					UIManager.LookAndFeelInfo[] installedLookAndFeels = UIManager.getInstalledLookAndFeels();

					// Nimbus is preferred when it is installed; otherwise the system look and feel
					// is used. Any failure to set it stops start-up with a RuntimeException.
					for (UIManager.LookAndFeelInfo x : installedLookAndFeels) {
						if ("Nimbus".equals(x.getName())) {
							laf = x.getClassName();
							break;
						}
					}
					UIManager.setLookAndFeel(laf);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException("Cannot create GUI", e);
				} catch (InstantiationException e) {
					throw new RuntimeException("Cannot create GUI", e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException("Cannot create GUI", e);
				} catch (UnsupportedLookAndFeelException e) {
					throw new RuntimeException("Cannot create GUI", e);
				}

				ShowDTS thisClass = new ShowDTS();
				thisClass.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
				thisClass.setVisible(true);

			}
		});
	}

	/**
	 * This is the default constructor
	 */
	public ShowDTS() {
		super();
		initialize();
	}

	private ShowDTS getTopFrame() {
		return this;
	}
	
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setSize(799, 641);
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/RS_16x16.gif")));
		// Building the content pane calls every lazy getter, so all components exist once the
		// constructor returns.
		this.setContentPane(getJContentPane());
		this.setTitle("DTS Explorer");
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private javax.swing.JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new javax.swing.JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJJToolBarBar(), java.awt.BorderLayout.NORTH);
			jContentPane.add(getJPanel(), java.awt.BorderLayout.CENTER);
		}
		return jContentPane;
	}

	@Override
	public void showErrors(final XBRLValidationReport valReport) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The dialog is queued on the event dispatch thread, whatever thread calls this
				// method. Passing null as the old value makes the property change fire even for a
				// repeated report.
				new DlgValidationErrors(getTopFrame(), valReport).setVisible(true);
				firePropertyChange("ValidationResultSet", null, valReport);
			}
		});
	}

	@Override
	public XBRLValidationReport getValidationReport() {
		return null;
	}

	@Override
	public void loadingFinished(LoadDTSInThread source, LoadingStatus status) {
		// Builds the tree from the DTS held by the finished loader. A load that a newer one has
		// replaced is dropped, so the tree shows the newest document.
		if (ld != source) return;
		// Clearing ld also makes a later call from the same loader return early.
		ld = null;
		final DTSContainer dts = source.getDts();
		// A failed load leaves no DTS to show. The tree is built on the event dispatch thread.
		if (dts == null) return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getTopFrame().getJDTSTree().setModel(new DTSTreeModel(dts));
			}
		});
	}


	@Override
	public void setExtraErrorsReport(XBRLValidationReport errors) {
		 
	}

	@Override
	public XBRLValidationReport validateDTS(XBRLInstance dts) {
		return null;
	}

	@Override
	public XBRLAssertionResult getUserSelectedAssertionResult() {
		return null;
	}

	@Override
	public XBRLInconsistency getUserSelectedInconsistency() {
		return null;
	}

	@Override
	public XBRLFact getUserSelectedSearchFact() {
		return null;
	}
	
	@Override
	public void dtsCreated(DTSContainer dts) {
		// Publishes the new DTS to property listeners; with null as the old value, the event fires
		// every time.
		firePropertyChange("DTSCREATED", null, dts);
	}

}
