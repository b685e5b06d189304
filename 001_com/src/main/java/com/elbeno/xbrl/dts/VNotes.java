package com.elbeno.xbrl.dts;

import java.util.Vector;

public class VNotes extends Vector<Note> implements Comparable<VNotes> {

	private static final long serialVersionUID = -254231980642476571L;

	@Override
	public int compareTo(VNotes other) {
		if (this.size() != other.size())
			return -1;
		for (Object o : this) {
			if (!other.contains(o))
				return 1;
		}
		return 0;
	}
}
