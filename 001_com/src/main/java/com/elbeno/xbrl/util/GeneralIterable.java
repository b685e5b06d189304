package com.elbeno.xbrl.util;

import java.util.Iterator;

/**
 * Wraps an iterator so it can be used in a for-each loop. A null iterator is iterated as an
 * empty one. Every call of iterator() returns the same wrapped iterator, so only the first loop
 * sees the elements.
 */
public class GeneralIterable<T> implements Iterable<T>
{
	private final Iterator<T> iterator;

	@SuppressWarnings("unchecked")
	private GeneralIterable(final Iterator<? extends T> iterator)
	{
		this.iterator = iterator == null ? EmptyIterator.<T>newInstance() : (Iterator<T>) iterator;
	}

	public static <T> GeneralIterable<T> asIterator(final Iterator<? extends T> iterator)
	{
		return new GeneralIterable<T>(iterator);
	}

	@Override
	public Iterator<T> iterator()
	{
		return iterator;
	}
}
