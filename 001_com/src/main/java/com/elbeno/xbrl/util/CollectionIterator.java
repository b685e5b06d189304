package com.elbeno.xbrl.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Iterates a collection and tells whether the element just returned by next() is the first or
 * the last one, e.g. to write "a, b and c".
 */
public class CollectionIterator<T> implements Iterator<T>
{
	private final Iterator<T> iterator;
	private int returned = 0;

	public CollectionIterator(Collection<T> collection)
	{
		this.iterator = collection == null ? EmptyIterator.<T>newInstance() : collection.iterator();
	}

	@Override
	public boolean hasNext()
	{
		return iterator.hasNext();
	}

	@Override
	public T next()
	{
		T value = iterator.next();
		returned++;
		return value;
	}

	/**
	 * @return true when the element returned by the last next() is the first one
	 */
	public boolean isFirst()
	{
		return returned == 1;
	}

	/**
	 * @return true when the element returned by the last next() is the last one
	 */
	public boolean isLast()
	{
		return returned > 0 && !iterator.hasNext();
	}
}
