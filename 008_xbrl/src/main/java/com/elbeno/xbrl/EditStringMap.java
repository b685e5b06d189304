package com.elbeno.xbrl;

import com.elbeno.xbrl.comparator.ComparatorMapping;
import com.elbeno.xbrl.comparator.DTSComparator;
import com.elbeno.xbrl.comparator.tree.EventTreeModel;
import com.elbeno.xbrl.om.DTSContainer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Modal editor of a map of URI strings between the From and the To DTS, on the pattern of
 * EditResourceMap: a table of mapped pairs with an Unmap button per row, two combos with the URIs
 * of each DTS that are not mapped yet, a Map button, and Apply, OK and Cancel. The dialog edits a
 * copy of the map; Apply hands a copy of it to the comparator, compares again and reloads the events
 * tree. EditRoleMap and EditNsMap say which URIs are listed and which mapper is set.
 */
public abstract class EditStringMap extends JDialog {

	private static final long serialVersionUID = -6370513960424853713L;
	protected CompareDTS comp = null;
	private ComparatorMapping<String> map;
	private MapTableModel tableModel = null;
	private JTable jTableMap = null;
	private JComboBox<String> jComboBoxFrom = null;
	private JComboBox<String> jComboBoxTo = null;
	private JButton jButtonCancel = null;

