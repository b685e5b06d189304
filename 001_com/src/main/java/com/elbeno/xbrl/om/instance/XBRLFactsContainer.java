package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.taxonomy.XSDComposition;
import com.elbeno.xbrl.om.taxonomy.XSDElementRef;
import com.elbeno.xbrl.om.taxonomy.XSDElementWildcard;
import com.elbeno.xbrl.om.taxonomy.XSDParticle;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.tree.linked.NodeImpl;

/**
 * Holds the child facts of one parent list: the instance root, a tuple or a detached
 * XBRLFactsListImpl. For document-backed parents the list is filled lazily from the parent's XPath
 * on first iteration, and only then.
 */
public class XBRLFactsContainer extends LinkedList<XBRLFact> {
	private static final long serialVersionUID = 2099682985942905234L;

	/** the parent document of this container of XBRL fact objects */
	private XBRLFactsList parentDoc = null;

	/** flag if the underlying Saxon lazy xpath list must still be read */
	private boolean bMustReadContent = true;

	/**
	 * @param parentDoc
	 *            the parent XBRL document
	 */
	public XBRLFactsContainer(final XBRLFactsList parentDoc) {
		this.parentDoc = parentDoc;
		// A dynamic document is built in memory, so there is nothing to read lazily. In that case
		// the flag is cleared. Any other parent keeps the default of true.
		if (parentDoc instanceof XBRLInstanceRootNode) {
			final XBRLDocument parentDocument = ((XBRLInstanceRootNode) parentDoc).getParentDocument();
			if (parentDocument != null) {
				this.bMustReadContent = !parentDocument.isDynamic();
			}
		}
	}

	@Override
	public XBRLFactsContainer clone() {
		final XBRLFactsContainer result = new XBRLFactsContainer(parentDoc);
		result.addAll(this);
		// The copy shares the same fact objects and keeps the same lazy-read state. Without this
		// line, the copy could re-read and discard the facts just copied in.
		result.bMustReadContent = bMustReadContent;
		return result;
	}

	/**
	 * @return the parent XBRL instance object
	 */
	public XBRLFactsList getParentXBRL() {
		return parentDoc;
	}

	/**
	 * @param parent
	 *            the parent XBRL instance object to set
	 */
	public void setParent(final XBRLFactsList parent) {
		final XBRLFactsList oldParent = getParentXBRL();
		// Setting the same parent again is a no-op. A different parent forces a re-read from its
		// XPath on the next iteration, and that re-read replaces the current entries.
		if ((oldParent != null && oldParent.equals(parent))
			|| (oldParent == null && parent == null)
		) {
			return;
		}
		parentDoc = parent;
		this.bMustReadContent = true;
	}

	/**
	 * @param fact
	 *            the XBRL fact to add to this instance
	 * @return {@code boolean} used by the Collection contract to test if the
	 *         object has been added
	 */
	@Override
	public boolean add(final XBRLFact fact) {
		// An explicit add counts as the content being loaded. Without this, a later lazy read
		// would clear the list and drop this fact.
		this.bMustReadContent = false;
		final XBRLInstance instance = getInstance();
		try {
			if (instance != null) {
				final XBRLInstanceRootNode instanceRootNode = instance.getInstanceRootNode();

				// before adding a node we need to test if this fact meet all
				// the rules of the DTS
				instanceRootNode.checkFactTaxonomyContentAndUnit(fact);
			}
		} catch (final XBRLInconsistentDTSException e) {
			// add cannot declare checked exceptions, so the DTS failure is reported as validation
			// error 525 wrapped in a runtime exception.
			final XBRLValidationException vex = new XBRLValidationException(525, e);
			throw new XBRLRuntimeException(vex.getMessage(), vex);
		}

		// Inside a tuple, a new child goes where the tuple's content model puts it. With no tuple
		// type, it goes at index 0. A child the tuple already has goes back to its sibling
		// position, clamped to the list end, and add returns false.
		if (parentDoc instanceof XBRLFactTuple) {
			final XBRLFactTuple factTuple = (XBRLFactTuple) parentDoc;

			try {
				if (factTuple.childExists(fact) == false) {
					final XBRLTuple type = factTuple.getElementDefinition();
					final Position position = new Position();
					if (type != null) {
						calculatePosition(position, type.getType().getComposition(), fact.getElementDefinition());
					}
					super.add(position.index, fact);
					return true;
				}
				super.add(Math.min(fact.getSiblingPosition(), super.size()), fact);
				return false;
			} catch (final XBRLValidationException e) {
				// On a validation failure the fact is taken out of the instance root again before
				// rethrowing.
				if (instance != null) {
					instance.getInstanceRootNode().remove(fact);
				}
				final XBRLValidationException vex = new XBRLValidationException(576, "adding a fact to a facts container, the Exception is:", e);
				throw new XBRLRuntimeException(vex.getMessage(), vex);
			}
		}
		return super.add(fact);
	}


