package com.elbeno.xbrl.util;

import java.util.Iterator;

/**
 * Goes ahead and checks, if an existing element 
 * of an existing Iterator<F> should appear in the iterator. If yes,
 * the object of
 *  
 * @see LookForwardIterator.ICheck is converted to an 
 * object of E, which is returned on quering the next Object.
 * With LookForwardIterator<T> the user can write a mapping,
 * which translates an object of one type to another or creates
 * an iterator of the contents of a container (e.g. an Iterator 
 * on the children of an @see XBRLElement) 
 *  
 * @param <E>
 * @param <F>
 */
public class LookForwardIterator<E,F> implements Iterator<E> {

	/**
	 * check selects which source elements appear, and conv maps each selected one. A conv result
	 * of null ends the iteration, because null marks exhaustion.
	 */
	public static interface ICheck<Y,U> {
		public abstract boolean check(U test);
		public Y conv(U test);
	}

	private E next = null;
	private Iterator<F> iter = null;
	private ICheck<E, F> check = null;
	private boolean fetched = false;

	
	public LookForwardIterator(Iterator<F> iterator, ICheck<E, F> check) {
		iter = iterator;
		this.check = check;
		// Prefetches the first match so that hasNext can answer without consuming anything.
		advance();
	}
	
	private void advance() {
		next = null;
		fetched = true;
		F obj;
		while (iter.hasNext() && next == null) {
			obj = iter.next();
			if (check.check(obj)) {
				next = check.conv(obj);
				break;
			}
		}
	}


	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
    public boolean hasNext() {
		if (!fetched) {
			advance();
		}
		return next != null;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
    public E next() {
		// Returns the prefetched element; the one after it is fetched on demand. Past the end it returns
		// null instead of throwing NoSuchElementException.
		if (!fetched) {
			advance();
		}
		fetched = false;
		return next;
		
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	@Override
    public void remove() {
		iter.remove();
	}
}
