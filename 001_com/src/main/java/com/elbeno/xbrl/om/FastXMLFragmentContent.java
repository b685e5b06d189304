package com.elbeno.xbrl.om;

import com.elbeno.xbrl.util.EmptyIterator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This indexes the children of type E held by the parent. A set plus duplicate counts makes size
 * and membership cheap, the optional per-class counters count chosen types, and the chain of
 * previous contents fixes where new nodes go.
 */
public class FastXMLFragmentContent<E extends XMLFragment> {
	static private Logger log = Logger.getLogger(FastXMLFragmentContent.class);
	private XMLFragment parent;
	private FastXMLFragmentContent<?> previous = null;
	private Set<E> surroundingContainer = new HashSet<>();
	/**
	 * Each count here is the number of extra copies beyond the one in surroundingContainer, and
	 * duplicatesSize is their sum. An item added 3 times is held once in the set, maps to 2, and
	 * adds 3 to size().
	 */
	private Map<E, Integer> duplicates = new HashMap<>();
	private int duplicatesSize = 0;
	private Map<E, Integer> detachedDuplicates = new IdentityHashMap<>();
	/**
	 * This stays null unless classes are given, and then only those classes, or their subclasses,
	 * are counted.
	 */
	private Map<Class<? extends XMLFragment>, Integer> indexedCounters = null;

	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	/**
	 * onEvent marks index changes driven by an item's hash events, so listeners are not registered
	 * twice and add/remove events are not fired. onDelete mutes those events while remove detaches
	 * the node.
	 */
	private boolean onEvent = false;
	private boolean onDelete = false;
	private String addEventName = null, delEventName = null;
	private boolean batchMode = false;

	/**
	 * Instantiates a new FastXMLFragmentContent.
	 * 
	 * @param parent
	 *            Parent of the this FastXMLFragmentContent
	 * @param classes
	 *            Indicates what classes will be counted by its own internal
	 *            counter. It is a range of contained object classes. Classes in
	 *            this parameter must match at the definition at getCounter
	 *            (getIterator) routines. This parameter is optional.
	 */
	@SafeVarargs
	public FastXMLFragmentContent(XMLFragment parent, FastXMLFragmentContent<? super XMLFragment> previous,
			Class<? extends XMLFragment>... classes) {
		// Every listed class starts with a count of 0.
		this(parent, previous);

		if (classes != null && classes.length > 0) {
			indexedCounters = new HashMap<Class<? extends XMLFragment>, Integer>();
			for (Class<? extends XMLFragment> clazz : classes) {
				indexedCounters.put(clazz, 0);
			}

		}
	}

	/**
	 * Instantiates a new FastXMLFragmentContent. This is a constructor with an
	 * option of firing add/remove events from viewer items (drawing).
	 * 
	 * @param parent
	 *            Parent of the this FastXMLFragmentContent
	 * @param addEventName
	 *            Name of add event. If null that event will be not fired.
	 * @param delEventName
	 *            Name of remove event. If null that event will be not fired.
	 * @param classes
	 *            Indicates what classes will be counted by its own internal
	 *            counter. It is a range of contained object classes. Classes in
	 *            this parameter must match at the definition at getCounter
	 *            (getIterator) routines. This parameter is optional.
	 */
	@SafeVarargs
	public FastXMLFragmentContent(XMLFragment parent, FastXMLFragmentContent<? super XMLFragment> previous,
			String addEventName, String delEventName, Class<? extends XMLFragment>... classes) {
		this(parent, previous, addEventName, delEventName);

		if (classes != null && classes.length > 0) {
			indexedCounters = new HashMap<Class<? extends XMLFragment>, Integer>();
			for (Class<? extends XMLFragment> clazz : classes) {
				indexedCounters.put(clazz, 0);
			}
		}
	}

	public FastXMLFragmentContent(XMLFragment parent, FastXMLFragmentContent<? extends XMLFragment> previous,
			String addEventName, String delEventName) {
		super();
		this.parent = parent;
		this.previous = previous;
		this.addEventName = addEventName;
		this.delEventName = delEventName;
	}

	public FastXMLFragmentContent(XMLFragment parent, FastXMLFragmentContent<? extends XMLFragment> previous) {
		this(parent, previous, null, null);
	}

