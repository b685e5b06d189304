package com.elbeno.xbrl.om.table;

import java.util.Comparator;

/**
 * 
 * Class to sort {@link Axis} values.
 * The order is Z,Y,X.
 */
public class AxisComparator implements Comparator<Axis> {

	public static AxisComparator SINGLETON = new AxisComparator();
	
	@Override
	public int compare(Axis o1, Axis o2) {
		// Reverse order of the names, so sorting yields z, y, x.
		return o2.toString().compareTo(o1.toString());
	}

}
