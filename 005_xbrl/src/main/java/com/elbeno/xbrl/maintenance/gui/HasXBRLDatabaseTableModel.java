package com.elbeno.xbrl.maintenance.gui;

/**
 * A user interface component that provides an XBRL database table model
 */
public interface HasXBRLDatabaseTableModel {
	/**
	 * Return the table model used by this component
	 * 
	 * @return table model of this component
	 */
	public XBRLDatabaseTableModel getXBRLDatabaseTableModel();
}