	/**
	 * A constructor do set internal {@link #batchMode} properties.
	 * 
	 * @param batchMode
	 *            The value that indicate radio-button-like addition like for
	 *            childs-variables - the property indicates addChild method use.
	 */
	public FastXMLFragmentContent(XMLFragment parent, FastXMLFragmentContent<? extends XMLFragment> previous,
			boolean batchMode) {
		this(parent, previous);
		this.batchMode = batchMode;
	}

	/**
	 * A constructor do set internal {@link #batchMode} properties. This is a
	 * constructor with an option of firing add/remove events from viewer items
	 * (drawing).
	 * 
	 * @param addEventName
	 *            Name of add event. If null that event will be not fired.
	 * @param delEventName
	 *            Name of remove event. If null that event will be not fired.
	 * 
	 * @param batchMode
	 *            The value that indicate radio-button-like addition like for
	 *            childs-variables - the property indicates addChild method use.
	 */
	public FastXMLFragmentContent(XMLFragment parent, FastXMLFragmentContent<? extends XMLFragment> previous,
			boolean batchMode, String addEventName, String delEventName) {

		this(parent, previous, addEventName, delEventName);
		this.batchMode = batchMode;
	}

	public FastXMLFragmentContent<? extends XMLFragment> getPrevious() {
		return previous;
	}

