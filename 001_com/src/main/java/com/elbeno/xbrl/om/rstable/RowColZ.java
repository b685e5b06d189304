/*
 * Value key for one cell position, made of a table id, row, column and z index. Equality and
 * hashing cover all four fields, so instances work as map or set keys.
 */
package com.elbeno.xbrl.om.rstable;

import com.elbeno.xbrl.util.TextTools;

class RowColZ {
	private int row, col, z;
	private String tableId;

	RowColZ(String tableId, int row, int col, int z) {
		this.row = row;
		this.col = col;
		this.z = z;
		this.tableId = tableId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + col;
		result = prime * result + row;
		result = prime * result
				+ ((tableId == null) ? 0 : tableId.hashCode());
		result = prime * result + z;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RowColZ other = (RowColZ) obj;
		if (col != other.col)
			return false;
		if (row != other.row)
			return false;
		if (z != other.z)
			return false;
		if (tableId == null) {
			if (other.tableId != null)
				return false;
		} else if (!tableId.equals(other.tableId))
			return false;
		return true;
	}

	int getRow() {
		return row;
	}

	int getCol() {
		return col;
	}

	int getZ() {
		return z;
	}

	String getTableId() {
		return tableId;
	}

	/**
	 * All three indexes at -1 print as OutOfRange. Otherwise the output is column, then row, then
	 * z: col is shifted down by one before convertNumToColString, and a z of 1 adds nothing. A
	 * non-empty tableId is written first, followed by '!'.
	 */
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		if (tableId != null)
			ret.append(tableId);
		if (ret.length() != 0)
			ret.append("!");
		if (this.col == -1 && this.row == -1 && this.z == -1) {
			ret.append("OutOfRange");
		} else {
			ret.append(TextTools.convertNumToColString(col - 1));
			ret.append(this.row);
			ret.append(this.z == 1 ? "" : TextTools.convertNumToColString(this.z - 1));
		}
		return ret.toString();
	}

}
