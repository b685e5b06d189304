package com.elbeno.xbrl.om.xdt;

import java.util.Iterator;
import java.util.Vector;

/**
 * A list of combination heads that also carries an open or closed flag, a sign and an oversized
 * marker. Equality and inclusion use these flags as well as the items.
 */
public class XDTValidCombinationSet extends Vector<XDTCombinationItemHead> {
	private static final long serialVersionUID = 2310451126159727912L;
	public static final int POSITIVE = 1;
	public static final int NEGATIVE = 2;
	
	private boolean bClosed;
	private int sign = XDTValidCombinationSet.POSITIVE;
	private boolean oversized = false;
	private long combinations = 0;

	// Used to limit the number of combinations
	public static int MAXIMUM_COMBINATIONS = 1000;
	
	/**
	 * OPEN and CLOSED are single public instances shared by every caller. Calling setClosed,
	 * setSign or add on them changes them for everyone.
	 */
	public static XDTValidCombinationSet OPEN = new XDTValidCombinationSet(false);
	public static XDTValidCombinationSet CLOSED = new XDTValidCombinationSet(true);
	
	@Override
	public int hashCode() {
		// Sign is left out of the hash. Sets that differ only in sign get the same hash, and
		// equals still tells them apart.
		int itemsHash = 0;
		for (XDTCombinationItemHead head : this) itemsHash += (head == null ? 0 : head.hashCode());
		return Boolean.valueOf(bClosed).hashCode() ^ itemsHash;
	}
	
	private XDTValidCombinationSet(boolean bClosed) {
		super();
		this.bClosed = bClosed;
	}

	protected XDTValidCombinationSet() {
		super();
		bClosed = false;
	}

	public boolean isClosed() {
		return bClosed;
	}

	public boolean isOversized() { return oversized; }
	public boolean isOpen() {
		return !bClosed;
	}

	/**
	 * Sets this set to be closed. If false, this set is open
	 */
	public void setClosed(boolean bClosed) {
		this.bClosed = bClosed;
	}

	/**
	 * Stores the combination count and marks the set oversized. No method clears the mark.
	 */
	public void setOversized(long combinations) {
		this.combinations = combinations;
		oversized = true;
	}
	public long getCombinations() { return combinations; }
	
	/**
	 * @param s The valid set to examine.
	 * @return Returns true if this set equals s, or if it is included in s
	 * and both sets have the same sign.
	 */
	public boolean all(XDTValidCombinationSet s) {
		// Equal sets always pass. Otherwise inclusion also needs the same sign on both sides, so a
		// sign other than POSITIVE or NEGATIVE never passes here.
		if (equals(s)) return true;
		
		if (includedIn(s)) {
			// Both sets must have the same sign
			if ((getSign() == POSITIVE) && (s.getSign() == POSITIVE)) return true;
			if ((getSign() == NEGATIVE) && (s.getSign() == NEGATIVE)) return true;
		}
		return false;
	}

	/**
	 * Tests whether this set is included in the set s.
	 * @param s The set to be tested against.
	 * @return
	 */
	public boolean includedIn(XDTValidCombinationSet s) {
		if (this.isOpen()) {
			if (s.isOpen()) {
				// Both sets are open: they are identical if and only if
				// both sets have the same values.
				return equalValues(s);
			} else {
				// An open set is never declared to be within a closed set
				return false;
			}
		} else {
			if (s.isOpen()) {
				// In this case, we test that all items that are in the open
				// set s are also in this set.
				
				for (XDTCombinationItemHead head : s) {
					// A closed set includes an open set when it holds every item of that open set.
					// Extra items in this set are allowed.
					if (!contains(head)) return false;
				}
				return true;
				
			} else {
				// Both sets are closed so the two sets are identical
				// if and only if both sets have the same values.
				
				return equalValues(s);
			}
		}

	}

	private boolean equalValues(XDTValidCombinationSet s) {
		// Compares size and then membership, so item order does not matter.
		if (size() != s.size()) return false;

		for (XDTCombinationItemHead head : this) {
			if (!s.contains(head)) return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof XDTValidCombinationSet)) return false;

		XDTValidCombinationSet s = (XDTValidCombinationSet) o;
		return equalValues(s) && (isClosed() == s.isClosed()) && (getSign() == s.getSign());
	}
	
	public int getSign() {
		return sign;
	}
	
	public void setSign(int sign) {
		this.sign = sign;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		if (isOversized())	buf.append("Oversized ");
		// A sign other than POSITIVE or NEGATIVE prints no prefix.
		if (getSign() == NEGATIVE)	buf.append("-");
		else if (getSign() == POSITIVE) buf.append("+");
		if (isClosed())
			buf.append("closed:(");
		else
			buf.append("open:(");
		Iterator<XDTCombinationItemHead> i = iterator();
		// With no items the closing parenthesis comes after "empty", giving for example
		// "+closed:(empty)".
		if (!i.hasNext()) {
			buf.append("empty)");
		} else while (i.hasNext()) {
			buf.append(i.next().toString());
			if (i.hasNext()) buf.append(",");
			else buf.append(")");
		}
		return buf.toString();
	}
}
