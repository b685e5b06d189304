/*
 * Lists stored XBRL taxonomy URIs in a table, next to their user-assigned local names, and lets
 * the user type those names. Two radio buttons at the top share a ButtonGroup and choose between
 * all taxonomies and only those with concepts; clicking either one re-runs refresh on
 * TaxonomiesTableModel. Refresh fetches the URIs, then queries FriendlyTaxonomy for each URI to
 * fill the name column, and edits to that column are saved through the model's session.
 * getXBRLDatabaseTableModel hands the model to a container so it can run refresh and transactions.
 */
package com.elbeno.xbrl.maintenance.gui;

import com.elbeno.xbrl.manage.DbUtil;
import com.elbeno.xbrl.pojo.user.FriendlyTaxonomy;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.hibernate.Query;

public class MaintainTaxonomyNamesPane extends JPanel implements HasXBRLDatabaseTableModel {

	private static final long serialVersionUID = -3494049855492288717L;
	private DbUtil dbUtil;
	public MaintainTaxonomyNamesPane(DbUtil dbUtil) {
		this.dbUtil = dbUtil;
		initialize();
	}

	private void initialize() {
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.gridy = 0;
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.weightx = 1.0;
		this.setLayout(new GridBagLayout());
		// The radio row sits in grid row 0 and fills only horizontally; the table in row 1 takes
		// all the extra space through its weights.
		this.add(getJPanel(), gridBagConstraints1);
		this.add(getScrollPane(), gridBagConstraints);
	}

	/**
	 * This method initializes scrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getJTable());
		}
		return scrollPane;
	}

	private JTable jTable = null;
	private JScrollPane scrollPane = null;
	private JPanel jPanel = null;
	private JRadioButton radioShowAll = null;
	private JRadioButton radioShowWithConcepts = null;
	private ButtonGroup groupShowTx = null;

	private ButtonGroup getGroupShowTx() {
		if (groupShowTx == null)
			groupShowTx = new ButtonGroup();
		return groupShowTx;
	}
	/**
	 * This method initializes jTable	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getJTable() {
		if (jTable == null) {
			jTable = new JTable();
			// Created once, on the first call; the constructor must set dbUtil before initialize
			// reaches here.
			jTable.setModel(new TaxonomiesTableModel(dbUtil));
		}
		return jTable;
	}

	private class XBRLTaxonomyURIWraper {
		String URI;
		public XBRLTaxonomyURIWraper(String wraps) {
			URI = wraps;
		}
		public String toString() {
			return URI;
		}
	}

	private class TaxonomiesTableModel extends XBRLDatabaseTableModel {
		private static final long serialVersionUID = -3251998843567247442L;
		public TaxonomiesTableModel(DbUtil dbUtil) {
			super(dbUtil);
			addColumn("Taxonomy Official URI");
			addColumn("Taxonomy Local Name");
			q1 = session.createQuery("select URI from XBRLTaxonomy");
			q2 = session.createQuery("select URI from XBRLTaxonomy where size(concepts) > 0");
			q3 = session.createQuery("from FriendlyTaxonomy where URI = :u");
		}
		private Query q1, q2, q3;

		public void refresh() {
			Query q;
			// Show All starts selected, so by default q1 lists every URI; otherwise q2 keeps only
			// URIs whose taxonomy has at least one concept.
			if (getRadioShowAll().isSelected())
				q = q1;
			else
				q = q2;
			List result = q.list();
			Object[] rowValues = new Object[2];
			setRowCount(0);
			for (Object rowObj : result) {
				String rowO = (String)rowObj;
				rowValues[0] = new XBRLTaxonomyURIWraper(rowO);
				q3.setParameter("u", rowO);
				List result2 = q3.list();
				// One row per FriendlyTaxonomy with this URI, or a single row with a null name
				// cell when none exists yet.
				if (result2.size() > 0) {
					for (FriendlyTaxonomy nt : (List<FriendlyTaxonomy>)result2) {
						rowValues[1] = new FriendlyTaxonomyWrapper(nt);
						addRow(rowValues);
					}
				} else {
					rowValues[1] = null;
					addRow(rowValues);
				}
			}
		}
		/**
		 * Only the local-name column accepts edits; the URI column is read-only.
		 */
		public boolean isCellEditable(int row, int column) {
			return (column == 1);
		}
		public void setValueAt(Object aValue, int row, int column) {
			if (column != 1) {
				super.setValueAt(aValue, row, column);
				return;
			}
			// A null cell means there is no local name yet, so a new FriendlyTaxonomy is built
			// with the URI from column 0; otherwise the existing entity is renamed. Either way
			// saveOrUpdate hands it to the session, and the wrapper is stored back so later edits
			// update the same entity.
			FriendlyTaxonomyWrapper value = (FriendlyTaxonomyWrapper)getValueAt(row, column);
			FriendlyTaxonomy o = null;
			if (value != null) {
				o = value.getObject();
				o.setFriendlyName((String)aValue);
			} else {
				XBRLTaxonomyURIWraper id = (XBRLTaxonomyURIWraper)getValueAt(row, 0);
				o = new FriendlyTaxonomy();
				o.setFriendlyName((String)aValue);
				o.setURI(id.URI);

				value = new FriendlyTaxonomyWrapper(o);
			}
			session.saveOrUpdate(o);
			super.setValueAt(value, row, column);
		}
	}

	@Override
	public XBRLDatabaseTableModel getXBRLDatabaseTableModel() {
		return (XBRLDatabaseTableModel)getJTable().getModel();
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 1;
			gridBagConstraints3.gridy = 0;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.gridy = 0;
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			jPanel.add(getRadioShowAll(), gridBagConstraints2);
			jPanel.add(getRadioShowWithConcepts(), gridBagConstraints3);
		}
		return jPanel;
	}

	/**
	 * This method initializes radioShowAll	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRadioShowAll() {
		if (radioShowAll == null) {
			radioShowAll = new JRadioButton();
			radioShowAll.setText("Show All");
			radioShowAll.setSelected(true);
			radioShowAll.addActionListener(new java.awt.event.ActionListener() { 
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					// Fires on every click, even when the button is already selected, so clicking
					// the current choice still reloads the table.
					getXBRLDatabaseTableModel().refresh();
				}
			});
			// Sharing one ButtonGroup with the other radio button deselects it when this one is
			// chosen.
			getGroupShowTx().add(radioShowAll);
		}
		return radioShowAll;
	}

	/**
	 * This method initializes radioShowWithConcepts	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getRadioShowWithConcepts() {
		if (radioShowWithConcepts == null) {
			radioShowWithConcepts = new JRadioButton();
			radioShowWithConcepts.setText("Show with concepts");
			radioShowWithConcepts.setSelected(false);
			radioShowWithConcepts.addActionListener(new java.awt.event.ActionListener() { 
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					getXBRLDatabaseTableModel().refresh();
				}
			});
			getGroupShowTx().add(radioShowWithConcepts);
		}
		return radioShowWithConcepts;
	}
}
