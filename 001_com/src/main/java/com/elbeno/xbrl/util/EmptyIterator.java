/*
 * hasNext is always false and next always throws NoSuchElementException, so loops end at once.
 * Each newInstance call returns a new object.
 */
package com.elbeno.xbrl.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator with no elements.
 */
public class EmptyIterator<T> implements Iterator<T>
{
	public EmptyIterator()
	{
	}

	public static <T> EmptyIterator<T> newInstance()
	{
		return new EmptyIterator<T>();
	}

	@Override
	public boolean hasNext()
	{
		return false;
	}

	@Override
	public T next()
	{
		throw new NoSuchElementException();
	}
}
