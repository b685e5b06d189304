package com.elbeno.xbrl.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class combines two iterators into one; it uses Java Generics
 * to ensure type safety.
 */
public class JoinedIterator<E> implements Iterator<E> {
	private Iterator<? extends E> iter1;
	private Iterator<? extends E> iter2;
	private int currentIterator = 1;
	private E nextValue;
	private boolean atEnd = false;
	private boolean fetched = false;

	public JoinedIterator( Iterator<? extends E> iterator1, Iterator<? extends E> iterator2 ) {
		this.iter1 = iterator1;
		this.iter2 = iterator2;
		// Reads the first element ahead; later elements are read in hasNext. A null iterator counts as empty.
		advance();
		fetched = true;
	}
	
	public static <E> JoinedIterator<? extends E> create( Iterator<? extends E> iterator1, Iterator<? extends E> iterator2 ) {
		return new JoinedIterator<E>(iterator1,iterator2);
	}
	
	private void advance() {
		switch ( currentIterator ) {
		case 1:
			if ( iter1 != null &&iter1.hasNext() ) {
				nextValue = iter1.next();
			} else {
				currentIterator = 2;
				// Once the first iterator is exhausted, the second is tried right away, so an
				// empty first iterator never yields a value.
				advance();
			}
			break;
		case 2:
			if ( iter2 != null && iter2.hasNext() ) {
				nextValue = iter2.next();
			} else {
				nextValue = null;
				atEnd = true;
			}
			break;
		default:
		}
	}

	@Override
	public boolean hasNext() {
		if ( !fetched ) {
			advance();
			fetched = true;
		}
		return ( !atEnd );
	}

	@Override
	public E next() {
		if ( !hasNext() ) {
			throw new NoSuchElementException();
		}
		E returnval = nextValue;
		// The value to return was fetched earlier; the following element is read on the next
		// hasNext call, so remove acts on the element just returned.
		fetched = false;
		return returnval;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
		switch ( currentIterator ) {
		case 1:
			iter1.remove();
			break;
		case 2:
			iter2.remove();
			break;
		default:
		}
	}

}
