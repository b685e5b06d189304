package com.elbeno.xbrl.util;

import java.util.Arrays;
import java.util.Collection;

/**
 * Views an array as a collection. A null array gives an empty collection.
 */
public class CollectionArray
{
	@SafeVarargs
	public static <T> Collection<T> asCollection(T... array)
	{
		if (array == null)
			return EmptyCollection.newInstance();
		return Arrays.asList(array);
	}
}
