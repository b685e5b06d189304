package com.elbeno.xbrl.util;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Remembers the result of comparing two objects, so repeated comparisons of the same pair
 * (by identity) reuse the earlier result. remove(o) forgets every pair that involves o; it is
 * called when the hash of o is reset because its content changed.
 */
public class EqualsCache<T>
{
	/**
	 * The comparison whose results are cached.
	 */
	public interface Equals<T>
	{
		boolean equals(T a, T b);
	}

	/** Results by first object, then by second object (both ways) */
	private final Map<Object, Map<Object, Boolean>> results = new IdentityHashMap<Object, Map<Object, Boolean>>();

	/**
	 * @return the cached result for a and b, or the result of eq.equals(a, b), which is then cached
	 */
	public boolean equals(T a, T b, Equals<T> eq)
	{
		if (a == null || b == null)
			return eq.equals(a, b);
		synchronized (results) {
			Map<Object, Boolean> m = results.get(a);
			if (m != null) {
				Boolean r = m.get(b);
				if (r != null)
					return r.booleanValue();
			}
		}
		// Compared outside the lock: the comparison may use other caches or this one.
		boolean r = eq.equals(a, b);
		synchronized (results) {
			put(a, b, r);
			put(b, a, r);
		}
		return r;
	}

	private void put(Object a, Object b, boolean r)
	{
		Map<Object, Boolean> m = results.get(a);
		if (m == null) {
			m = new IdentityHashMap<Object, Boolean>();
			results.put(a, m);
		}
		m.put(b, Boolean.valueOf(r));
	}

	/**
	 * Forgets every cached comparison that involves o
	 */
	public void remove(Object o)
	{
		synchronized (results) {
			Map<Object, Boolean> m = results.remove(o);
			if (m != null) {
				for (Object other : m.keySet()) {
					Map<Object, Boolean> mo = results.get(other);
					if (mo != null) {
						mo.remove(o);
						if (mo.isEmpty())
							results.remove(other);
					}
				}
			}
		}
	}

	/**
	 * Forgets every cached comparison
	 */
	public void clear()
	{
		synchronized (results) {
			results.clear();
		}
	}
}