	/**
	 * The item leaves the hash-based set when its cached hash is reset and comes back on ready, so
	 * the set never holds it under a stale hash.
	 */
	private PropertyChangeListener onCachedHashReset = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if (onDelete)
				return;
			onEvent = true;
			try {
				Integer extra = duplicates.remove(evt.getNewValue());
				if (extra != null) {
					duplicatesSize -= extra;
					detachedDuplicates.put((E) evt.getNewValue(), extra);
				}
				removeIndex((E) evt.getNewValue());
			} finally {
				onEvent = false;
			}
		}
	};

	private PropertyChangeListener onCachedHashReady = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if (onDelete)
				return;
			onEvent = true;
			try {
				addIndex((E) evt.getNewValue());
				Integer extra = detachedDuplicates.remove(evt.getNewValue());
				if (extra != null) {
					duplicates.put((E) evt.getNewValue(), extra);
					duplicatesSize += extra;
				}
			} finally {
				onEvent = false;
			}
		}
	};

	private void registerListeners(E item) {
		if (item instanceof HasChangeHashSupport) {
			HasChangeHashSupport hchs = (HasChangeHashSupport) item;
			hchs.addPropertyChangeListener("cachedHash-reset", onCachedHashReset);
			hchs.addPropertyChangeListener("cachedHash-ready", onCachedHashReady);
		}
	}

	private void unregisterListeners(E item) {
		if (item instanceof HasChangeHashSupport) {
			HasChangeHashSupport hchs = (HasChangeHashSupport) item;
			hchs.removePropertyChangeListener("cachedHash-reset", onCachedHashReset);
			hchs.removePropertyChangeListener("cachedHash-ready", onCachedHashReady);
		}
	}

	/**
	 * Add a property change listener to this object.
	 *
	 * @param propertyName
	 *            Name of the property to listen inside the component.
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, l);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener l) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, l);
	}

	/**
	 * In batch mode the node is appended through addChildNodeInBatch and the parent hash is reset.
	 * Otherwise it goes after this content and every previous content.
	 */
	public void add(E item) {
		if (batchMode) {
			parent.addChildNodeInBatch(item);
			parent.resetHash();
		}

		else {
			int position = getNewNodePosition();
			XMLFragment.addChildNodeAt(parent, item, position);
		}
		addIndex(item);

	}

	/**
	 * The position is passed through as given, and the index does not check it against the other
	 * contents.
	 */
	public void add(E item, int position) {
		XMLFragment.addChildNodeAt(parent, item, position);
		addIndex(item);
	}

	/**
	 * The hash depends on order, as List.hashCode does, and duplicates count. Items hashing 1 then
	 * 2 give 31*1+2 = 33.
	 */
	public int hashCode() {
		if (cachedHashCode != null)
			return cachedHashCode.intValue();

		int h = 0;

		XMLFragment item;
		Iterator<E> i = getIterator();
		while (i.hasNext()) {
			item = i.next();
			h = 31 * h + item.hashCode();
		}

		cachedHashCode = h;
		return h;
	}

	/**
	 * Two contents are equal when they iterate the same items in the same order, duplicates
	 * included, and the order comes from the HashSet.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof FastXMLFragmentContent<?>))
			return false;

		FastXMLFragmentContent<?> another = (FastXMLFragmentContent<?>) obj;
		XMLFragment thisItem, anotherItem;
		Iterator<E> thisIt = getIterator();
		Iterator<?> anotherIt = another.getIterator();
		while (thisIt.hasNext() && anotherIt.hasNext()) {
			thisItem = thisIt.next();
			anotherItem = (XMLFragment) anotherIt.next();

			if (!thisItem.equals(anotherItem))
				return false;
		}
		if (thisIt.hasNext() || anotherIt.hasNext())
			return false;
		return true;
	}

	@SuppressWarnings("unchecked")
	public void addIndex(E callerParameter) {
		Map.Entry<Class<? extends XMLFragment>, Integer> counter;
		Integer duplicatesCount, counterValue;
		cachedHashCode = null;

		// Only the first add of an item registers hash listeners, and repeats just raise its
		// duplicate count.
		if (!surroundingContainer.add(callerParameter)) {
			duplicatesCount = duplicates.get(callerParameter);
			if (duplicatesCount == null)
				duplicatesCount = 0;
			duplicates.put(callerParameter, ++duplicatesCount);
			duplicatesSize++;
		} else if (!onEvent) {
			registerListeners(callerParameter);
		}

		if (indexedCounters != null) {
			counter = getCounter(callerParameter.getClass());
			counterValue = counter.getValue();
			if (counterValue != null)
				indexedCounters.put(counter.getKey(), ++counterValue);
		}

		if (addEventName != null && !onEvent)
			propertyChangeSupport.firePropertyChange(addEventName, null, callerParameter);
	}

	/**
	 * The exact class is looked up first. Otherwise the listed classes are scanned for a
	 * supertype, and the last match in map order wins. If none match, the entry's value is null
	 * and the item is not counted.
	 */
	private Map.Entry<Class<? extends XMLFragment>, Integer> getCounter(Class<? extends XMLFragment> clazz) {
		final Class<? extends XMLFragment> key;
		final Integer value;

		Integer counteReturned = indexedCounters.get(clazz);
		if (counteReturned == null) {
			log.warn("Object class not indicated in the classes parameter of this class constructor");

			// slow version
			for (Map.Entry<Class<? extends XMLFragment>, Integer> counterEntry : indexedCounters.entrySet()) {
				if (counterEntry.getKey().isAssignableFrom(clazz)) {
					counteReturned = counterEntry.getValue();
					clazz = counterEntry.getKey();
				}
			}
		}

		key = clazz;
		value = counteReturned;

		// The entry is read-only, so callers write the new count back through indexedCounters.
		return new Map.Entry<Class<? extends XMLFragment>, Integer>() {
			public Class<? extends XMLFragment> getKey() {
				return key;
			}

			public Integer getValue() {
				return value;
			}

			public Integer setValue(Integer value) {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * The new index is this size plus the sizes of all previous contents. With 2 held by the
	 * previous content and 3 here, the node goes at 5.
	 */
	private int getNewNodePosition() {
		return size() + ((previous != null) ? previous.getNewNodePosition() : 0);
	}

	public int size() {
		return surroundingContainer.size() + duplicatesSize;
	}

	/**
	 * This needs indexedCounters to be set, so classes must have been given to the constructor.
	 */
	public int size(Class<? extends XMLFragment> clazz) {
		return getCounter(clazz).getValue().intValue();
	}

	/**
	 * The item's parent must also be this parent, not merely an equal item in the set.
	 */
	public boolean childExists(E callerParameter) {
		return callerParameter.getParent() == parent && surroundingContainer.contains(callerParameter);
	}

	/**
	 * Listeners are removed once per distinct item. The counters are reset to zero.
	 */
	public void clear() {
		for (XMLFragment item : surroundingContainer)
			unregisterListeners((E) item);
		surroundingContainer.clear();

		duplicates.clear();

		duplicatesSize = 0;
		cachedHashCode = null;

		if (indexedCounters != null) {
			for (Map.Entry<Class<? extends XMLFragment>, Integer> counterEntry : indexedCounters.entrySet())
				counterEntry.setValue(0);
		}
	}

	/**
	 * Removes a XMLFragment's index only from items stored in this class.
	 * 
	 * @param callerParameter
	 *            XMLFragment to be removed.
	 * @return true if the item was really inside of a surroundingContainer.
	 */
	public boolean removeIndex(E callerParameter) {
		// Removing a duplicated item only lowers its count, and the set entry and listeners stay
		// until the last copy goes. A count of 2 becomes 1, then the key is dropped, and the third
		// remove takes it out of the set.
		Integer duplicatesCount = duplicates.get(callerParameter), originalValue;
		if (duplicatesCount != null) {
			originalValue = duplicatesCount;
			duplicatesCount -= 1;
			if (duplicatesCount.intValue() > 0) {
				duplicates.put(callerParameter, duplicatesCount);

			} else {
				duplicates.remove(callerParameter);
			}

			duplicatesSize--;

		}

		boolean removed = true;
		if (duplicatesCount == null)
			removed = surroundingContainer.remove(callerParameter);
		if (removed)
			cachedHashCode = null;

		if (indexedCounters != null && removed) {
			Map.Entry<Class<? extends XMLFragment>, Integer> counter = getCounter(callerParameter.getClass());
			Integer counterValue = counter.getValue();
			if (counterValue != null)
				indexedCounters.put(counter.getKey(), --counterValue);
		}

		// The listeners are dropped and the remove event fired only when the last copy leaves.
		if (removed && !onEvent && duplicatesCount == null) {
			unregisterListeners(callerParameter);
			if (delEventName != null)
				propertyChangeSupport.firePropertyChange(delEventName, null, callerParameter);
		}
		return removed;
	}

	/**
	 * Removes a XMLFragment from this and all related to this structures.
	 * 
	 * @param callerParameter
	 *            XMLFragment to be removed.
	 * @return true if the item was really inside of a surroundingContainer.
	 */
	public boolean remove(E callerParameter) {
		// The child node is detached only if the index held it. onDelete keeps the hash listeners
		// from reacting while it is detached.
		boolean result = removeIndex(callerParameter);
		if (result) {
			onDelete = true;
			XMLFragment.removeChildNode(parent, callerParameter);
			onDelete = false;
		}
		return result;
	}

	public String toString() {
		return surroundingContainer.toString();
	}

	/**
	 * The iterator yields each set item followed by its duplicate copies and skips items that do
	 * not match the filter.
	 */
	private class InternalIterator implements Iterator<E> {

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		Iterator<E> sIterator = FastXMLFragmentContent.this.surroundingContainer.iterator();
		boolean bNeedAdvance = true;
		boolean bHasNext = false;
		E next = null;
		Class<? extends XMLFragment> filter = null;

		int dupesCount = 0;

		InternalIterator(Class<? extends XMLFragment> filter) {
			this.filter = filter;
		}

		@Override
		public boolean hasNext() {

			if (bNeedAdvance) {
				bNeedAdvance = false;
				moveNext();
			}

			return bHasNext;
		}

		/**
		 * bHasNext starts false, so hasNext must be called before the first next or it throws.
		 */
		@Override
		public E next() {

			if (!bHasNext)
				throw new NoSuchElementException("invalid call to next after end of iterator reached");

			if (bNeedAdvance) {
				bNeedAdvance = false;
				moveNext();
			}

			try {
				return next;
			} finally {
				bNeedAdvance = true;
			}
		}

		/**
		 * While dupesCount is above 0 the same item is returned again. Otherwise it moves on to
		 * the next set item that passes the filter.
		 */
		private void moveNext() {
			if (dupesCount > 0) {
				dupesCount--;
			} else if (sIterator.hasNext()) {
				do {
					next = sIterator.next();
					bHasNext = filter == null || filter.isInstance(next);
				} while (!bHasNext && sIterator.hasNext());

				if (bHasNext) {
					Integer value = duplicates.get(next);
					if (value == null)
						dupesCount = 0;
					else
						dupesCount = value;
				} else {
					next = null;
				}

			} else {
				next = null;
				bHasNext = false;
			}
		}
	}

	public Iterator<E> getIterator() {
		return new InternalIterator(null);
	}

	/**
	 * This returns an empty iterator when the count is 0, and it filters by the matched listed
	 * class, not the requested one.
	 */
	@SuppressWarnings("unchecked")
	public Iterator<E> getIterator(Class<? extends XMLFragment> clazz) {
		Map.Entry<Class<? extends XMLFragment>, Integer> counter = getCounter(clazz);

		if (counter.getValue().intValue() == 0)
			return EmptyIterator.newInstance();

		return (Iterator<E>) new InternalIterator(counter.getKey());
	}

	/**
	 * This is filled on the first hashCode call and reused until the content changes.
	 */
	private Integer cachedHashCode = null;
}
