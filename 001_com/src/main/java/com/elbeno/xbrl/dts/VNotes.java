/*
 * Orders note lists by size first, so a list of two notes sorts before a list of three.
 */
package com.elbeno.xbrl.dts;

import java.util.Vector;

public class VNotes extends Vector<Note> implements Comparable<VNotes> {

	private static final long serialVersionUID = -254231980642476571L;

	@Override
	public int compareTo(VNotes other) {
		if (this.size() != other.size())
			return Integer.compare(this.size(), other.size());
		// At equal size, the lists compare as equal when every note here is in other. Otherwise
		// they are ordered by notesHash.
		for (Object o : this) {
			if (!other.contains(o))
				return Integer.compare(notesHash(), other.notesHash());
		}
		return 0;
	}

	/**
	 * Sum of the notes' hash codes, the same whatever their order.
	 */
	private int notesHash() {
		int h = 0;
		for (Note n : this)
			h += n.hashCode();
		return h;
	}
}
