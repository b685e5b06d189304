/*
 * Yields every combination of an outer and an inner iterator as flattened Object arrays, in
 * outer-major order. The inner iterator is read only once, during the first outer element, and its
 * values are stored in collectedValues and replayed for each later outer element. Outer a,b with
 * inner 1,2 gives [a,1], [a,2], [b,1], [b,2]. If either iterator starts empty, hasNext is false
 * from the start.
 */
package com.elbeno.xbrl.util;

import java.util.Iterator;
import java.util.LinkedList;

public class NestedIterator<E,F> implements Iterator<Object[]> {
	private Iterator<E> outerIterator;
	private Iterator<F> innerIterator;
	private boolean bCollecting = true;
	private LinkedList<F> collectedValues = new LinkedList<F>();
	private E nextOuter;
	private boolean bouterIteratorExist = true;
	
	public NestedIterator(Iterator<E> outer, Iterator<F> inner) {
		this.innerIterator = inner;
		this.outerIterator = outer;
		this.bouterIteratorExist = outerIterator.hasNext() && innerIterator.hasNext();
		if (this.bouterIteratorExist) {
			if (outerIterator.hasNext()) {
				this.nextOuter = outerIterator.next();
			}
		}
	}

	
	/**
	 * The next exists, if the outerIterator or the inner Iterator has more elements
	 */
	@Override
	public boolean hasNext() {
		if (this.bouterIteratorExist) {
			return outerIterator.hasNext() || innerIterator.hasNext();
		}
		return false;
	}

	@Override
	public Object[] next() {
		// When inner values run out, collecting stops and the stored list is replayed for the next
		// outer element; past the last combination null is returned instead of an exception.
		if (!innerIterator.hasNext()) {
			bCollecting = false;
			if (!outerIterator.hasNext()) {
				// Has reach the end
				return null;
			}
			nextOuter = outerIterator.next();
			innerIterator = collectedValues.iterator();
		}
		F nextInner = innerIterator.next();
		if (bCollecting) {
			collectedValues.add(nextInner);
		}
		return this.flattern(nextOuter, nextInner);
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

    /**
     * Only the inner value is expanded, recursively: outer a with inner [x,[y,z]] gives [a,x,y,z].
     */
    private Object[] flattern(Object outer, Object inner) {
		if (inner instanceof Object[]) {
			LinkedList<Object> list = new LinkedList<Object>(); 
			list.add(outer);
			this.recursiveToList(list, (Object[])inner);
			return list.toArray();
		}
		return new Object[] {outer, inner};
	}


    private void recursiveToList(LinkedList<Object> list, Object[] arr) {
		for (Object o: arr) {
			if (o instanceof Object[]) {
				recursiveToList(list, (Object[]) o);
			} else {
				list.add(o);
			}
		}
	}
}
