/*
 * Holds an ordered list of comparator paths that an Action stores, and whose paths and events the
 * concept activity report walks in order.
 */
package com.elbeno.xbrl.versioning;

import com.elbeno.xbrl.comparator.Path;

import java.util.Vector;

public class EventGroup extends Vector<Path>
{

	private static final long	serialVersionUID	= -1790405175681324852L;

	public EventGroup()
	{
		super();
	}

}