	public boolean addNew(final XBRLFact fact) {
		return this.add(fact);
	}


	/**
	 * Advances position.index past existing facts matching each particle in order, repeating the
	 * composition up to maxOccurs times. It returns true once the slot for ref is found: after the
	 * last consecutive fact matching ref's particle, or at a wildcard. Example: for sequence (a,
	 * b, c) with facts [a, a, c], adding b stops at index 2, giving [a, a, b, c].
	 */
	boolean calculatePosition(final Position position, final XSDComposition composition, final XMLElementDefinition ref) throws XBRLValidationException {
		for (int i = 0; i < composition.getMaxoccurs(); i++) {
			for (final XSDParticle particle : composition) {
				if (particle instanceof XSDElementRef) {
					final XMLElementDefinition refe = ((XSDElementRef) particle).getElement();

					if (refe.isInSubstitutionGroup(ref)) {
						while (super.size() > position.index) {
							if (refe.isInSubstitutionGroup(super.get(position.index).getElementDefinition()) == false) {
								return true;
							}
							position.index++;
						}
						return true;
					}

					while ((super.size() > position.index)
						&& refe.isInSubstitutionGroup(super.get(position.index).getElementDefinition())) {
						position.index++;
					}
				} else if (particle instanceof XSDElementWildcard) {
					return true;
				} else if ((particle instanceof XSDComposition)) {
					if (calculatePosition(position, (XSDComposition) particle, ref)) {
						return true;
					}
				}
			}
		}
		return false;
	}


	@Override
	public void add(final int index, final XBRLFact fact) {
		this.bMustReadContent = false;
		try {
			final XBRLInstance instance = getInstance();
			if (instance != null) {
				final XBRLInstanceRootNode instanceRootNode = instance.getInstanceRootNode();

				// before adding a node we need to test if this fact meet all
				// the rules of the DTS
				instanceRootNode.checkFactTaxonomyContentAndUnit(fact);
			}
			super.add(index, fact);
		} catch (final XBRLInconsistentDTSException e) {
			final XBRLValidationException vex = new XBRLValidationException(525, e);
			throw new XBRLRuntimeException(vex.getMessage(), vex);
		}
	}

	/**
	 * Also drops the parent, so no later lazy read can happen.
	 */
	@Override
	public void clear() {
		clearFacts();
		parentDoc = null;
	}

	/**
	 * @param fact
	 *            the {@link XBRLFact} to remove
	 * @return whether the component has been actually removed
	 */
	public boolean remove(final XBRLFact fact) {
		boolean res = false;
		// The local entry is removed only when the parent reports the fact removed.
		if (parentDoc != null) {
			res = parentDoc.removeFact(fact);
		}
		if (res) {
			super.remove(fact);
		}
		return res;
	}

	/**
	 * @param s
	 *            the set of facts to remove from this instance
	 * @return {@code boolean} whether the component has been actually removed
	 */
	public boolean remove(final Set<XBRLFact> s) {
		// The parent's result is ignored. Returns true if at least one fact of the set was in this
		// list.
		if (parentDoc != null) {
			parentDoc.removeFacts(s);
		}
		boolean res = false;
		for (final XBRLFact fact : s) {
			res |= super.remove(fact);
		}
		return res;
	}

