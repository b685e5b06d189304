/*
 * Set helpers that work on a new HashSet copy of the first set, so neither input changes.
 */
package com.elbeno.xbrl.util;

import java.util.HashSet;
import java.util.Set;

public abstract class SetTools 
{
	public static <T> Set<T> intersection(final Set<T> a, final Set<T> b)
	{
		final Set<T> result = new HashSet<T>(a);
		result.retainAll(b);			
		return result;
	}
	
	public static <T> boolean hasElementsInCommon(final Set<T> a, final Set<T> b)
	{
		return !intersection(a, b).isEmpty();
	}
}
