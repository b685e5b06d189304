/*
 * Shows a modal dialog for editing a one-to-one mapping between resources of the "from" and "to"
 * DTS that the comparator uses. It works on a clone of the mapping passed in, and MyTableModel
 * turns that clone into table rows that each carry an Unmap button. Two combo boxes list the
 * resources not yet paired on each side, and the Map and Unmap actions change the mapping first
 * and then fire a table event. The table model listens to its own events, so each change rebuilds
 * both the rows and the combo lists from the mapping. Apply and OK push a fresh clone into the
 * comparator, rerun the comparison and reload the diff tree.
 */
package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.ComparatorMapping;
import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.comparator.OrderedFragmentsList;
import com.elbeno.xbrl.comparator.XBRLFragmentWrapper;
import com.elbeno.xbrl.comparator.tree.EventTreeModel;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLResource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Set;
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

public class EditResourceMap extends JDialog {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Owning window, which also gives access to the comparator and diff tree that apply() updates.
	 */
	private CompareDTS comp = null;
	private JPanel jContentPane = null;
	private JPanel jPanelLine1 = null;
	private JPanel jPanelLine2 = null;
	private JButton jButtonOk = null;
	private JButton jButtonCancel = null;
	private JScrollPane jScrollPaneRoleMap = null;
	private JTable jTableRoleMap = null;
	private MyTableModel myTableModel = null;
	private JPanel jPanel12 = null;
	private JLabel jLabelFromDTSConcepts = null;
	private JComboBox<XBRLResource> jComboBoxFromDTSConcepts = null;
	private JPanel jPanel12Left = null;
	private JPanel jPanel12Right = null;
	private JLabel jLabelToDTSConcepts = null;
	private JComboBox<XBRLResource> jComboBoxToDTSConcepts = null;
	private JButton jButtonAdd = null;
	private JButton jButtonApply = null;
	private JPanel jPanel12Right2 = null;
	private JLabel jLabelfoo = null;
	/**
	 * Working copy that the dialog edits; the comparator only sees it through a clone made in
	 * apply().
	 */
	private ComparatorMapping<XBRLResource> resourceMap;
	private JButton jButtonGuess = null;

	public EditResourceMap(ComparatorMapping<XBRLResource> resourceMap,
			CompareDTS comp) {
		// The second argument makes the dialog modal, so the owner blocks until it is closed.
		super(comp, true);
		this.comp = comp;
		// Cloning keeps the caller's mapping unchanged until Apply or OK is pressed.
		this.resourceMap = (ComparatorMapping<XBRLResource> ) resourceMap.clone();
		// The model must be built after resourceMap is set, because its constructor reads the map,
		// and before initialize(), because the table getter installs it.
		myTableModel = new MyTableModel();
		initialize();
	}

	/**
	 * Firing the change reaches MyTableModel.tableChanged, which rebuilds the rows and both combo
	 * models from the new map.
	 */
	private void setResourceMap(
			final ComparatorMapping<XBRLResource> resourceMap) {
		this.resourceMap = resourceMap;
		((MyTableModel)getJTableConceptsMap().getModel()).fireTableDataChanged();	
	}

