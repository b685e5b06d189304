/*
 * Every index is out of range, so get throws with the requested index and size zero. Changes throw
 * through AbstractList.
 */
package com.elbeno.xbrl.util;

import java.util.AbstractList;

/**
 * An immutable list with no elements.
 */
public class EmptyList<T> extends AbstractList<T>
{
	public EmptyList()
	{
	}

	public static <T> EmptyList<T> newInstance()
	{
		return new EmptyList<T>();
	}

	@Override
	public T get(int index)
	{
		throw new IndexOutOfBoundsException("Index: " + index + ", Size: 0");
	}

	@Override
	public int size()
	{
		return 0;
	}
}
