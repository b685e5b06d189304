/*
 * Represents a member of a virtual dimension that identifies one row of an open table by a
 * sequence number. It carries the map from dimension QName to value that forms the row key, plus a
 * separate map for extra dimensions. Every instance reports one static VirtualDimension, which
 * cannot be replaced. Row numbers come from a static counter that advances on each public
 * construction. Equality and hashing use only the key map, while ordering uses the row number, so
 * two rows with equal key maps are equal yet compare nonzero.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.util.EmptyCollection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class OpenTableRowKeyMember implements Member<Integer>, Comparable<OpenTableRowKeyMember> {

	private static final long serialVersionUID = 5203044828957127770L;

	/**
	 * Holds the next row number to hand out; resetCounter sets it back to 1.
	 */
	private static int rowKeySequencer = 1;
	public static void resetCounter() {
		rowKeySequencer = 1;
	}
	
	private int rowKeyNumber;

	/**
	 * transient, so these maps are left out when the object is serialized. The extra-dimension map
	 * is always created empty here.
	 */
	private transient Map<QName, Object> dimAndValueTableOnKey = new HashMap<QName, Object>();
	private transient Map<QName, Object> dimAndValueTableExtra = new HashMap<QName, Object>();
	
	/**
	 * Creates a new key for each row
	 * @param dimAndValueTable
	 */
	public OpenTableRowKeyMember(Map<QName, Object> dimAndValueTable) {
		// Post-increment: after a reset, the first row gets 1, the next gets 2, and so on.
		this(rowKeySequencer++, dimAndValueTable);
	}

	private OpenTableRowKeyMember(int keyNumber, Map<QName, Object> dimAndValueTable) {
		this.rowKeyNumber = keyNumber;
		this.dimAndValueTableOnKey   = dimAndValueTable;
	}
	
	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.dts.Member#clone()
	 */
	public OpenTableRowKeyMember clone() {
		// The clone keeps the same row number and the same key map object, and it gets its own
		// empty extra-dimension map.
		return new OpenTableRowKeyMember(rowKeyNumber, dimAndValueTableOnKey);
	}

	public Map<QName, Object> getHashTable() {
		return dimAndValueTableOnKey;
	}
	
	public Map<QName, Object> getExtraDimensions() {
		return dimAndValueTableExtra;
	}

	public Integer getMember() {
		return rowKeyNumber;
	}
	
	public boolean isUsable() {
		return true;
	}

	public boolean hasDomain() {
		return false;
	}

	public Collection<Member<?>> getDomain() {
		// Row keys have no domain: a new empty collection is returned, and addDomain ignores its
		// input.
		return EmptyCollection.newInstance();
	}
	
	public void addDomain(Collection<Member<?>> dom) { /* no effect */ }
	
	public boolean isAbstract() {
		return false;
	}

	public boolean isPrimary() {
		return false;
	}
	
	public boolean isVisible() {
		return MemberVisibilityService.getInstance().isVisible(this);
	}
	
	public void setVisible() {
		setVisible(true);
	}
	public void setVisible(boolean visible) {
		if (visible) {
			MemberVisibilityService.getInstance().setVisible(this);
		} else {
			MemberVisibilityService.getInstance().setHidden(this);
		}
	}
	public void setHidden() {
		setVisible(false);
	}
	
	public static final QName openTableDimensionQName = new QName("http://www.reportingstandard.com/virtualDimensions/openDimension", "openRow");
	public static final String dimensionUserName = "Dimension to identify a key in a row";
	private static final VirtualDimension vDim = new VirtualDimension(openTableDimensionQName,dimensionUserName);
	
	public Dimension<?> getDimension() {
		return vDim;
	}
	public Dimension<?> setDimension(Dimension<?> dim) {
		// Accepts only the shared virtual dimension and returns it. Any other dimension, an
		// EDimension for example, throws RuntimeException.
		if (dim instanceof VirtualDimension && dim.equals(vDim)) {
			return vDim;
		} else {
		throw new RuntimeException("Operation not permitted");
		}
	}
	public int compareTo(Member<?> obj) {
		if (obj instanceof OpenTableRowKeyMember) {
			// Orders other row keys by number; against any other member type the result is 0.
			return Integer.compare(rowKeyNumber, ((OpenTableRowKeyMember) obj).rowKeyNumber);
		}
		return 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses only the key map, matching equals; the row number and the extras are
		// ignored.
		result = prime
				* result
				+ ((dimAndValueTableOnKey == null) ? 0 : dimAndValueTableOnKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof OpenTableRowKeyMember))
			return false;
		OpenTableRowKeyMember other = (OpenTableRowKeyMember) obj;
		if (dimAndValueTableOnKey == null) {
			if (other.dimAndValueTableOnKey != null)
				return false;
		} else if (!dimAndValueTableOnKey.equals(other.dimAndValueTableOnKey))
			return false;
		return true;
	}

	public String toString() {
		return "Row "+rowKeyNumber;
	}
	
	public int compareTo(OpenTableRowKeyMember obj) {
		// Returns the difference of the row numbers; for example, row 3 against row 5 gives -2.
		return rowKeyNumber - obj.rowKeyNumber;
	}

	public boolean isTotal() {
		return false;
	}

	public boolean isNet() {
		return false;
	}

	public boolean isNegated() {
		return false;
	}
	
}
