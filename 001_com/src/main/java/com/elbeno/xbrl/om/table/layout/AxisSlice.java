package com.elbeno.xbrl.om.table.layout;

import java.util.LinkedHashMap;

/**
 * Labelled slice of a table axis, either open or closed.
 *
 */
public class AxisSlice extends LinkedHashMap<Object, Object> {

	private static final long serialVersionUID = 5987337489304309491L;

	/*
	 * Fields
	 */
	private String label;
	private boolean open;
	
	/**
	 * Constructor 
	 * @param label
	 * @param open
	 */
	public AxisSlice(String label, boolean open) {
		this.label = label;
		this.open = open;
	}

	public String getLabel() {
		return this.label;
	}

	public boolean isOpen() {
		return this.open;
	}

	@Override
	public String toString() {
		// This shows only the label and open state, for example "Total (closed)", and never the
		// map entries.
		StringBuilder sb = new StringBuilder();
		sb.append(label);
		sb.append(" ");
		sb.append(open ? "(open)" : "(closed)"); //$NON-NLS-1$
		return sb.toString();
	}
	
}
