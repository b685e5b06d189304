package com.elbeno.xbrl.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the integers from "from" to "to", both included. Nothing is produced when to is
 * smaller than from.
 */
public class IntegerIterator implements Iterator<Integer>
{
	private int next;
	private final int to;
	private boolean exhausted;

	public IntegerIterator(int from, int to)
	{
		this.next = from;
		this.to = to;
	}

	@Override
	public boolean hasNext()
	{
		return !exhausted && next <= to;
	}

	@Override
	public Integer next()
	{
		if (!hasNext())
			throw new NoSuchElementException();
		exhausted = next == to;
		return next++;
	}
}