	public EditStringMap(ComparatorMapping<String> map, CompareDTS comp, String title, String fromLabel, String toLabel,
			String fromColumn, String toColumn) {
		// Modal, owned by the CompareDTS window.
		super(comp, true);
		this.comp = comp;
		// A fresh copy with its own inverse table, so Cancel leaves the comparator's map untouched.
		this.map = new ComparatorMapping<String>();
		if (map != null) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				this.map.addPair(e.getKey(), e.getValue());
			}
		}
		tableModel = new MapTableModel(fromColumn, toColumn);
		initialize(title, fromLabel, toLabel);
	}

	/**
	 * @return the URIs of the DTS that can take part in the map
	 */
	protected abstract Iterator<String> getURIs(DTSContainer dts);

	/**
	 * Hands the edited map to the comparator.
	 */
	protected abstract void setMapper(DTSComparator comparator, ComparatorMapping<String> map);

	/**
	 * Closes the dialog through CompareDTS, which forgets it.
	 */
	protected abstract void cancel();

	private void initialize(String title, String fromLabel, String toLabel) {
		this.setSize(597, 283);
		this.setTitle(title);

		JPanel jContentPane = new JPanel();
		jContentPane.setLayout(new BoxLayout(jContentPane, BoxLayout.Y_AXIS));

		JPanel jPanelLine1 = new JPanel(new BorderLayout());
		jPanelLine1.add(new JScrollPane(getJTableMap()), BorderLayout.CENTER);
		jContentPane.add(jPanelLine1);

		JPanel jPanel12 = new JPanel();
		jPanel12.setLayout(new BoxLayout(jPanel12, BoxLayout.X_AXIS));
		jPanel12.add(comboPanel(fromLabel, getJComboBoxFrom()));
		jPanel12.add(comboPanel(toLabel, getJComboBoxTo()));
		JPanel jPanel12Right2 = new JPanel();
		jPanel12Right2.setLayout(new BoxLayout(jPanel12Right2, BoxLayout.Y_AXIS));
		jPanel12Right2.add(new JLabel(" "));
		JButton jButtonAdd = new JButton("Map");
		jButtonAdd.setPreferredSize(new Dimension(53, 23));
		jButtonAdd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				String from = (String) getJComboBoxFrom().getSelectedItem();
				String to = (String) getJComboBoxTo().getSelectedItem();
				// Nothing is mapped unless both combos have a selection.
				if (from != null && to != null) {
					map.addPair(from, to);
					refresh();
				}
			}
		});
		jPanel12Right2.add(jButtonAdd);
		jPanel12.add(jPanel12Right2);
		jContentPane.add(jPanel12);

		FlowLayout flowLayout1 = new FlowLayout();
		flowLayout1.setVgap(2);
		JPanel jPanelLine2 = new JPanel(flowLayout1);
		JButton jButtonApply = new JButton("Apply");
		jButtonApply.setPreferredSize(getJButtonCancel().getPreferredSize());
		jButtonApply.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				apply();
			}
		});
		JButton jButtonOk = new JButton("OK");
		jButtonOk.setPreferredSize(getJButtonCancel().getPreferredSize());
		jButtonOk.addActionListener(new java.awt.event.ActionListener() {
			// apply() runs before dispose(), so OK commits the edits before closing.
			public void actionPerformed(java.awt.event.ActionEvent e) {
				apply();
				EditStringMap.this.dispose();
			}
		});
		jPanelLine2.add(jButtonApply);
		jPanelLine2.add(jButtonOk);
		jPanelLine2.add(getJButtonCancel());
		jContentPane.add(jPanelLine2);

		this.setContentPane(jContentPane);
		refresh();
	}

	private JPanel comboPanel(String label, JComboBox<String> combo) {
		JPanel p = new JPanel();
		p.setPreferredSize(new Dimension(120, 40));
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.add(new JLabel(label));
		p.add(combo);
		return p;
	}

	private JButton getJButtonCancel() {
		if (jButtonCancel == null) {
			jButtonCancel = new JButton("Cancel");
			jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					cancel();
				}
			});
		}
		return jButtonCancel;
	}

	private JComboBox<String> getJComboBoxFrom() {
		if (jComboBoxFrom == null) {
			jComboBoxFrom = new JComboBox<String>();
		}
		return jComboBoxFrom;
	}

	private JComboBox<String> getJComboBoxTo() {
		if (jComboBoxTo == null) {
			jComboBoxTo = new JComboBox<String>();
		}
		return jComboBoxTo;
	}

	private JTable getJTableMap() {
		if (jTableMap == null) {
			jTableMap = new JTable(tableModel);
			jTableMap.setColumnSelectionAllowed(false);
			jTableMap.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			jTableMap.setRowSelectionAllowed(true);
			jTableMap.setDefaultRenderer(JButton.class, new TableButtonRender());
			jTableMap.setDefaultEditor(JButton.class, new TableButtonEditor(new JCheckBox()));
			jTableMap.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			// Column 2 is the Unmap button column and is kept at a fixed 70 pixels.
			jTableMap.getColumnModel().getColumn(2).setMaxWidth(70);
			jTableMap.getColumnModel().getColumn(2).setMinWidth(70);
		}
		return jTableMap;
	}

	/**
	 * Rebuilds the rows from the edited map and both combos from the DTSs: a combo lists the URIs
	 * of its DTS that are not on its side of the map yet, sorted and without repeats.
	 */
	private void refresh() {
		tableModel.update();
		DTSComparator comparator = comp.getVersioningProcessor().getComparator();
		getJComboBoxFrom().setModel(new DefaultComboBoxModel<String>(unmapped(comparator.getFromDTS(), true)));
		getJComboBoxTo().setModel(new DefaultComboBoxModel<String>(unmapped(comparator.getToDTS(), false)));
	}

	private Vector<String> unmapped(DTSContainer dts, boolean from) {
		TreeSet<String> uris = new TreeSet<String>();
		if (dts != null) {
			for (Iterator<String> i = getURIs(dts); i.hasNext();) {
				String uri = i.next();
				if (uri == null) continue;
				if (from ? !map.containsKey(uri) : map.getReversePairOf(uri) == null) {
					uris.add(uri);
				}
			}
		}
		return new Vector<String>(uris);
	}

	private void apply() {
		// The mapper must be set before compare() so the comparison uses the edited pairs. The
		// tree is reloaded last so it shows the new result.
		setMapper(comp.getVersioningProcessor().getComparator(), (ComparatorMapping<String>) map.clone());
		comp.getVersioningProcessor().getComparator().compare();
		((EventTreeModel) comp.getJDiffTree().getModel()).reload();
	}

	private class MapTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 4402311585627913437L;
		private final String[] columnNames;
		private final Class<?>[] columnTypes = { String.class, String.class, JButton.class };
		private Vector<RowContent> content = new Vector<RowContent>();

		public MapTableModel(String fromColumn, String toColumn) {
			columnNames = new String[] { fromColumn, toColumn, "" };
		}

		/**
		 * Rows in the sorted order of the From URIs.
		 */
		public void update() {
			content.clear();
			for (String from : new TreeSet<String>(map.keySet())) {
				content.add(new RowContent(from, map.get(from)));
			}
			fireTableDataChanged();
		}

		public Class<?> getColumnClass(int columnIndex) {
			return columnTypes[columnIndex];
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public String getColumnName(int columnIndex) {
			return columnNames[columnIndex];
		}

		public int getRowCount() {
			return content.size();
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			RowContent rc = content.get(rowIndex);
			return columnIndex == 0 ? rc.from : columnIndex == 1 ? rc.to : rc.button;
		}

		/**
		 * Only the button column is editable, so clicks reach the Unmap button.
		 */
		public boolean isCellEditable(int row, int column) {
			return column > 1;
		}
	}

	private class RowContent {
		public String from;
		public String to;
		public JButton button;

		public RowContent(String from, String to) {
			this.from = from;
			this.to = to;
			this.button = new JButton("Unmap");
			button.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (getJTableMap().isEditing()) {
						getJTableMap().getCellEditor().cancelCellEditing();
					}
					map.delPair(RowContent.this.from, RowContent.this.to);
					refresh();
				}
			});
		}
	}

	private class TableButtonEditor extends DefaultCellEditor {
		private static final long serialVersionUID = -3212431176180718154L;

		/**
		 * The check box only satisfies the DefaultCellEditor constructor. The editor component is
		 * the row's own JButton, so a click fires that button's listener.
		 */
		public TableButtonEditor(JCheckBox checkBox) {
			super(checkBox);
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			if (!(value instanceof JButton)) {
				return null;
			}
			JButton b = (JButton) value;
			b.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			b.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			return b;
		}
	}

	private class TableButtonRender extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 2916526262150316306L;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JButton b = (JButton) value;
			b.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			b.setBackground(isSelected ? table.getSelectionBackground() : UIManager.getColor("Button.background"));
			return b;
		}
	}
}
