/*
 * Sorted collection that keeps duplicates, unlike a TreeSet: items are TreeMap keys, and each key
 * maps to a list of every added item that compares equal to it. Ordering comes from natural order
 * or a given comparator. size sums the lists, and iteration walks keys in ascending order and each
 * list in insertion order. remove drops a key once its list is empty, so isEmpty only needs to
 * test the map.
 */
package com.elbeno.xbrl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class SortedCollection<T> implements Collection<T> {

	private TreeMap<T, List<T>> internalSet = null;

	@SuppressWarnings("unchecked")
	public <C extends Comparable<T>> SortedCollection() {
		this.internalSet = new TreeMap<T, List<T>>() {

			private static final long serialVersionUID = 4725127301782400682L;

		};
	}

	public SortedCollection(Comparator<T> comparator) {
		this.internalSet = new TreeMap<T, List<T>>(comparator) {

			private static final long serialVersionUID = 4725127301782400682L;

		};
	}

	public SortedCollection(Collection<T> collection) {
		this();
		for (T item : collection) {
			this.add(item);
		}
	}

	public SortedCollection(Iterator<T> iterator) {
		this();
		for (; iterator.hasNext();) {
			this.add(iterator.next());
		}
	}

	public SortedCollection(Iterator<T> iterator, Comparator<T> comparator) {
		this(comparator);
		for (; iterator.hasNext();) {
			this.add(iterator.next());
		}
	}

	@Override
	public int size() {
		
		int size = 0;
		
		Collection<List<T>> coll = internalSet.values();
		
		for (List<T> set : coll ) {
			size += set.size();
		}
		return size;
	}

	@Override
	public boolean isEmpty() {
		return internalSet.isEmpty();
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean contains(Object paramObject) {
		try {
			// A value of an incompatible type makes the TreeMap comparison throw
			// ClassCastException, which is reported as not contained. Within the bucket, equals
			// decides, so an item that only compares equal does not match.
			List<T> set = internalSet.get((T) paramObject);

			if (set != null) {
				for (final T item : set) {
					if (item.equals(paramObject)) {
						return true;
					}
				}
			}
			// no need to implement a default search because key sets are non
			// discriminant
		} catch (ClassCastException e) {
			return false;
		}

		return false;
	}

	@Override
	public Iterator<T> iterator() {

		return new Iterator<T>() {

			// Field order matters: keySet, currentIterator and next must be set before hasNext's
			// initializer calls lookForward, which prefetches the first item.
			private Iterator<T> keySet = internalSet.navigableKeySet()
					.iterator();
			private Iterator<T> currentIterator = null;
			// next T value
			private T next;

			boolean hasNext = lookForward();

			@Override
			public boolean hasNext() {
				return this.hasNext;
			}

			private boolean lookForward() {

				
				if (currentIterator == null && internalSet.isEmpty()) {
					return false;
				}

				// Moves to the next key's list when the current one is used up; lists are never
				// empty, because remove drops emptied keys.
				if (currentIterator == null || !currentIterator.hasNext()) {
					if (!keySet.hasNext()) {
						return false;
					}
					currentIterator = internalSet.get(keySet.next()).iterator();
				}
				
				next = currentIterator.next();
				return true;
			}

			@Override
			public T next() {

				T next = this.next;
				hasNext = lookForward();
				return next;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException(
						"remove not supported!");
			}
		};
	}

	@Override
	public Object[] toArray() {

		ArrayList<T> list = new ArrayList<T>(size());

		for (T item : this) {
			list.add(item);
		}

		return list.toArray();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <Z> Z[] toArray(Z[] paramArrayOfT) {

		int size = size();

		if (paramArrayOfT.length < size)
			return (Z[]) Arrays.copyOf(toArray(), size, paramArrayOfT.getClass());

		System.arraycopy(toArray(), 0, paramArrayOfT, 0, size);

		if (paramArrayOfT.length > size)
			paramArrayOfT[size] = null;

		return paramArrayOfT;
	}

	@Override
	public boolean add(T item) {
		
		// The lookup uses the ordering, so an item that compares equal joins the existing bucket.
		// With a case-insensitive comparator, adding "a" then "A" gives one key with a two-element
		// list.
		List<T> currentSet = internalSet.get(item);

		if (currentSet == null) {
			currentSet = new LinkedList<T>();
			internalSet.put(item, currentSet);
		}
		
		return currentSet.add(item);
	}

	@Override
	public boolean remove(Object paramObject) {

		List<T> currentSet = internalSet.get(paramObject);

		if (currentSet == null) {
			return false;
		}

		boolean ret = currentSet.remove(paramObject);
		
		if (currentSet.isEmpty()) {
			internalSet.remove(paramObject);
		}
		
		return ret;
	}

	@Override
	public boolean containsAll(Collection<?> c) {

		for (Object o : c) {
			if (!contains(o)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		boolean ret = false;

		for (T item : c) {
			ret |= add(item);
		}

		return ret;
	}

	@Override
	public boolean removeAll(Collection<?> c) {

		boolean ret = false;

		for (Object o : c) {
			ret |= remove(o);
		}

		return ret;
	}

	@Override
	public boolean retainAll(Collection<?> c) {

		// Collects first and removes afterward because the iterator does not support remove. It
		// returns true if anything was dropped.
		Collection<T> toBeRemoved = new ArrayList<T>(c.size());
		for (T item : this) {
			if (!c.contains(item))
				toBeRemoved.add(item);
		}

		removeAll(toBeRemoved);

		return !toBeRemoved.isEmpty();
	}

	@Override
	public void clear() {
		internalSet.clear();
	}

}
