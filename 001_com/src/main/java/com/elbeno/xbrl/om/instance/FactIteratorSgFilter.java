/*
 * Wraps another fact iterator and passes on only facts that are not dead and whose element
 * definition is in the substitution group of sgFilter. One matching fact is fetched ahead in the
 * constructor and again after each next(), so hasNext() only checks whether such a fact is
 * waiting.
 */
package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.Iterator;

public class FactIteratorSgFilter<T extends XBRLFact> implements Iterator<T>{

	private Iterator<T> newIter;
	private XMLElementDefinition sgFilter;
	private T next;
	
	public FactIteratorSgFilter(Iterator<T> newIter, XMLElementDefinition sgFilter) {
		this.newIter = newIter;
		this.sgFilter = sgFilter;
		next = lookForward();
	}
	
	// Returns the next live fact in the substitution group of sgFilter, or null if none is left.
	private T lookForward(){
		while(newIter.hasNext()){
			 T f = newIter.next();
			 if(
			 	!f.isDead() && 
			 	sgFilter.isInSubstitutionGroup(f.getElementDefinition())
			 ){
			 	return f;
			 }
		}
		return null;
	}
	
	
	private T advance(){
		next = lookForward();
		if(next != null){
			return next;
		}
		return null;
	}
	
	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public T next() {
		// Once the wrapped iterator has no further match, next stays null, so a call here returns
		// null instead of throwing.
		T tmp = next;
		advance();
		return tmp;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
		
	}
	
}
