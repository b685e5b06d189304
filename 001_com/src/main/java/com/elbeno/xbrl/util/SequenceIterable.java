/*
 * Adapts a Saxon value or sequence iterator to an Iterable for for-each loops, and treats a null
 * value as the empty sequence.
 */
package com.elbeno.xbrl.util;

import java.util.Iterator;

import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

public class SequenceIterable implements Iterable<XdmItem>
{
	private XdmSequenceIterator value = null;
	
	public SequenceIterable(final XdmValue value)
	{
		this(value == null? XdmEmptySequence.getInstance().iterator() : value.iterator());
	}
	
	public SequenceIterable(final XdmSequenceIterator value)
	{
		this.value = value;
	}

	/**
	 * Every call returns the same stored iterator, so the sequence can be walked only once.
	 */
	@Override
	public Iterator<XdmItem> iterator() 
	{
		return value;
	}
}
