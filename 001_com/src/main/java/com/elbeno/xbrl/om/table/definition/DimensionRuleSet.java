/*
 * Holds the dimension aspect rules of a node as a vector and offers getDimensions, a view of their
 * dimension QNames that rejects add, remove and the bulk changes. size, isEmpty, contains and
 * iterator read the vector on each call, so later changes to the set show through, while toArray
 * and containsAll work on a fresh copy. The view's iterator remove and its clear still change the
 * underlying rule set, and resetNode passes the reset on to every rule.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;

public class DimensionRuleSet extends
	Vector<DimensionAspectInterface<?>> {

    private static final long serialVersionUID = 1564069850405038003L;

    public DimensionRuleSet() throws XFValidationException {
	super();
    }

    /**
     * Lets the anonymous view reach this vector, where a plain this would mean the view itself.
     */
    private Vector<DimensionAspectInterface<?>> getInstance() {
	return this;
    }

    public Collection<? extends QName> getDimensions() {
	return new Collection<QName>() {

	    // Builds a new list of each rule's dimension in rule order, so the array and containsAll
	    // methods see a snapshot rather than the live vector.
	    private Vector<QName> getBase() {
		Vector<QName> dimensions = new Vector<QName>(getInstance()
			.size());
		Iterator<DimensionAspectInterface<?>> it = getInstance()
			.iterator();
		while (it.hasNext()) {
		    DimensionAspectInterface<?> dim = it.next();
		    dimensions.add(dim.getDimension());
		}
		return dimensions;
	    }

	    // Counts rules, not distinct dimensions: two rules on the same dimension give a size of 2.
	    public int size() {
		return getInstance().size();
	    }

	    public boolean isEmpty() {
		return getInstance().isEmpty();
	    }

	    // Compares with equals on each rule's dimension in turn and stops at the first match.
	    public boolean contains(Object arg0) {
		Iterator<DimensionAspectInterface<?>> it = getInstance()
			.iterator();
		while (it.hasNext()) {
		    DimensionAspectInterface<?> dim = it.next();
		    if (dim.getDimension().equals(arg0)) {
			return true;
		    }
		}
		return false;
	    }

	    public Iterator<QName> iterator() {
		return new Iterator<QName>() {

		    private Iterator<DimensionAspectInterface<?>> localIterator = getInstance()
			    .iterator();

		    // Removes the rule itself from the rule set, not just its name from the view.
		    @Override
		    public void remove() {
			localIterator.remove();
		    }

		    @Override
		    public QName next() {
			return localIterator.next().getDimension();
		    }

		    @Override
		    public boolean hasNext() {
			return localIterator.hasNext();
		    }

		};
	    }

	    public Object[] toArray() {
		return getBase().toArray();
	    }

	    @SuppressWarnings("unchecked")
	    public <T> T[] toArray(T[] arg0) {
		return getBase().toArray(arg0);
	    }

	    public boolean add(QName arg0) {
		throw new UnsupportedOperationException(
			"Cannot add value to unmodifiable vector");
	    }

	    public boolean remove(Object arg0) {
		throw new UnsupportedOperationException(
			"Cannot remove value to unmodifiable vector");
	    }

	    public boolean containsAll(Collection<?> arg0) {
		return getBase().containsAll(arg0);
	    }

	    public boolean addAll(Collection<? extends QName> arg0) {
		throw new UnsupportedOperationException(
			"Cannot addAll values to unmodifiable vector");
	    }

	    public boolean removeAll(Collection<?> arg0) {
		throw new UnsupportedOperationException(
			"Cannot removeAll values to unmodifiable vector");
	    }

	    public boolean retainAll(Collection<?> arg0) {
		throw new UnsupportedOperationException(
			"Cannot retainAll values to unmodifiable vector");
	    }

	    // Empties the whole rule set, even though single and bulk removals through the view throw.
	    public void clear() {
		DimensionRuleSet.this.getInstance().clear();
	    }

	};
    }

    public void resetNode() {
	for (DimensionAspectInterface<?> dim : this) {
	    dim.resetNode();
	}
    }

}
