/*
 * Holds facts in memory with no backing document, delegating storage, iteration and DTS checks to
 * an XBRLFactsContainer whose parent is this list. Because that parent is an XBRLFactsListImpl,
 * the container's readContent returns without querying, so facts arrive only through add calls.
 * Equality and hashing depend on the DTS and parent, not on the facts held.
 */
package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.XPathOnXMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;

import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.s9api.XdmNode;

public class XBRLFactsListImpl implements XBRLFactsList, Cloneable {

	/**
	 * Created in the constructor with this list as its parent; it is set to null by clear.
	 */
	private XBRLFactsContainer fc;

	/** the parent DTS container object */
	private DTSContainer dts;

	/**
	 * Reset to null by setParent and clear so the next hashCode call recomputes it.
	 */
	private Integer cachedHash = null;

	private XBRLFactsList parent = null;


	public XBRLFactsListImpl(final DTSContainer dts, final XBRLFactsList parent) {
		this.dts = dts;
		fc = new XBRLFactsContainer(this);
		this.parent = parent;
	}

	@Override
	public XBRLFactsListImpl clone() {
		return clone(dts, parent);
	}

	/**
	 * Each fact is copied against the given DTS and linked to the new list through its own
	 * setParent; newList.add is not called here.
	 */
	public XBRLFactsListImpl clone(final DTSContainer dts, final XBRLFactsList parent) {
		final XBRLFactsListImpl newList =  new XBRLFactsListImpl(dts, parent);
		for (final Iterator<XBRLFact> iterator = this.iterator(); iterator.hasNext();) {
			final XBRLFact fact = iterator.next();
			final XBRLFact newFact = fact.clone(dts);
			newFact.setParent(newList);
		}
		return newList;
	}

	@Override
	public boolean add(final XBRLFact fact) {
		// The container runs the DTS check first; if that throws, the fact's parent is left
		// unchanged.
		final boolean result = fc.add(fact);
		// With no parent, the fact is stored but not re-parented to this list.
		if (parent != null) {
			fact.setParent(this);
		}
		return result;
	}

	@Override
	public void add(final int index, final XBRLFact fact) {
		fc.add(index, fact);
		if (parent != null) {
			fact.setParent(this);
		}
	}

	@Override
	public Iterator<XBRLFactItem> getItems() {
		return fc.getItems();
	}

	@Override
	public Iterator<XBRLFactItem> getItems(final XBRLItem ref) {
		return fc.getItems(ref);
	}

	@Override
	public Iterator<XBRLFactItem> getItemsSg(final XBRLItem ref) {
		return new FactIteratorSgFilter<>(getItems(), ref);
	}

	@Override
	public Iterator<XBRLFactTuple> getTuples() {
		return fc.getTuples();
	}

	@Override
	public Iterator<XBRLFactTuple> getTuples(final XBRLTuple ref) {
		return fc.getTuples(ref);
	}

	@Override
	public Iterator<XBRLFactTuple> getTuplesSg(final XBRLTuple ref) {
		return new FactIteratorSgFilter<>(getTuples(), ref);
	}

	@Override
	public int getNumberOfItems() {
		return fc.getNumberOfItems();
	}

	@Override
	public int getNumberOfTuples() {
		return fc.getNumberOfTuples();
	}

	@Override
	public Iterator<XBRLFact> iterator() {
		return fc.iterator();
	}

	@Override
	public Iterator<XBRLFact> iterator2() {
		return fc.iterator2();
	}

	@Override
	public boolean remove(final XBRLFact f) {
		return fc.remove(f);
	}

	@Override
	public boolean remove(final Set<XBRLFact> facts) {
		return fc.remove(facts);
	}

	@Override
	public void setParent(final XBRLFactsList parent) {
		this.parent = parent;
		// The parent feeds hashCode, so the cached value is dropped.
		cachedHash = null;
	}

	@Override
	public boolean removeFact(final XBRLFact fact) {
		// Always true: there is no document to update, so XBRLFactsContainer.remove drops its
		// entry locally.
		return true;
	}

	@Override
	public boolean removeFacts(final Set<XBRLFact> facts) {
		return true;
	}

	@Override
	public int size() {
		return fc.size();
	}

	@Override
	public XBRLFact get(final int index) {
		return fc.get(index);
	}

	@Override
	public int indexOf(final XBRLFact fact) {
		return fc.indexOf(fact);
	}

	@Override
	public int indexOf(final XBRLFact fact, final int fromIndex) {
		return fc.indexOf(fact, fromIndex);
	}

	@Override
	public void clear() {
		// The container's clear removes each fact through removeFact, which returns true here, and
		// then detaches itself from this list. After this, fc is null, so methods that delegate to
		// it cannot be used.
		fc.clear();
		fc = null;
		parent = null;
		dts = null;
		cachedHash = null;
	}

	@Override
	public int hashCode() {
		// With a parent, the hash is the parent's hash; without one it comes from the DTS alone,
		// because the parent term is zero in that branch.
		if (cachedHash == null) {
			if (parent != null) {
				cachedHash = parent.hashCode();
			} else {
				final int prime = 31;
				int result = 1;
				result = prime * result + ((dts == null) ? 0 : dts.hashCode());
				result = prime * result + ((parent == null) ? 0 : parent.hashCode());
				cachedHash = result;
			}
		}
		return cachedHash;
	}

	@Override
	public boolean equals(final Object obj) {
		// Two lists with equal DTS and equal parents are equal even when they hold different
		// facts.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if ((obj instanceof XBRLFactsListImpl) == false) {
			return false;
		}
		final XBRLFactsListImpl other = (XBRLFactsListImpl) obj;
		if (dts == null) {
			if (other.dts != null) {
				return false;
			}
		} else if (dts.equals(other.dts) == false) {
			return false;
		}
		if (parent == null) {
			if (other.parent != null) {
				return false;
			}
		} else if (parent.equals(other.parent) == false) {
			return false;
		}
		return true;
	}

	@Override
	public XMLFragment getParentXBRL() {
		// The parent must be an XMLFragment or null; any other XBRLFactsList type fails this cast.
		return (XMLFragment) parent;
	}

	@Override
	public XBRLInstance getInstance() {
		if (parent instanceof XBRLInstance) {
			return (XBRLInstance) parent;
		}
		return parent == null ? null : parent.getInstance();
	}

	@Override
	public DTSContainer getContainer() {
		return dts;
	}

	@Override
	public XdmNode getDocument() {
		return null;
	}

	@Override
	public String getXPathToRoot() {
		return null;
	}

	@Override
	public XPathOnXMLFragment getXPath() {
		// The container never calls this for a list of this type, because readContent returns
		// before it queries.
		throw new UnsupportedOperationException();
	}


}
