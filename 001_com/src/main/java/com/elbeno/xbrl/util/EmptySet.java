package com.elbeno.xbrl.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * An immutable set with no elements.
 */
public class EmptySet<T> extends AbstractSet<T>
{
	public EmptySet()
	{
	}

	/**
	 * Raw on purpose: callers cast the result to the set type they need.
	 */
	@SuppressWarnings("rawtypes")
	public static EmptySet newInstance()
	{
		return new EmptySet();
	}

	@Override
	public Iterator<T> iterator()
	{
		return EmptyIterator.newInstance();
	}

	@Override
	public int size()
	{
		return 0;
	}
}
