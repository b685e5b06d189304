/*
 * Shows each distinct (scheme, identifier) pair of the stored XBRL entities in a table, next to
 * its user-assigned company name, and lets the user type that name. The scroll pane only hosts a
 * JTable. On refresh, its model CompaniesTableModel runs one Hibernate query for the pairs and
 * then, for each pair, one query for matching FriendlyCompanyName rows. Edits to the name column
 * are saved through the model's session, and getXBRLDatabaseTableModel hands the model to a
 * container so it can run refresh and transactions.
 */
package com.elbeno.xbrl.maintenance.gui;

import com.elbeno.xbrl.manage.DbUtil;
import com.elbeno.xbrl.pojo.user.FriendlyCompanyName;

import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.hibernate.Query;

public class MaintainCompanyNames extends JScrollPane implements HasXBRLDatabaseTableModel {

	private DbUtil dbUtil;

	public MaintainCompanyNames(DbUtil dbUtil) { 
		this.dbUtil = dbUtil;
		initialize();
	}
	private void initialize() {
		this.setViewportView(getJTable());
	}

	private static final long serialVersionUID = -4401818598776542956L;
	private JTable jTable = null;

	/**
	 * This method initializes jTable	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getJTable() {
		if (jTable == null) {
			jTable = new JTable();
			// The model is created on the first call and reads the dbUtil field, so the
			// constructor must set dbUtil before initialize runs.
			jTable.setModel(new CompaniesTableModel(dbUtil));
		}
		return jTable;
	}

	/**
	 * Keeps a loaded FriendlyCompanyName in the name column so the cell shows only its friendly
	 * name but still holds the entity for later updates.
	 */
	private static class FriendlyCompanyNameWrapper {
		private FriendlyCompanyName object = null;
		public FriendlyCompanyNameWrapper(FriendlyCompanyName o) {
			object = o;
		}
		public FriendlyCompanyName getObject() {
			return object;
		}
		public String toString() {
			return object.getFriendlyName();
		}
	}

	private static class XBRLIdentifier {
		String identifier;
		String scheme;
		/**
		 * Expects the column order of q1, with index 0 the scheme and index 1 the identifier; for
		 * example {"S","42"} displays as "S | 42".
		 */
		public XBRLIdentifier(Object[] row) {
			scheme = (String)row[0];
			identifier = (String)row[1];
		}
		public String toString() {
			return scheme +" | "+identifier;
		}
	}

	private class CompaniesTableModel extends XBRLDatabaseTableModel {
		private static final long serialVersionUID = -8652915507984893557L;
		private Query q1, q2;

		public CompaniesTableModel(DbUtil dbUtil) {
			super(dbUtil);
			addColumn("XBRL");
			addColumn("EXCEL");
			q1 = session.createQuery("select distinct scheme, identifier from XBRLEntity");
			q2 = session.createQuery("from FriendlyCompanyName where identifier = :i and scheme = :s");
		}

		public boolean isCellEditable(int row, int column) {
			return (column == 1);
		}
		public void setValueAt(Object aValue, int row, int column) {
			if (column != 1) {
				super.setValueAt(aValue, row, column);
				return;
			}
			// Column 1 holds a wrapper or null. Null means the pair has no name yet, so a new
			// entity is built from column 0's scheme and identifier. Either way the wrapper is
			// written back, so later edits update that same entity.
			FriendlyCompanyNameWrapper value = (FriendlyCompanyNameWrapper)getValueAt(row, column);
			FriendlyCompanyName o = null;
			if (value != null) {
				o = value.getObject();
				o.setFriendlyName((String)aValue);
			} else {
				XBRLIdentifier id = (XBRLIdentifier)getValueAt(row, 0);
				o = new FriendlyCompanyName();
				o.setFriendlyName((String)aValue);
				o.setIdentifier(id.identifier);
				o.setScheme(id.scheme);

				value = new FriendlyCompanyNameWrapper(o);
			}
			session.saveOrUpdate(o);
			super.setValueAt(value, row, column);
		}

		public void refresh() {
			List result = q1.list();
			Object[] rowValues = new Object[2];
			setRowCount(0);
			// A pair with several stored names gives one row per name, and a pair with none gives
			// a single row with an empty name cell.
			for (Object rowObj : result) {
				Object[] rowO = (Object[])rowObj; // scheme and identifier
				rowValues[0] = new XBRLIdentifier(rowO);
				q2.setParameter("s", rowO[0]);
				q2.setParameter("i", rowO[1]);
				List result2 = q2.list();
				if (result2.size() > 0) {
					for (FriendlyCompanyName ncn : (List<FriendlyCompanyName>)result2) {
						rowValues[1] = new FriendlyCompanyNameWrapper(ncn);
						addRow(rowValues);
					}
				} else {
					rowValues[1] = null;
					addRow(rowValues);
				}
			}
		}
	}
	@Override
	public XBRLDatabaseTableModel getXBRLDatabaseTableModel() {
		return (XBRLDatabaseTableModel)getJTable().getModel();
	}
}