	/**
	 * NOTE: instances of the interface {@code XBRLFactsList} can be orphan-
	 * nodes, or children of a parent instance (either a tuple, or the instance
	 * root node) so the method needs to iterate the anecstor tree until found
	 * a an instance root node... mind the overhead!
	 * @return the parent instance
	 */
	public XBRLInstance getInstance() {
		if (parentDoc instanceof XBRLInstance) {
			return (XBRLInstance) parentDoc;
		} else if (parentDoc instanceof XBRLFactTuple) {
			return ((XBRLFactTuple) parentDoc).getInstance();
		}
		return parentDoc == null ? null : parentDoc.getInstance();
	}


	@Override
	public Iterator<XBRLFact> iterator() {
		// Top-level facts only; iterator2 descends into tuples.
		readContent();
		return super.iterator();
	}

	/**
	 * @return an iterator of all the facts of this container, descending
	 *         into tuples
	 */
	public Iterator<XBRLFact> iterator2() {
		return new FactIterator<>((XBRLFact) null);
	}

	/**
	 * @return an iterator of leaf nodes belonging to this container
	 */
	public Iterator<XBRLFactItem> getItems() {
		return new FactIterator<>((XBRLItem) null);
	}

	/**
	 * @param ref
	 *            the reference node, if not null, return only leaf nodes
	 *            with a reference to the specified {@code XBRLItem}
	 * @return an iterator of the fact belonging to this container matching
	 *         the name of the passed parameter
	 */
	public Iterator<XBRLFactItem> getItems(final XBRLItem ref) {
		return new FactIterator<>(ref);
	}

	/**
	 * @param ref
	 *            the reference node, if not null, return only tuples
	 *            with a reference to the specified {@code XBRLTuple}
	 * @return an iterator of the fact belonging to this container matching
	 *         the name of the passed parameter
	 */
	public Iterator<XBRLFactTuple> getTuples(final XBRLTuple ref) {
		return new FactIterator<>(ref);
	}

	/**
	 * @param ref
	 *            the reference node, if not null, return only nodes
	 * @return an iterator of the fact belonging to this container
	 */
	private Iterator<XBRLFact> getFacts(final XMLElementDefinition ref, final Class<?> clazz) {
		return new FactIterator<>(ref, clazz);
	}

	/**
	 * @param ref
	 *            the reference node, if not null, return only leaf nodes
	 *            with a reference to the specified {@code XBRLItem} OR
	 *            some other leaf items in the substitute groups
	 * @return an iterator of the fact belonging to this container matching
	 *         the substitutionGroup of the passed parameter
	 */
	public Iterator<XBRLFactItem> getItemsSg(final XBRLItem ref) {
		return new FactIteratorSgFilter<>(getItems(), ref);
	}

	/**
	 * @param ref
	 *            the reference node, if not null, return only nodes
	 * @return an iterator of the fact belonging to this container matching
	 *         the substitutionGroup of the passed parameter
	 */
	public Iterator<XBRLFactTuple> getTuplesSg(final XBRLTuple ref) {
		return new FactIteratorSgFilter<>(getTuples(), ref);
	}

	/**
	 * @return an iterator of non leaf nodes belonging to this container
	 */
	public Iterator<XBRLFactTuple> getTuples() {
		return new FactIterator<>((XBRLTuple) null);
	}

	/**
	 * @return the number of the leaf nodes belonging to this container
	 */
	public int getNumberOfItems() {
		int i = 0;
		for (final Iterator<XBRLFactItem> it = getItems(); it.hasNext();) {
			i++;
			it.next();
		}
		return i;
	}

	/**
	 * @return the number of the non leaf nodes belonging to this container
	 */
	public int getNumberOfTuples() {
		int i = 0;
		for (final Iterator<XBRLFactTuple> it = getTuples(); it.hasNext();) {
			i++;
			it.next();
		}
		return i;
	}