	private void initialize() {
		this.setSize(597, 283);
		this.setContentPane(getJContentPane());
		this.setTitle("Edition of the Resources Map");
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			// BoxLayout needs its target container, and the recursive getter call just returns the
			// field assigned above; assigning after the call would recurse without end.
			jContentPane.setLayout(new BoxLayout(getJContentPane(),
					BoxLayout.Y_AXIS));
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
			jPanelLine1.add(getJScrollPaneConceptsMap(),
					BorderLayout.CENTER);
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
			jPanelLine2.add(getJButtonGuess(), null);
			jPanelLine2.add(getJButtonApply(), null);
			jPanelLine2.add(getJButtonOk(), null);
			jPanelLine2.add(getJButtonCancel(), null);
		}
		return jPanelLine2;
	}

	/**
	 * This method initializes jButtonOk
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonOk() {
		if (jButtonOk == null) {
			jButtonOk = new JButton();
			jButtonOk.setText("OK");
			// Calling getJButtonCancel() creates the Cancel button if needed, so the OK, Apply and
			// Auto buttons all share its preferred size.
			jButtonOk.setPreferredSize(getJButtonCancel().getPreferredSize());
			jButtonOk.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Pushes the edits to the comparator before closing; dispose() alone would
					// discard them.
					apply();
					EditResourceMap.this.dispose();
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
			jButtonCancel
					.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(
								java.awt.event.ActionEvent e) {
							// Only the owner is notified here, and the working copy is not pushed
							// to the comparator.
							comp.resetEditResourceMap();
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
			jTableRoleMap.setModel(myTableModel);
			// The model listens to its own events, so every insert, delete or data change fired on
			// it triggers a full rebuild in tableChanged.
			jTableRoleMap.getModel().addTableModelListener(myTableModel);
			jTableRoleMap.setColumnSelectionAllowed(false);
			jTableRoleMap.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			jTableRoleMap.setRowSelectionAllowed(true);
			TableButtonRender tbb;
			// The same renderer instance is also registered as a selection listener below, so one
			// object both paints and reveals the Unmap buttons.
			jTableRoleMap.setDefaultRenderer(JButton.class, (tbb = new TableButtonRender()));
			// DefaultCellEditor needs a component to build on; the editor actually returns the
			// row's own JButton, so a click reaches that button's Unmap listener.
			jTableRoleMap.setDefaultEditor(JButton.class, new TableButtonEditor(new JCheckBox()));
			jTableRoleMap.setDefaultRenderer(XBRLResource.class, new TableObjectRender());
			jTableRoleMap.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			jTableRoleMap.getSelectionModel().addListSelectionListener(tbb);
			// Column 2 holds the Unmap buttons, so its width is pinned at 70 pixels.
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
			jLabelFromDTSConcepts = new JLabel();
			jLabelFromDTSConcepts.setText("From DTS Concepts:");
			jLabelToDTSConcepts = new JLabel();
			jLabelToDTSConcepts.setText("To DTS Concepts:");
			jPanel12 = new JPanel();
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
	private JComboBox<XBRLResource> getJComboBoxFromDTSConcepts() {
		if (jComboBoxFromDTSConcepts == null) {
			jComboBoxFromDTSConcepts = new JComboBox<>();
			// The combo model filters the from-DTS resources against resourceMap, so the field
			// must already be set when the dialog is built.
			jComboBoxFromDTSConcepts.setModel(new MyComboBoxModel(comp.getVersioningProcessor().getComparator().getFromDTS(), MyComboBoxModel.FROM));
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
			jPanel12Left.setPreferredSize(new Dimension(120, 40));
			jPanel12Left.setLayout(new BoxLayout(getJPanel12Left(),
					BoxLayout.Y_AXIS));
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
			jPanel12Right.setPreferredSize(new Dimension(120, 40));
			jPanel12Right.setLayout(new BoxLayout(getJPanel12Right(),
					BoxLayout.Y_AXIS));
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
	private JComboBox<XBRLResource> getJComboBoxToDTSConcepts() {
		if (jComboBoxToDTSConcepts == null) {
			jComboBoxToDTSConcepts = new JComboBox<>();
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
			jButtonAdd
					.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(
								java.awt.event.ActionEvent e) {
							// res1 comes from the "to" list and res2 from the "from" list, so the
							// pair is stored as (from, to).
							XBRLResource res1 = (XBRLResource) getJComboBoxToDTSConcepts().getSelectedItem();
							XBRLResource res2 = (XBRLResource) getJComboBoxFromDTSConcepts().getSelectedItem();
							// Nothing happens unless both sides have a selection.
							if (res1 != null && res2 != null) {
								// The map must change before addRow, because the event that addRow
								// fires rebuilds the rows and combos from the map.
								resourceMap.addPair(res2, res1);
								getJComboBoxToDTSConcepts().removeItem(res1);
								getJComboBoxFromDTSConcepts().removeItem(res2);
								// The row index given here is only temporary, since the rebuild
								// creates new rows with their real positions.
								RowContent rc = new RowContent(res2, res1, 0);
								((MyTableModel) getJTableConceptsMap().getModel()).addRow(rc);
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
			jButtonApply.setPreferredSize(getJButtonCancel().getPreferredSize());
			jButtonApply
					.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(
								java.awt.event.ActionEvent e) {
							apply();
						}
					});
		}
		return jButtonApply;
	}

	/**
	 * Installs a clone so that later edits in the dialog do not change the mapping the comparator
	 * holds, then reruns the comparison and refreshes the diff tree.
	 */
	private void apply() {
		comp.getVersioningProcessor().getComparator().setResourceMapper((ComparatorMapping<XBRLResource>) resourceMap.clone());
		comp.getVersioningProcessor().getComparator().compare();
		((EventTreeModel) comp.getJDiffTree().getModel()).reload();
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
			jLabelfoo.setSize(53, 10);
			jPanel12Right2 = new JPanel();
			jPanel12Right2.setSize(new Dimension(53, 40));
			jPanel12Right2.setLayout(new BoxLayout(getJPanel12Right2(),
					BoxLayout.Y_AXIS));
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
			jButtonGuess.setPreferredSize(getJButtonCancel().getPreferredSize());
			jButtonGuess
					.addActionListener(new java.awt.event.ActionListener() {
						@SuppressWarnings("unchecked")
						public void actionPerformed(
								java.awt.event.ActionEvent e) {
							// Only the from-side list is given the comparator; the to-side list
							// gets null.
							final OrderedFragmentsList leftList = new OrderedFragmentsList(
									(comp.getVersioningProcessor().getComparator().getFromDTS()).getResources(),
									comp.getVersioningProcessor().getComparator());
							final OrderedFragmentsList rightList = new OrderedFragmentsList(
									(comp.getVersioningProcessor().getComparator().getToDTS()).getResources(), null);
							// The guessed table replaces the working copy outright, so any manual
							// pairs are dropped.
							resourceMap = comp.getVersioningProcessor().getComparator().guessResourceMapTable(leftList, rightList);
							setResourceMap(resourceMap);
						}
					});
		}
		return jButtonGuess;
	}

	// implements javax.swing.table.TableModel
	public class MyTableModel extends DefaultTableModel implements TableModelListener {
		/**
		 * Rows rebuilt from resourceMap; each row holds the two resources and its own Unmap
		 * button.
		 */
		private Vector<RowContent> content = new Vector<>();
		private static final long serialVersionUID = 3093845766161172439L;
		private final String[] columnNames = { "Resources in the From DTS",
				"Resources in the To DTS", "" };
		private final Class<?>[] columnTypes = { XBRLResource.class,
				XBRLResource.class, JButton.class };
		/**
		 * Index of the row whose button was last shown by selectButton, or -1 before any
		 * selection.
		 */
		private int previousButton = -1;

		public MyTableModel() {
			// Builds the initial rows from the outer resourceMap, which is why that field must be
			// set before construction.
			update();
		}

		@SuppressWarnings("unchecked")
		private void update() {
			content.clear();
			// Keys whose partner is null are skipped; for example, a map {A→B, C→null} gives one
			// row (A, B) at index 0.
			for (final Iterator<XBRLResource> i = ((Set<XBRLResource>) (Set) resourceMap.keySet()).iterator(); i.hasNext();) {
				XBRLResource res = i.next(), pair = resourceMap.get(res);
				if (res != null && pair != null) {
					// content.size() is the index this row will take, and its Unmap listener uses
					// that index to find the row again.
					RowContent rc = new RowContent(res,
							resourceMap.get(res), content.size());
					content.add(rc);
				}
			}
		}

		public RowContent getRow(int N) {
			return content.get(N);
		}

		/**
		 * The insert event triggers tableChanged, which replaces content with a rebuild from
		 * resourceMap, so the map has to hold the new pair already.
		 */
		public void addRow(final RowContent rc) {
			content.add(rc);
			fireTableRowsInserted(content.size() - 1, content.size() - 1);
		}

		/**
		 * As with addRow, the delete event triggers a rebuild, so the pair must already be gone
		 * from resourceMap.
		 */
		public void delRow(final int N) {
			content.remove(N);
			fireTableRowsDeleted(N,N);
		}

		/**
		 * A negative index, as JTable reports when no row is selected, is ignored; otherwise the
		 * previous row's button is hidden and the new one shown.
		 */
		public void selectButton(int n) {
			if(n < 0)
				return;
			// The bounds check covers a stale index left over after rows were removed by a
			// rebuild.
			if (previousButton >= 0 && previousButton < content.size()) {
				content.get(previousButton).button.setVisible(false);
			}
			content.get(n).button.setVisible(true);
			previousButton = n;
		}

		/**
		 * These types choose the renderers and editor set up in getJTableConceptsMap: XBRLResource
		 * for the two name columns and JButton for column 2.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			return columnTypes[columnIndex];
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public String getColumnName(int columnIndex) {
			return columnNames[columnIndex];
		}

		/**
		 * Field initialisers run only after the superclass constructor, so content can still be
		 * null if the row count is asked for during that constructor.
		 */
		public int getRowCount() {
			if (content == null) {
				return 0;
			}
			return content.size();
		}

		/**
		 * Column 0 is the from-side resource, column 1 the to-side resource and column 2 the Unmap
		 * button.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex == 2) {
				return content.get(rowIndex).button;
			} else 
				if(columnIndex==0){
					return content.get(rowIndex).oldConcept;
				} else {
					return content.get(rowIndex).newConcept;
				}
		}

		/**
		 * Only the button column is editable, so that clicks there go to the button editor.
		 */
		public boolean isCellEditable(int row, int column) {
			if (column > 1) {
				return true;
			}
			return false;
		}

		/**
		 * Left empty so that closing the button editor never writes a value back into the rows.
		 */
		public void setValueAt(Object value, int row, int col) {
		}

		/**
		 * Rebuilds the rows, then replaces both combo models so that they again list only
		 * resources left out of the mapping.
		 */
		public void tableChanged(TableModelEvent e) {
			update();
			getJComboBoxToDTSConcepts().setModel(
					new MyComboBoxModel(comp.getVersioningProcessor().getComparator().getToDTS(),
							MyComboBoxModel.TO));
			getJComboBoxFromDTSConcepts().setModel(
					new MyComboBoxModel(comp.getVersioningProcessor().getComparator().getFromDTS(),
							MyComboBoxModel.FROM));
		}
	}

	/**
	 * Combo model holding one DTS's resources, minus those already paired in resourceMap; FROM and
	 * TO choose which side of the map is checked.
	 */
	public class MyComboBoxModel extends DefaultComboBoxModel<XBRLResource> { 
		private static final long serialVersionUID = -2128610069566278793L;
		private DTSContainer dts = null;
		
		public static final int FROM = 0;
		public static final int TO   = 1;
		
		private int model;

		public MyComboBoxModel(DTSContainer dts, int modelType) {
			this.dts = dts;
			this.model = modelType;
			// The list is filled once at construction, and later changes are shown by replacing
			// the whole model.
			contentsChanged();
		}


		public void contentsChanged(){
			XBRLResource res, res2;
			for (final Iterator i = dts.getResources(); i.hasNext();) {
				res=(XBRLResource) i.next();
				// A partner is looked up first with getPairOf and then with getReversePairOf.
				res2=resourceMap.getPairOf(res);
				if(res2==null){
					res2=resourceMap.getReversePairOf(res);
				}
				// On the FROM side a resource is listed unless it is a key and has a partner; for
				// example, with A→B, A is left out and an unpaired C is kept.
				if(model==FROM && (!resourceMap.containsKey(res) || res2==null))
					addElement(res);
				// The TO side applies the same test to the map's values.
				if(model==TO   && (!resourceMap.containsValue(res) || res2==null))
					addElement(res);
			}
		}
	}

	/**
	 * Unmap handler for a single row, bound to the row index given when the row was built.
	 */
	public class MyActionListener implements ActionListener {
		private int rowNb;

		public MyActionListener(int n) {
			setNewRowNumber(n);
		}

		public void setNewRowNumber(int n) {
			this.rowNb = n;
		}

		public void actionPerformed(ActionEvent e) {
			RowContent rc = ((MyTableModel) getJTableConceptsMap().getModel()).getRow(rowNb);
			// The pair is removed before delRow, so the rebuild that delRow triggers no longer
			// includes it.
			resourceMap.delPair(rc.oldConcept, rc.newConcept);
			// Adding the items back is soon superseded, because delRow's event makes tableChanged
			// replace both combo models.
			getJComboBoxToDTSConcepts().addItem(rc.newConcept);
			getJComboBoxFromDTSConcepts().addItem(rc.oldConcept);
			((MyTableModel) getJTableConceptsMap().getModel()).delRow(rowNb);
		}
		
	}
	/**
	 * One table row: the from-side resource, the to-side resource and the button that unmaps them.
	 */
	private class RowContent {
		public XBRLResource oldConcept = null;
		public XBRLResource newConcept = null;
		public JButton button = null;

		public RowContent(XBRLResource oldConcept, XBRLResource newConcept, int rowNb) {
			this.oldConcept = oldConcept;
			this.newConcept = newConcept;
			this.button = new JButton();
			button.setText("Unmap");
			// Each button gets its own listener holding the row index, so clicking it removes that
			// row.
			button.addActionListener(new MyActionListener(rowNb));
		}
	}
	private class TableButtonEditor extends DefaultCellEditor {
		private static final long serialVersionUID = -5161990993010345388L;

		public TableButtonEditor(JCheckBox checkBox) {
			super(checkBox);
		}

		/**
		 * Returns the cell's JButton, recoloured for the selection state, as the editor component;
		 * a non-button value yields null.
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			if (!(value instanceof JButton)) {
				return null;
			}
			JButton b;
			if (isSelected) {
				(b = (JButton) value).setForeground(table.getSelectionForeground());
				b.setBackground(table.getSelectionBackground());
			} else {
				(b = (JButton) value).setForeground(table.getForeground());
				b.setBackground(table.getBackground());
			}
			return b;
		}
	}
	private class TableObjectRender extends DefaultTableCellRenderer implements ListSelectionListener {
		private static final long serialVersionUID = 9085627477384276646L;
		
		/**
		 * Shows the short name of the row's resource instead of the resource object, taking it
		 * from the row rather than from the value passed in.
		 */
		public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, boolean hasFocus, final int row, final int column) {
			RowContent rc = ((MyTableModel) table.getModel()).getRow(row);
			if(column==0){
				value = XBRLFragmentWrapper.getItemShortName(rc.oldConcept);
			}
			if(column==1){
				value = XBRLFragmentWrapper.getItemShortName(rc.newConcept);
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}

		/**
		 * Only events marked as still adjusting are handled; the final event of a selection change
		 * is ignored.
		 */
		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) {
				Object o = e.getSource();
				// The source is cast to DefaultListSelectionModel, and a JTable registers itself
				// as a listener on its own selection model, so this search finds the table.
				ListSelectionListener [] listeners = ((DefaultListSelectionModel) o).getListSelectionListeners();
				int i = 0;
				boolean found = false;
				for (i = 0; i < listeners.length; i++) {
					// The first listener that is a JTable is used, and if there is none the event
					// is dropped.
					if(listeners[i] instanceof JTable){
						found = true;
						break;
					}
				}
				if(!found){
					return;
				}
				((MyTableModel) ((JTable) (listeners[i])).getModel()).selectButton(((JTable) (listeners[i])).getSelectedRow());
			}
		}
	}
	private class MyComboBoxRenderer extends DefaultListCellRenderer {
		
		private static final long serialVersionUID = -2325826133247791612L;

		public Component getListCellRendererComponent(JList<?> list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// Bare resources are wrapped in an event node before their short name is taken; event
			// nodes that already wrap a resource are named directly.
			if (value instanceof XBRLResource) {
				value = XBRLFragmentWrapper.getItemShortName(new Event.EventNodeXMLFragment((XMLFragment) value));
			}
			else if(value instanceof Event.EventNodeXMLFragment && (Object) ((Event.EventNodeXMLFragment)value).getFragment() instanceof XBRLResource){
				value = XBRLFragmentWrapper.getItemShortName(value);
			}
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
	}
	/**
	 * Paints the row's own JButton as the cell, and as selection listener makes the selected row's
	 * Unmap button the one shown.
	 */
	private class TableButtonRender extends DefaultTableCellRenderer implements ListSelectionListener {
		private static final long serialVersionUID = -2017763887786819482L;

		/**
		 * Assumes every value is a JButton, which holds because only column 2 has the JButton
		 * type.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		    if (isSelected) {
		    	((JButton)value).setForeground(table.getSelectionForeground());
		    	((JButton)value).setBackground(table.getSelectionBackground());
		    } else {
		    	((JButton)value).setForeground(table.getForeground());
		    	((JButton)value).setBackground(UIManager.getColor("Button.background"));
		    }
		    return (JButton) value;
		}

		/**
		 * Same lookup as in TableObjectRender: it finds the JTable among the selection model's
		 * listeners and passes its selected row to selectButton.
		 */
		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) {
				Object o = e.getSource();
				ListSelectionListener [] listeners = ((DefaultListSelectionModel) o).getListSelectionListeners();
				int i = 0;
				boolean found = false;
				for (i = 0; i < listeners.length; i++) {
					if(listeners[i] instanceof JTable){
						found = true;
						break;
					}
				}
				if(!found){
					return;
				}
				((MyTableModel) ((JTable) (listeners[i])).getModel()).selectButton(((JTable) (listeners[i])).getSelectedRow());
			}
		}
	}
	
}
