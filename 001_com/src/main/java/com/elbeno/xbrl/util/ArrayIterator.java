package com.elbeno.xbrl.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the elements of an array in order. A null array is iterated as an empty one.
 */
public class ArrayIterator<T> implements Iterator<T>
{
	private final T[] array;
	private int pos = 0;

	public ArrayIterator(T[] array)
	{
		this.array = array;
	}

	@Override
	public boolean hasNext()
	{
		return array != null && pos < array.length;
	}

	@Override
	public T next()
	{
		if (!hasNext())
			throw new NoSuchElementException();
		return array[pos++];
	}
}
