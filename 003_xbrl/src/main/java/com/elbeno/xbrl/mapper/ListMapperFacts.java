/*
 * Stores mapper facts as a List backed by a two-level index: insertion-ordered maps keyed first by
 * concept QName, then by context, each holding a list of facts. add and remove build or prune that
 * index and keep a separate size counter in step, so contains and remove search only one small
 * list. Iteration, get and indexOf flatten the index by concept, then context, then insertion, so
 * list order is not overall insertion order. Positional edits, list iterators and sublists throw
 * UnsupportedOperationException.
 */
package com.elbeno.xbrl.mapper;

import com.elbeno.xbrl.mapper.instance.MapperContext;
import com.elbeno.xbrl.mapper.instance.MapperFact;
import com.elbeno.xbrl.util.GeneralIterable;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.namespace.QName;

public class ListMapperFacts implements List<MapperFact> {
	//Map in which the key is a MapperFact concept. Defaults to noConceptNameQName
	//If there is a MapperContext match, then a list of 1 to n facts is returned
	private LinkedHashMap<QName, LinkedHashMap<MapperContext, LinkedList<MapperFact>>> l = new LinkedHashMap<QName, LinkedHashMap<MapperContext, LinkedList<MapperFact>>>();
	/**
	 * Total count of facts across every inner list; add, remove, retainAll and clear keep it
	 * current, and size, isEmpty and toArray read it instead of walking the index.
	 */
	private int size = 0;
	
    private static QName noConceptNameQName = new QName("http://www.reportingstandard.com/2016/noConceptNameNamespace","NoName");

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public boolean isEmpty() {
		return this.size == 0;
	}
	
	/**
	 * Facts whose concept is null share the placeholder QName bucket; a null fact throws
	 * NullPointerException here, which also makes add, contains and remove fail on null.
	 */
	private QName getConceptKey(MapperFact mf) {
		QName q = mf.getConcept();
		if (q == null) {
			q = noConceptNameQName; 
		}
		return q;
	}

	@Override
	public boolean contains(Object o) {
		if (o instanceof MapperFact) {
			QName q = getConceptKey((MapperFact) o);
			LinkedHashMap<MapperContext, LinkedList<MapperFact>> l2 = this.l.get(q);
			if (l2 != null) {
				List<MapperFact> l3 = l2.get(((MapperFact) o).getContext());
				if (l3 != null) {
					return l3.contains(o);
				}
			}
		}
		return false;
	}
	
	@Override
	public Iterator<MapperFact> iterator() {
		// Three chained cursors flatten the index: advance1 moves to the next concept, advance2 to
		// the next context within it, and advance3 to the next fact in the current list, each
		// falling back to the level above once exhausted.
		Iterator<MapperFact> i = new Iterator<MapperFact> () {
			Iterator<QName> iter1 = l.keySet().iterator();
			LinkedHashMap<MapperContext, LinkedList<MapperFact>> lst1;
			Iterator<MapperContext> iter2;
			Iterator<MapperFact> currentIter;
			
			// The first fact is fetched when the iterator is created, so hasNext only checks
			// nextFact for null.
			MapperFact nextFact = advance1();
			
			private MapperFact advance1() {
				if (iter1.hasNext()) {
					QName k1 = iter1.next();
					lst1 = l.get(k1);
					if (lst1 != null) {
						iter2 = lst1.keySet().iterator();
						return advance2();
					}
				}
				return null;
			}
			
			private MapperFact advance2() {
				if (iter2.hasNext()) {
					MapperContext m = iter2.next();
					LinkedList<MapperFact> l = lst1.get(m);
					if (l != null) {
						currentIter = l.iterator();
						return advance3();
					}
				}
				return advance1();
			}
			
			private MapperFact advance3() {
				// currentIter stays null when no list was ever opened, as for an empty collection,
				// so calling next there yields null.
				if (currentIter == null) {
					return null;
				}
				if (currentIter.hasNext()) {
					return currentIter.next();
				}
				return advance2();
			}
			
			@Override
			public boolean hasNext() {
				return (nextFact != null);
			}

			@Override
			public MapperFact next() {
				MapperFact fact = nextFact;
				// Prefetches the following fact; at the end nextFact becomes null, and later calls
				// to next return null rather than throwing.
				this.nextFact = advance3();
				return fact;
			}
			
			@Override
			public void remove() {
				throw new UnsupportedOperationException("Cannot remove MapperFact");
			}
		};
			
		return i;
	}

	@Override
	public Object[] toArray() {
		// Sized exactly to size, so toArray(T[]) fills it without allocating a new array.
		MapperFact[] fa = new MapperFact[size];

		return toArray(fa);
	}

	@Override
	public <T> T[] toArray(T[] a) {
		// A given array smaller than size() is replaced by a new one of its type. Any other is
		// filled from index 0 and returned as is.
		if (a.length < size)
			a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
		int i = 0;
		Iterator<MapperFact> i2 = this.iterator();
		for (MapperFact f: GeneralIterable.asIterator(i2)) {
			a[i++] = (T) f;
		}
		return a;
	}