	/**
	 * Synchronized so that concurrent first reads do not both fill the list. The finally block
	 * clears the flag even on failure, so a broken read is not retried on every call.
	 */
	private synchronized void readContent() {
		if (bMustReadContent == false) {
			return;
		}
		try {
			// XBRLFactsListImpl has no XPath and throws from getXPath, so it is never read lazily.
			if (parentDoc == null || parentDoc instanceof XBRLFactsListImpl) {
				return;
			}
			// Needed when re-reading after setParent; otherwise entries from the old parent would
			// remain.
			super.clear(); // ensure we wont get duplicates
			final XdmSequenceIterator it = parentDoc.getXPath().evaluateList("(schema-element(_rs__xbrli:item)|schema-element(_rs__xbrli:tuple)|*[@_rs__xsi:nil=true()])").iterator();
			// In INFOSET status every node is already a fact, so the DTS check and wrapping are
			// skipped.
			if (getContainer().getStatus() == DTSContainer.Status.INFOSET) {
				readNewContent(it);
				return;
			}
			int ordinal = 0;
			while (it.hasNext()) {
				final XdmNode node = (XdmNode) it.next();
				try {

			        final NodeInfo info = node.getUnderlyingNode();
			        XBRLFact fact = null;
			        if (info instanceof XBRLFact == false) {
			        	fact = XBRLFact.createItemOrTupleInstance(getParentXBRL().getContainer(), parentDoc, (XMLFragment) node.getUnderlyingNode());
			        } else {
			        	fact = (XBRLFact) info;
			        }

					// Goes through the checked add. A fact that fails is recorded in the
					// validation report and skipped without using up an ordinal.
					add(ordinal, fact);
					ordinal++;

					if (fact instanceof XBRLFactTuple) {
						final XBRLFactTuple tuple = (XBRLFactTuple) fact;
						// Loads nested tuple content now rather than on its first iteration.
						tuple.iterator(); // kickoff loading content of children
					}

				} catch (final XBRLValidationException e) {
					getContainer().getValidationReport().addException(e);
				} catch (final XBRLRuntimeException e) {
					getContainer().getValidationReport().addException(e.getValidationException());
				}
			}
		} finally {
			this.bMustReadContent = false;
		}
	}

	private void readNewContent(final XdmSequenceIterator it) {
		if (it.hasNext()) {
			this.bMustReadContent = false;
		}
		int ordinal = 0;
		while (it.hasNext()) {
			final XdmNode node = (XdmNode) it.next();
			try {
				// This cast assumes the node is already an XBRLFact.
				final XBRLFact fact = (XBRLFact) node.getUnderlyingNode();
				super.add(ordinal, fact);
				ordinal++;
				if (fact instanceof XBRLFactTuple) {
					((XBRLFactTuple) fact).iterator(); // kickoff loading content of children
				}
			} catch (final XBRLRuntimeException e) {
				getContainer().getValidationReport().addException(e.getValidationException());
			}
		}
	}

	/**
	 * Inserts a fact at the given position without any DTS check.
	 *
	 * @param index
	 * @param fact
	 */
	public void addNewFact(final int index, final XBRLFact fact) {
		// Also leaves the lazy-read flag unchanged. Facts added this way before the first read are
		// cleared when that read runs.
		super.add(index, fact);
	}

	/**
	 * @return the parent DTS container
	 */
	public DTSContainer getContainer() {
		return getParentXBRL().getContainer();
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		// The list part iterates through the overridden iterator, so hashing can trigger the lazy
		// read.
		int result = super.hashCode();
		result = prime * result + ((parentDoc == null) ? 0 : parentDoc.hashCode());
		return result;
	}

