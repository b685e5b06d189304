/*
 * Each newInstance call makes a new object. The size is fixed at zero, iteration comes from
 * EmptyIterator, and add throws through AbstractCollection.
 */
package com.elbeno.xbrl.util;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * An immutable collection with no elements.
 */
public class EmptyCollection<T> extends AbstractCollection<T>
{
	public EmptyCollection()
	{
	}

	public static <T> EmptyCollection<T> newInstance()
	{
		return new EmptyCollection<T>();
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