	@Override
	public boolean add(MapperFact f) {
		QName q = getConceptKey(f);
		LinkedHashMap<MapperContext, LinkedList<MapperFact>> l2 = this.l.get(q);
		if (l2 == null) {
			l2 = new LinkedHashMap<MapperContext, LinkedList<MapperFact>>();
			this.l.put(q, l2);
		}
		MapperContext m = f.getContext();
		LinkedList<MapperFact> l3 = l2.get(m);
		if (l3 == null) {
			l3 = new LinkedList<MapperFact>();
			l2.put(m, l3);
		}
		boolean result = l3.add(f);
		if (result) {
			this.size++;
		}
		return result;
	}

	@Override
	public boolean remove(Object o) {
		if (o instanceof MapperFact) {
			MapperFact f = (MapperFact) o;
			QName q = getConceptKey(f);
			LinkedHashMap<MapperContext, LinkedList<MapperFact>> l2 = this.l.get(q);
			if (l2 == null) {
				return false;
			}
			MapperContext c = f.getContext();
			LinkedList<MapperFact> l3 = l2.get(c);
			if (l3 == null) {
				return false;
			}
			// Removes only the first equal fact, then drops the emptied context bucket and, if
			// that empties it, the concept bucket, so iteration never meets empty lists.
			boolean result = l3.remove(o);
			if (result) {
				if (l3.size() == 0) {
					l2.remove(c);
					if (l2.size() == 0) {
						l.remove(q);
					}
				}
				this.size--;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		Iterator<?> i = c.iterator();
		for (Object o: GeneralIterable.asIterator(i)) {
			if (!this.contains(o)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends MapperFact> c) {
		Iterator<? extends MapperFact> i = c.iterator();
		boolean result = false;
		for (MapperFact f: GeneralIterable.asIterator(i)) {
			// The result is true once any add succeeds, which with list buckets means true for any
			// non-empty c.
			result |= this.add(f);
		}
		return result;
	}

	@Override
	public boolean addAll(int index, Collection<? extends MapperFact> c) {
		throw new UnsupportedOperationException(
				"due to optimizations addAll(index,Collection<? extends MapperFact>) cannot be used");
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		Iterator<?> i = c.iterator();
		boolean result = false;
		for (Object o: GeneralIterable.asIterator(i)) {
			// Each call removes one occurrence, so an element listed twice in c removes two
			// copies.
			result |= this.remove(o);
		}
		return result;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		// Keeps the facts here that are also contained in c. The result is
		// adopted only when its size differs from the current size.
		ListMapperFacts m = new ListMapperFacts();
		Iterator<MapperFact> i = this.iterator();
		for (MapperFact f: GeneralIterable.asIterator(i)) {
			if (c.contains(f)) {
				m.add(f);
			}
		}
		
		if (this.size != m.size) {
			// Adopting m's whole index keeps the surviving facts in their previous iteration
			// order.
			this.l = m.l;
			this.size = m.size;
			return true;
		}
		
		return false;
	}

	@Override
	public void clear() {
		this.l.clear();
		this.size = 0;
	}

	@Override
	public MapperFact get(int index) {
		Iterator<MapperFact> i = this.iterator();
		// Walks from the first fact, so cost grows with index. A negative index returns the first
		// fact, and an index at or past size returns null because the iterator's next does not
		// throw.
		while (index > 0) {
			i.next();
			index--;
		}
		
		return i.next();
	}

	@Override
	public MapperFact set(int index, MapperFact element) {
		throw new UnsupportedOperationException(
				"due to optimizations set(index,MapperFact) cannot be used");
	}

	@Override
	public void add(int index, MapperFact element) {
		// The index is ignored; the position follows from the fact's concept and context buckets.
		this.add(element);
	}

	@Override
	public MapperFact remove(int index) {
		throw new UnsupportedOperationException(
				"due to optimizations remove(index) cannot be used");
	}

	@Override
	public int indexOf(Object o) {
		// Counts positions in iteration order, matching get(int), and returns the first match or
		// -1.
		int i = 0;
		for (MapperFact f: this) {
			if (f.equals(o)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	@Override
	public int lastIndexOf(Object o) {
		throw new UnsupportedOperationException(
				"due to optimizations lastIndexOf(Object) cannot be used");
	}

	@Override
	public ListIterator<MapperFact> listIterator() {
		throw new UnsupportedOperationException(
				"due to optimizations listIterator() cannot be used");
	}

	@Override
	public ListIterator<MapperFact> listIterator(int index) {
		throw new UnsupportedOperationException(
				"due to optimizations listIterator(int) cannot be used");
	}

	@Override
	public List<MapperFact> subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException(
				"due to optimizations subList(int,int) cannot be used");
	}

}