	@Override
	public int size() {
		return super.size();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj instanceof XBRLFactsContainer) == false) {
			return false;
		}
		final XBRLFactsContainer other = (XBRLFactsContainer) obj;
		readContent();
		other.readContent();
		if (super.size() != other.size()) {
			return false;
		}
		final Iterator<XBRLFact> otherIt = other.iterator();
		for (final XBRLFact fact1 : this) {
			if (!otherIt.hasNext() || !(fact1.equals(otherIt.next())))
				return false;
		}
		if (parentDoc == null) {
			if (other.parentDoc != null) {
				return false;
			}
		} else if (parentDoc != other.parentDoc) {
			return false;
		}
		return true;
	}

	public void clearFacts() {
		// A fresh iterator is taken each round because every pass removes the head. The loop ends
		// when the list is empty.
		for (Iterator<XBRLFact> it = super.iterator(); it.hasNext(); it = super.iterator()) {
			final XBRLFact fact = it.next();
			// When the parent refuses the removal, the entry is dropped locally and the node is
			// detached from the parent's tree.
			if (remove(fact) == false) {
				super.remove(fact);
				if (parentDoc instanceof NodeImpl) {
					XMLFragment.removeChildNode((NodeImpl) parentDoc, fact);
				}
			}
			try {
				fact.clear();
			} catch (final Throwable e) {
				// do NOT break the loop
				XMLTools.noopThrowableIgnored(e);
			}
		}
		super.clear();
	}

	public int indexOf(final XBRLFact fact, final int fromIndex) {
		// The result is relative to fromIndex, not to the whole list. Example: fromIndex 3 and the
		// fact at index 5 gives 2. Returns -1 when the fact is not found.
		return super.subList(fromIndex, size()).indexOf(fact);
	}

	/**
	 * A mutable holder, so the recursive calculatePosition calls all advance one shared index.
	 */
	static class Position {
		int index = 0;
	}

	/**
	 * Depth-first pre-order walk over nested tuples, filtered by class and, when ref is set, by
	 * element QName. It looks one fact ahead, so hasNext is precomputed.
	 */
	private class FactIterator<T> implements Iterator<T> {
		private XMLElementDefinition ref;
		private Iterator<XBRLFact> currentIterator;
		private Stack<Iterator<XBRLFact>> stackIterators = new Stack<>();
		private boolean hasNext;
		private XBRLFact nextFact = null;
		private Class<?> clazz = null;

		private FactIterator() {
			readContent();
			currentIterator = XBRLFactsContainer.super.iterator();
		}

		FactIterator(final XBRLItem ref) {
			this();
			this.ref = ref;
			clazz = XBRLFactItem.class;
			hasNext = advance();
		}

		FactIterator(final XBRLTuple ref) {
			this();
			this.ref = ref;
			clazz = XBRLFactTuple.class;
			hasNext = advance();
		}

		FactIterator(final XBRLFact ref) {
			this();
			this.ref = null;
			clazz = XBRLFact.class;
			hasNext = advance();
		}

		private FactIterator(final XMLElementDefinition ref, final Class<?> clazz) {
			this();
			this.ref = ref;
			this.clazz = clazz;
			hasNext = advance();
		}

		private boolean advance() {
			while (this.currentIterator.hasNext()) {
				nextFact = this.currentIterator.next();

				if (nextFact instanceof XBRLFactTuple && stackIterators.isEmpty()) {
					final XBRLFactTuple tuple = (XBRLFactTuple) nextFact;
					stackIterators.push(this.currentIterator);
					// The tuple is still tested itself below. Its children, from its own filtered
					// iterator, come next, and the outer iterator is resumed from the stack
					// afterwards.
					this.currentIterator = tuple.getFactsContainer().getFacts(ref, clazz);
				}
				if (clazz.isAssignableFrom(nextFact.getClass()) == false) {
					continue;
				} else if (ref == null) {
					return true;
				} else if (nextFact.getNodeName().equals(ref.getQName())) {
					return true;
				}
			}
			if (stackIterators.size() == 0) {
				return false;
			}
			this.currentIterator = stackIterators.pop();
			return advance();
		}

		@Override
		public boolean hasNext() {
			return hasNext;
		}

		@SuppressWarnings("unchecked")
		@Override
		public T next() {
			final T current = (T) nextFact;
			this.hasNext = advance();
			return current;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
