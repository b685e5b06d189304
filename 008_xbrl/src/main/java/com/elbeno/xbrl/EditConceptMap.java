/*
 * Provides a modal dialog for editing a copy of the concept map, which pairs concepts of the From
 * DTS with concepts of the To DTS, before it is handed to the comparator. The table model rebuilds
 * its rows from the map, and each combo-box model lists the concepts still unmapped on its side.
 * Map, Unmap, Import and Auto change only the dialog's copy. The table model is registered as a
 * listener on itself, so every row insert, delete or data change rebuilds the rows and both combo
 * models from the map. Apply and Ok push a clone to the comparator, rerun the comparison and
 * reload the diff tree.
 */
package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.ComparatorMapping;
import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.comparator.OrderedFragmentsList;
import com.elbeno.xbrl.comparator.XBRLFragmentWrapper;
import com.elbeno.xbrl.comparator.tree.EventTreeModel;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.xml.namespace.QName;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Modal dialog owned by the CompareDTS window that it edits the concept map for.
 */
public class EditConceptMap extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Owner window, used to reach the versioning processor's comparator and the diff tree.
	 */
	private CompareDTS comp = null;

	private JPanel jContentPane = null;

	private JPanel jPanelLine1 = null;

	private JPanel jPanelLine2 = null;

	private JButton jButtonOk = null;

	private JButton jButtonCancel = null;

	private JScrollPane jScrollPaneRoleMap = null;

	private JTable jTableRoleMap = null;

	/**
	 * Table model created in the constructor before initialize(), because building the table needs
	 * it.
	 */
	private MyTableModel myTableModel = null;

	private JPanel jPanel12 = null;

	private JLabel jLabelFromDTSConcepts = null;

	private JComboBox<XMLElementDefinition> jComboBoxFromDTSConcepts = null;

	private JPanel jPanel12Left = null;

	private JPanel jPanel12Right = null;

	private JLabel jLabelToDTSConcepts = null;

	private JComboBox<XMLElementDefinition> jComboBoxToDTSConcepts = null;

	private JButton jButtonAdd = null;

	private JButton jButtonApply = null;

	private JPanel jPanel12Right2 = null;

	private JLabel jLabelfoo = null;

	/**
	 * Working copy of the map. Map, Unmap, Import and Auto change it, and only apply() copies it
	 * to the comparator.
	 */
	private ComparatorMapping<XMLElementDefinition> conceptMap;

	private JButton jButtonGuess = null;

	private JButton jButtonImport = null;

	/**
	 * Shared comparator that sorts the combo-box entries by QName text.
	 */
	private static ClsCompareXMLElement elementsComparator = new ClsCompareXMLElement();

	/**
	 * Builds the dialog editing a copy of the given concept map
	 */
	public EditConceptMap(CompareDTS _comp, ComparatorMapping<XMLElementDefinition> _conceptMap) {
		// The second argument makes the dialog modal over the owner window.
		super(_comp, true);
		comp = _comp;
		// Works on a clone, so edits stay out of the comparator's map until apply() copies them
		// back.
		conceptMap = (ComparatorMapping<XMLElementDefinition>) _conceptMap.clone();
		// Must follow the conceptMap assignment, because the MyTableModel constructor reads
		// conceptMap to build its rows.
		myTableModel = new MyTableModel();
		initialize();
	}

	/**
	 * Lets anonymous listeners inside this class reach the dialog, where "this" would be the
	 * listener.
	 */
	public EditConceptMap getInstance() {
		return this;
	}

	/**
	 * Replaces the working map with the given one as is, without cloning. The data-changed event
	 * then reaches MyTableModel.tableChanged, which rebuilds the rows and both combo lists.
	 */
	private void setConceptMap(ComparatorMapping<XMLElementDefinition> _conceptMap) {
		conceptMap = _conceptMap;
		((MyTableModel) getJTableConceptsMap().getModel()).fireTableDataChanged();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		// Sets the dialog size to 597 by 283 pixels. The three stacked panels share this space.
		this.setSize(597, 283);
		this.setContentPane(getJContentPane());
		this.setTitle("Edition of the Concepts Map");
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Lazy getter. It builds the panel on the first call and returns the same instance on
		// later calls.
		if (jContentPane == null) {
			jContentPane = new JPanel();
			// jContentPane is already assigned, so the recursive getJContentPane() call returns
			// the new panel rather than building another. BoxLayout needs the container it lays
			// out.
			jContentPane.setLayout(new BoxLayout(getJContentPane(), BoxLayout.Y_AXIS));
			jContentPane.add(getJPanelLine1(), null);
			jContentPane.add(getJPanel12(), null);
			jContentPane.add(getJPanelLine2(), null);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanelLine1
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelLine1() {
		if (jPanelLine1 == null) {
			jPanelLine1 = new JPanel();
			jPanelLine1.setLayout(new BorderLayout());
			// Places the scrolled mapping table in the first row. The combo row and the button row
			// go below it.
			jPanelLine1.add(getJScrollPaneConceptsMap(), BorderLayout.CENTER);
		}
		return jPanelLine1;
	}

	/**
	 * This method initializes jPanelLine2
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelLine2() {
		if (jPanelLine2 == null) {
			FlowLayout flowLayout1 = new FlowLayout();
			flowLayout1.setVgap(2);
			jPanelLine2 = new JPanel();
			jPanelLine2.setLayout(flowLayout1);
			// Button order left to right: Import, Auto, Apply, Ok, Cancel.
			jPanelLine2.add(jetJButtonImport(), null);
			jPanelLine2.add(getJButtonGuess(), null);
			jPanelLine2.add(getJButtonApply(), null);
			jPanelLine2.add(getJButtonOk(), null);
			jPanelLine2.add(getJButtonCancel(), null);
		}
		return jPanelLine2;
	}

	/**
	 * This method initializes jButtonImport
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton jetJButtonImport() {
		// The Import handler reads pairs from an Excel workbook, adds those it can resolve to the
		// map, reports the count and then calls apply().
		if (jButtonImport == null) {
			jButtonImport = new JButton();
			jButtonImport.setText("Import...");
			jButtonImport.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {

					// On choisit le fichier
					final FileDialog fd = new FileDialog(getInstance(), "Select Excel document", FileDialog.LOAD);
					// A LOAD FileDialog blocks here until the user picks a file or cancels. On
					// cancel getFile() returns null and nothing is imported.
					fd.setVisible(true);

					String selectedFilename = null;
					File m_prologueFile = null;
					if ((selectedFilename = fd.getFile()) != null) {
						m_prologueFile = new File(fd.getDirectory(), selectedFilename);

						// Counts only the rows whose two QNames were both found and added to the
						// map.
						int counter = 0;
						try {
							// The stream is closed in the outer finally and the workbook in the
							// inner one, so the workbook closes before its stream even when
							// reading fails.
							FileInputStream myxls = new FileInputStream(m_prologueFile);
							try {
							HSSFWorkbook wb = new HSSFWorkbook(myxls);
							try {
							// Only the sheet named "Table" is read.
							HSSFSheet sheetMapping = wb.getSheet("Table");

							// The local named fromDTSRoleComboBox holds the To DTS combo box, and
							// toDTSRoleComboBox holds the From DTS one. The lookups below rely on
							// this crossing.
							final JComboBox fromDTSRoleComboBox = getJComboBoxToDTSConcepts();
							final MyComboBoxModel fromDTSRoleComboBoxModel = (MyComboBoxModel) fromDTSRoleComboBox
									.getModel();

							final JComboBox toDTSRoleComboBox = getJComboBoxFromDTSConcepts();
							final MyComboBoxModel toDTSRoleComboBoxModel = (MyComboBoxModel) toDTSRoleComboBox
									.getModel();

							XMLElementDefinition fromdefinition;
							XMLElementDefinition todefinition;
							
							// Data starts at zero-based row 3, the fourth sheet row. Row 3 with
							// B="urn:a", C="Cash", D="urn:b", E="Cash" gives {urn:a}Cash to look
							// up in the From list and {urn:b}Cash in the To list.
							for (int i = 3; i <= sheetMapping.getLastRowNum(); i++) {
								// On suppose l'information ligne par ligne
								HSSFRow r = sheetMapping.getRow(i);
								// Skips rows that are absent or lack any of cells 1 to 4 (columns
								// B to E).
								if (r == null || r.getCell((short) 1) == null || r.getCell((short) 2) == null
										|| r.getCell((short) 3) == null || r.getCell((short) 4) == null) {
									continue;
								}

								String fromURI = r.getCell((short) 1).getRichStringCellValue().getString();
								String fromLocal = r.getCell((short) 2).getRichStringCellValue().getString();
								String toURI = r.getCell((short) 3).getRichStringCellValue().getString();
								String toLocal = r.getCell((short) 4).getRichStringCellValue().getString();

								// Cells 1 and 2 give the From concept's namespace and local name.
								// Cells 3 and 4 give the To concept's.
								QName fromQName = new QName(fromURI, fromLocal);
								QName toQName = new QName(toURI, toLocal);

								todefinition = null;
								fromdefinition = null;
								
								// The From QName is matched against the entries of the From combo
								// model captured before the loop, so only concepts listed there as
								// unmapped can be found. The first match wins.
								for(int pos2=0; pos2<toDTSRoleComboBoxModel.getSize(); pos2++) {
									XMLElementDefinition roleMaping = toDTSRoleComboBoxModel.getElementAt(pos2);
									if(roleMaping.getQName().equals(fromQName)) {
										fromdefinition = roleMaping;
										break;
									}
								}

								// The To QName is resolved the same way against the To combo
								// model.
								for(int pos2=0; pos2<fromDTSRoleComboBoxModel.getSize(); pos2++) {
									XMLElementDefinition roleMaping = fromDTSRoleComboBoxModel.getElementAt(pos2);
									if(roleMaping.getQName().equals(toQName)) {
										todefinition = roleMaping;
										break;
									}
								}
								
								// A row is imported only when both sides resolve. Otherwise it is
								// skipped silently and not counted.
								if (todefinition != null && fromdefinition != null) {
									counter++;

									// The map is updated before the row is added, because addRow
									// fires an event that rebuilds the table and combos from the
									// map.
									conceptMap.addPair(fromdefinition, todefinition);
									fromDTSRoleComboBox.removeItem(todefinition);
									toDTSRoleComboBox.removeItem(fromdefinition);

									// The row index 0 given here is not the final one: the insert
									// event makes update() rebuild every row with its real
									// position.
									RowContent row = new RowContent(fromdefinition, todefinition, 0);
									((MyTableModel) getJTableConceptsMap().getModel()).addRow(row);
								}
							}
							} finally {
								// Inner finally. The workbook is closed even if reading a row
								// throws.
								wb.close();
							}
							} finally {
								myxls.close();
							}
						} catch (FileNotFoundException e2) {
							// Message layout: "Exception", the exception's canonical class name, a
							// newline, then its localized message, then the non-null message of
							// each cause on its own line. Causes are added only when the top-level
							// message is non-null.
							StringBuffer msg = new StringBuffer("Exception ");
							msg.append(e2.getClass().getCanonicalName());
							msg.append("\n");
							String localMsg = e2.getLocalizedMessage();
							if (localMsg != null) {
								msg.append(localMsg);
								Throwable t;
								for (t = e2.getCause(); t != null; t = t.getCause()) {
									localMsg = t.getLocalizedMessage();
									if (localMsg != null) {
										msg.append("\n");
										msg.append(localMsg);
									}
								}
							}
							// Errors are shown in a dialog, and execution continues to the count
							// message and apply() below.
							JOptionPane.showMessageDialog(getInstance(), msg.toString(), "Exception",
									JOptionPane.ERROR_MESSAGE);
						} catch (IOException e1) {
							StringBuffer msg = new StringBuffer("Exception ");
							msg.append(e1.getClass().getCanonicalName());
							msg.append("\n");
							String localMsg = e1.getLocalizedMessage();
							if (localMsg != null) {
								msg.append(localMsg);
								Throwable t;
								for (t = e1.getCause(); t != null; t = t.getCause()) {
									localMsg = t.getLocalizedMessage();
									if (localMsg != null) {
										msg.append("\n");
										msg.append(localMsg);
									}
								}
							}
							JOptionPane.showMessageDialog(getInstance(), msg.toString(), "Exception",
									JOptionPane.ERROR_MESSAGE);
						}
						// Runs after both success and a caught failure. Pairs imported before a
						// failure stay in the map and are counted.
						JOptionPane.showMessageDialog(getInstance(), counter + " concepts were imported.", "Message",
								JOptionPane.PLAIN_MESSAGE);
						// Import applies at once, so the diff tree reflects the imported pairs
						// without pressing Apply.
						apply();
					} // if ((selectedFilename = fd.getFile()) != null)
				}
			});
		}
		return jButtonImport;
	}

	private JButton getJButtonOk() {
		if (jButtonOk == null) {
			jButtonOk = new JButton();
			jButtonOk.setText("   Ok   ");
			jButtonOk.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Applies before disposing, so the comparator and diff tree are updated when
					// the dialog closes.
					apply();
					dispose();
				}
			});
		}
		return jButtonOk;
	}

	/**
	 * This method initializes jButtonCancel
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonCancel() {
		if (jButtonCancel == null) {
			jButtonCancel = new JButton();
			jButtonCancel.setText("Cancel");
			jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Cancel only asks the owner to reset its edit dialog. This class neither
					// applies nor disposes here.
					comp.resetEditConceptMap();
				}
			});
		}
		return jButtonCancel;
	}

	/**
	 * This method initializes jScrollPaneRoleMap
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPaneConceptsMap() {
		if (jScrollPaneRoleMap == null) {
			jScrollPaneRoleMap = new JScrollPane();
			jScrollPaneRoleMap.setViewportView(getJTableConceptsMap());
		}
		return jScrollPaneRoleMap;
	}

	/**
	 * This method initializes jTableRoleMap
	 * 
	 * @return javax.swing.JTable
	 */
	private JTable getJTableConceptsMap() {
		if (jTableRoleMap == null) {
			jTableRoleMap = new JTable();
			// The table shows MyTableModel's own row vector, not DefaultTableModel's data vector.
			jTableRoleMap.setModel(myTableModel);
			// The model listens to itself, so every event it fires reruns tableChanged. That
			// rebuilds the rows from conceptMap and replaces both combo models.
			jTableRoleMap.getModel().addTableModelListener(myTableModel);
			jTableRoleMap.setColumnSelectionAllowed(false);
			// One row at a time, which selectButton needs in order to track a single visible Unmap
			// button.
			jTableRoleMap.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			jTableRoleMap.setRowSelectionAllowed(true);
			// This renderer also serves as the selection listener added below, which shows the
			// Unmap button of the selected row.
			TableButtonRender renderer = new TableButtonRender();
			jTableRoleMap.setDefaultRenderer(JButton.class, renderer);
			jTableRoleMap.setDefaultRenderer(XMLElementDefinition.class, new TableObjectRender());
			// The editor hands back the row's own JButton, so a click in column 2 reaches that
			// button's MyActionListener.
			jTableRoleMap.setDefaultEditor(JButton.class, new TableButtonEditor(new JCheckBox()));
			jTableRoleMap.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			// Registered on the selection model, so it sees the row selection events.
			jTableRoleMap.getSelectionModel().addListSelectionListener(renderer);

			// Keeps the Unmap column at a fixed 70 pixels while the two concept columns share the
			// rest.
			jTableRoleMap.getColumnModel().getColumn(2).setMaxWidth(70);
			jTableRoleMap.getColumnModel().getColumn(2).setMinWidth(70);
		}
		return jTableRoleMap;
	}

	/**
	 * This method initializes jPanel12
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel12() {
		if (jPanel12 == null) {
			// The labels are created before the sub-panels, because getJPanel12Left and
			// getJPanel12Right add them and Container.add rejects null.
			jLabelFromDTSConcepts = new JLabel();
			jLabelFromDTSConcepts.setText("From DTS Concepts:");
			jLabelToDTSConcepts = new JLabel();
			jLabelToDTSConcepts.setText("To DTS Concepts:");
			jPanel12 = new JPanel();
			// jPanel12 is already set, so the recursive getter returns it for the BoxLayout
			// target. Children run left to right: From combo, To combo, Map button.
			jPanel12.setLayout(new BoxLayout(getJPanel12(), BoxLayout.X_AXIS));
			jPanel12.add(getJPanel12Left(), null);
			jPanel12.add(getJPanel12Right(), null);
			jPanel12.add(getJPanel12Right2(), null);
		}
		return jPanel12;
	}

	/**
	 * This method initializes jComboBoxFromDTSConcepts
	 * 
	 * @return javax.swing.JComboBox
	 */
	@SuppressWarnings("unchecked")
	private JComboBox<XMLElementDefinition> getJComboBoxFromDTSConcepts() {
		if (jComboBoxFromDTSConcepts == null) {
			jComboBoxFromDTSConcepts = new JComboBox<XMLElementDefinition>();
			// Lists the From DTS concepts that have no pair in the working map.
			jComboBoxFromDTSConcepts
					.setModel(new MyComboBoxModel(comp.getVersioningProcessor().getComparator().getFromDTS(),
							MyComboBoxModel.FROM));
			jComboBoxFromDTSConcepts.setRenderer(new MyComboBoxRenderer());
		}
		return jComboBoxFromDTSConcepts;
	}

	/**
	 * This method initializes jPanel12Left
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel12Left() {
		if (jPanel12Left == null) {
			jPanel12Left = new JPanel();
			jPanel12Left.setLayout(new BoxLayout(getJPanel12Left(), BoxLayout.Y_AXIS));
			jPanel12Left.add(jLabelFromDTSConcepts, null);
			jPanel12Left.add(getJComboBoxFromDTSConcepts(), null);
		}
		return jPanel12Left;
	}

	/**
	 * This method initializes jPanel12Right
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel12Right() {
		if (jPanel12Right == null) {
			jPanel12Right = new JPanel();
			jPanel12Right.setLayout(new BoxLayout(getJPanel12Right(), BoxLayout.Y_AXIS));
			jPanel12Right.add(jLabelToDTSConcepts, null);
			jPanel12Right.add(getJComboBoxToDTSConcepts(), null);
		}
		return jPanel12Right;
	}

	/**
	 * This method initializes jComboBoxToDTSConcepts
	 * 
	 * @return javax.swing.JComboBox
	 */
	@SuppressWarnings("unchecked")
	private JComboBox<XMLElementDefinition> getJComboBoxToDTSConcepts() {
		if (jComboBoxToDTSConcepts == null) {
			jComboBoxToDTSConcepts = new JComboBox<XMLElementDefinition>();
			// Lists the To DTS concepts that have no pair in the working map.
			jComboBoxToDTSConcepts.setModel(new MyComboBoxModel(comp.getVersioningProcessor().getComparator().getToDTS(), MyComboBoxModel.TO));
			jComboBoxToDTSConcepts.setRenderer(new MyComboBoxRenderer());
		}
		return jComboBoxToDTSConcepts;
	}

	/**
	 * This method initializes jButtonAdd
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonAdd() {
		if (jButtonAdd == null) {
			jButtonAdd = new JButton();
			jButtonAdd.setText("Map");
			jButtonAdd.setPreferredSize(new Dimension(53, 23));
			jButtonAdd.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Again crossed: fromDTSRole is the item selected in the To combo and
					// toDTSRole the item selected in the From combo.
					final JComboBox fromDTSRoleComboBox = getJComboBoxToDTSConcepts();
					XMLElementDefinition fromDTSRole = (XMLElementDefinition)fromDTSRoleComboBox.getSelectedItem();
					
					final JComboBox toDTSRoleComboBox = getJComboBoxFromDTSConcepts();
					XMLElementDefinition toDTSRole = (XMLElementDefinition)toDTSRoleComboBox.getSelectedItem();
					
					// A combo with no unmapped concepts has no selection, so nothing is mapped.
					if ((fromDTSRole != null) && (toDTSRole != null)) {
						// Arguments are ordered so that the From DTS concept is the key and the To
						// DTS concept is the value, matching columns 0 and 1 of the table.
						conceptMap.addPair(toDTSRole, fromDTSRole);
						fromDTSRoleComboBox.removeItem(fromDTSRole);
						toDTSRoleComboBox.removeItem(toDTSRole);
						
						// Row index 0 is temporary. The insert event makes update() rebuild every
						// row with its true index.
						RowContent row = new RowContent(toDTSRole, fromDTSRole, 0);
						((MyTableModel)getJTableConceptsMap().getModel()).addRow(row);
					}
				}
			});
		}
		return jButtonAdd;
	}

	/**
	 * This method initializes jButtonApply
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonApply() {
		if (jButtonApply == null) {
			jButtonApply = new JButton();
			jButtonApply.setText("Apply");
			jButtonApply.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					apply();
				}
			});
		}
		return jButtonApply;
	}

	/**
	 * Apply the new concept mapping to the diff
	 */
	private void apply() {
		// Hands over a clone, so later edits in this dialog do not change the comparator's map
		// until the next apply.
		comp.getVersioningProcessor().getComparator().setConceptMapper((ComparatorMapping<XMLElementDefinition>) conceptMap.clone());
		// The comparison must rerun before the tree reload, or the tree would show events from the
		// old mapping.
		comp.getVersioningProcessor().getComparator().compare();
		((EventTreeModel) (comp.getJDiffTree().getModel())).reload();
	}

	/**
	 * This method initializes jPanel12Right2
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel12Right2() {
		if (jPanel12Right2 == null) {
			jLabelfoo = new JLabel();
			jLabelfoo.setText(" ");
			jPanel12Right2 = new JPanel();
			// Holds a blank label above the Map button, so the button lines up with the combos,
			// which sit below their labels.
			jPanel12Right2.setLayout(new BoxLayout(getJPanel12Right2(), BoxLayout.Y_AXIS));
			jPanel12Right2.add(jLabelfoo, null);
			jPanel12Right2.add(getJButtonAdd(), null);
		}
		return jPanel12Right2;
	}

	/**
	 * This method initializes jButtonGuess
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonGuess() {
		if (jButtonGuess == null) {
			jButtonGuess = new JButton();
			jButtonGuess.setText("Auto");
			jButtonGuess.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {

					// Only the From list gets the comparator, and the To list gets null. The
					// comparator's guessConceptMapTable builds a proposed map from the two lists.
					OrderedFragmentsList fromDTSFragmentsList = new OrderedFragmentsList(comp.getVersioningProcessor()
							.getComparator().getFromDTS().getConcepts(), comp.getVersioningProcessor()
							.getComparator());
					OrderedFragmentsList toDTSFragmentsList = new OrderedFragmentsList(comp.getVersioningProcessor()
							.getComparator().getToDTS().getConcepts(), null);

					ComparatorMapping<XMLElementDefinition> conceptMap = comp.getVersioningProcessor().getComparator()
							.guessConceptMapTable(fromDTSFragmentsList, toDTSFragmentsList);
					// Replaces the working map with the guess and rebuilds the view. Nothing
					// reaches the comparator until Apply or Ok.
					setConceptMap(conceptMap);
				}
			});
		}
		return jButtonGuess;
	}

	/**
	 * Table model whose rows mirror conceptMap. Column 0 holds the From concept, column 1 the To
	 * concept and column 2 an Unmap button. Inner so that it reads the dialog's map and combos.
	 */
	public class MyTableModel extends DefaultTableModel implements TableModelListener {
		private static final long serialVersionUID = 3093845766161172439L;

		/**
		 * Row store used instead of DefaultTableModel's own data. Each element carries its own
		 * Unmap button.
		 */
		private Vector<RowContent> content = new Vector<RowContent>();

		/**
		 * Column 2 is typed JButton, so the table picks the button renderer and editor for it.
		 */
		private final String columnNames[] = { "Concepts in From DTS", "Concepts in To DTS", "" };
		private final Class<?> columnTypes[] = { XMLElementDefinition.class, XMLElementDefinition.class, JButton.class };

		// Last selected button
		private int previousButton = -1;

		/**
		 * Requires conceptMap to be set first, because update() iterates over it.
		 */
		public MyTableModel() {
			update();
		}

		/**
		 * Rebuilds every row from conceptMap, which gives fresh buttons whose listeners carry each
		 * row's position. For example, three pairs become rows 0, 1 and 2, and Unmap on row 1
		 * deletes that pair.
		 */
		private void update() {
			content.clear();
			XMLElementDefinition from, to;
			for (Iterator<XMLElementDefinition> i = conceptMap.keySet().iterator(); i.hasNext();) {
				from = i.next();
				to = conceptMap.get(from);
				// Keys or values that are null produce no row, so that row index numbers stay
				// contiguous.
				if (from == null || to == null) {
					continue;
				}

				RowContent row = new RowContent(from, to, content.size());
				content.add(row);
			}
		}

		public RowContent getRow(int row) {
			return content.get(row);
		}

		/**
		 * Appends, then fires an insert for the last index. Through tableChanged, that rebuilds
		 * everything from conceptMap, so the caller must update the map first.
		 */
		public void addRow(RowContent row) {
			content.add(row);
			this.fireTableRowsInserted(content.size() - 1, content.size() - 1);
		}

		/**
		 * The delete event likewise triggers a full rebuild from conceptMap, so callers remove the
		 * pair from the map first.
		 */
		public void delRow(int row) {
			content.remove(row);
			this.fireTableRowsDeleted(row, row);
		}

		/**
		 * Selects a button in the JTable (show the button)
		 * 
		 * @param row
		 *            The row number to select
		 */
		public void selectButton(int row) {
			// getSelectedRow gives -1 when nothing is selected, and then nothing changes.
			if (row < 0) {
				return;
			}

			// The bounds check guards against a remembered row that no longer exists after rows
			// were removed.
			if (previousButton >= 0 && previousButton < content.size()) {
				content.get(previousButton).button.setVisible(false);
			}
			content.get(row).button.setVisible(true);

			previousButton = row;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return columnTypes[columnIndex];
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return columnNames[columnIndex];
		}

		@Override
		public int getRowCount() {
			// Guards against the superclass constructor, which can call this override before the
			// content field initializer has run.
			if (content == null) {
				return 0;
			} else {
				return content.size();
			}
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Column 2 gives the button, column 0 the From concept and any other column the To
			// concept.
			if (columnIndex == 2) {
				return content.get(rowIndex).button;
			} else if (columnIndex == 0) {
				return content.get(rowIndex).oldConcept;
			} else {
				return content.get(rowIndex).newConcept;
			}
		}

		/*
		 * Only the button column is editable
		 */
		@Override
		public boolean isCellEditable(int row, int col) {
			// Only column 2, the button column, is editable, so clicks reach the Unmap button.
			if (col > 1) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Ignores edits. When button editing stops, the table's write-back leaves the row
		 * unchanged.
		 */
		@Override
		public void setValueAt(Object value, int row, int col) {
		}

		/**
		 * Receives every event this model fires, because it listens to itself. It rebuilds the
		 * rows and gives both combos new models listing the concepts now unmapped.
		 */
		@Override
		public void tableChanged(TableModelEvent e) {
			update();
			getJComboBoxToDTSConcepts().setModel(new MyComboBoxModel(comp.getVersioningProcessor().getComparator().getToDTS(),
					MyComboBoxModel.TO));
			getJComboBoxFromDTSConcepts().setModel(new MyComboBoxModel(comp.getVersioningProcessor().getComparator().getFromDTS(),
					MyComboBoxModel.FROM));
		}

	}

	/**
	 * Renders the JComboBox
	 * 
	 */
	private class MyComboBoxRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 423366788453939626L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// A bare concept is wrapped as an event node before its short name is taken. A node
			// that already wraps a concept is named directly. Other values, null included, pass
			// through unchanged.
			if (value instanceof XMLElementDefinition) {
				value = XBRLFragmentWrapper.getItemShortName(new Event.EventNodeXMLFragment((XMLFragment) value));
			} else if (value instanceof Event.EventNodeXMLFragment
					&& ((Event.EventNodeXMLFragment) value).getFragment() instanceof XMLElementDefinition) {
				value = XBRLFragmentWrapper.getItemShortName(value);
			}
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Selects the concepts which aren't correspondent in each DTS
	 * 
	 * 
	 */
	public class MyComboBoxModel extends DefaultComboBoxModel<XMLElementDefinition> {
		/**
		 * Combo model that, on construction, fills itself with the concepts of one DTS that lack a
		 * pair in conceptMap.
		 */
		private static final long serialVersionUID = -2128610069566278793L;

		private DTSContainer dts = null;

		public static final int FROM = 0;
		public static final int TO = 1;

		/**
		 * FROM tests concepts as map keys and TO tests them as map values.
		 */
		private int model;

		public MyComboBoxModel(DTSContainer dts, int m) {
			super();
			this.dts = dts;
			this.model = m;
			contentsChanged();
		}

		/**
		 * Looks up the pair both ways. A concept is listed when its side's containment test fails
		 * or when no pair is found in either direction. Matches are sorted by QName text and
		 * appended.
		 */
		@SuppressWarnings("unchecked")
		public void contentsChanged() {
			Iterator<XMLElementDefinition> concepts;
			Vector<XMLElementDefinition> v = new Vector<XMLElementDefinition>();
			for (concepts = dts.getConcepts(); concepts.hasNext();) {
				XMLElementDefinition c = concepts.next();
				XMLElementDefinition pair = conceptMap.getPairOf(c);
				if (pair == null) {
					pair = conceptMap.getReversePairOf(c);
				}

				if (model == FROM && (conceptMap.containsKey(c) == false || pair == null)) {
					v.add(c);
				}
				if (model == TO && (conceptMap.containsValue(c) == false || pair == null)) {
					v.add(c);
				}
			}

			// DefaultComboBoxModel selects the first element added when nothing is selected, so
			// the first sorted concept starts selected. An empty list leaves no selection.
			if (v.size() > 0) {
				Collections.sort(v, elementsComparator);
				for (Iterator<XMLElementDefinition> i = v.iterator(); i.hasNext();) {
					addElement(i.next());
				}
			}
		}

	}

	/**
	 * Comparison between two XMLElementDefinitions by QName
	 * 
	 * 
	 */
	private static class ClsCompareXMLElement implements Comparator<XMLElementDefinition> {
		public ClsCompareXMLElement() {
		}

		/**
		 * Orders concepts by QName.toString(), which has the form "{namespace}local". The
		 * namespace therefore sorts first: "{urn:a}Zeta" comes before "{urn:b}Alpha".
		 */
		@Override
		public int compare(XMLElementDefinition o1, XMLElementDefinition o2) {
			XMLElementDefinition v1 = o1;
			XMLElementDefinition v2 = o2;

			return v1.getQName().toString().compareTo(v2.getQName().toString());
		}
	}

	/**
	 * Actions to play when we click an Unmap button
	 * 
	 * 
	 */
	public class MyActionListener implements ActionListener {
		/**
		 * The JTable row number
		 */
		private int rowNumber;

		/**
		 * Bound to the row index given when the row was built. update() gives each rebuilt row its
		 * current position.
		 */
		public MyActionListener(int rowNumber) {
			super();
			setNewRowNumber(rowNumber);
		}

		public void setNewRowNumber(int NewRowNumber) {
			rowNumber = NewRowNumber;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Reads the pair from the row at the bound index of the current table model.
			RowContent row = ((MyTableModel) getJTableConceptsMap().getModel()).getRow(rowNumber);
			// The pair is removed before delRow, because the rebuild triggered by the delete reads
			// the map.
			conceptMap.delPair(row.oldConcept, row.newConcept);
			// The concepts go back into the combos. The rebuild that delRow triggers replaces
			// these models with fresh lists anyway.
			getJComboBoxToDTSConcepts().addItem(row.newConcept);
			getJComboBoxFromDTSConcepts().addItem(row.oldConcept);
			((MyTableModel) getJTableConceptsMap().getModel()).delRow(rowNumber);
		}
	}

	/**
	 * One table row: the From concept, the To concept and that row's own Unmap button.
	 */
	private class RowContent {
		public XMLElementDefinition oldConcept;
		public XMLElementDefinition newConcept;
		public JButton button;

		/**
		 * The row index is given only to the button's listener, which uses it to find this row
		 * when clicked.
		 */
		public RowContent(XMLElementDefinition oldConcept, XMLElementDefinition data, int row) {
			super();
			this.oldConcept = oldConcept;
			this.newConcept = data;
			this.button = new JButton();
			this.button.setText("Unmap");
			this.button.addActionListener(new MyActionListener(row));
		}
	}

	/**
	 * Editor for the button column. The JCheckBox exists only to satisfy DefaultCellEditor's
	 * constructor, because the component returned is the row's button.
	 */
	private class TableButtonEditor extends DefaultCellEditor {
		private static final long serialVersionUID = -5161990993010345388L;

		public TableButtonEditor(JCheckBox checkBox) {
			super(checkBox);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// Returns no editor component for values that are not buttons.
			if (!(value instanceof JButton)) {
				return null;
			}

			JButton b = (JButton) value;
			if (isSelected) {
				b.setForeground(table.getSelectionForeground());
				b.setBackground(table.getSelectionBackground());
			} else {
				b.setForeground(table.getForeground());
				b.setBackground(table.getBackground());
			}

			return b;
		}
	}

	/**
	 * Renders concept cells by short name, read from the row's RowContent rather than from the
	 * passed value.
	 */
	private class TableObjectRender extends DefaultTableCellRenderer implements ListSelectionListener {
		private static final long serialVersionUID = 9085627477384276646L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// The row comes from the model, so the model's row indices must match the view's.
			RowContent r = ((MyTableModel) table.getModel()).getRow(row);
			if (column == 0) {
				value = XBRLFragmentWrapper.getItemShortName(r.oldConcept);
			}
			if (column == 1) {
				value = XBRLFragmentWrapper.getItemShortName(r.newConcept);
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}

		@Override
		public void valueChanged(ListSelectionEvent evt) {
			// Acts only while the selection is still adjusting. It finds the JTable among the
			// selection model's listeners and shows the selected row's button.
			if (evt.getValueIsAdjusting()) {

				ListSelectionListener[] l = ((DefaultListSelectionModel) evt.getSource()).getListSelectionListeners();
				for (int i = 0; i < l.length; i++) {
					if (l[i] instanceof JTable) {
						int row = ((JTable) l[i]).getSelectedRow();
						((MyTableModel) ((JTable) l[i]).getModel()).selectButton(row);
						return;
					}
				}
			}
		}
	}

	/**
	 * Renders the row's own JButton as the cell and tints it to follow row selection.
	 */
	private class TableButtonRender extends DefaultTableCellRenderer implements ListSelectionListener {
		private static final long serialVersionUID = -2017763887786819482L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// Selected rows use the table's selection colors. Others use the table foreground and
			// the look-and-feel button background.
			if (isSelected) {
				((JButton) value).setForeground(table.getSelectionForeground());
				((JButton) value).setBackground(table.getSelectionBackground());
			} else {
				((JButton) value).setForeground(table.getForeground());
				((JButton) value).setBackground(UIManager.getColor("Button.background"));
			}
			return (JButton) value;
		}

		@Override
		public void valueChanged(ListSelectionEvent evt) {
			// Acts only while the selection is still adjusting. It finds the JTable registered on
			// the selection model, then passes its selected row to selectButton, which hides the
			// previous row's button and shows this one.
			if (evt.getValueIsAdjusting()) {

				ListSelectionListener[] l = ((DefaultListSelectionModel) evt.getSource()).getListSelectionListeners();
				for (int i = 0; i < l.length; i++) {
					if (l[i] instanceof JTable) {
						int row = ((JTable) l[i]).getSelectedRow();
						((MyTableModel) ((JTable) l[i]).getModel()).selectButton(row);
						return;
					}
				}
			}
		}
	}
}
