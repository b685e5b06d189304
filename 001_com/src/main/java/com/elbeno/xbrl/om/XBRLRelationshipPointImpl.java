/*
 * Indexes the relationships that start or end at one XML fragment, each side in a map keyed by DTS
 * base, then by arcrole type code, down to a hash set of relationships. The add and remove methods
 * keep those sets and two counters in step, and attach two property-change listeners to each
 * relationship. The listeners take a relationship out of its hash set when its cached hash is
 * reset and put it back once the new hash is ready. Iterators walk one arcrole across all bases,
 * or every relationship on a side. For from relationships, a grouping by base, type and order is
 * built on first read and dropped whenever a from relationship is added or removed.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLRelationshipPoint;
import com.elbeno.xbrl.om.exLinks.XBRLRelationshipsChainLink;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.util.EmptyIterator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.namespace.QName;

public class XBRLRelationshipPointImpl implements XBRLRelationshipPoint {
	/**
	 * Owning fragment, used for friendly names in exceptions and for id generation; clear sets it
	 * to null.
	 */
	private XMLFragment fragment;

	/**
	 * Null until the first add, and set back to null when removal empties it, so null always means
	 * no from relationships are indexed.
	 */
	private Map<DTSBase, Map<Integer, Set<XBRLRelationship>>> fromRelationships = null;
	/**
	 * Raised only on a successful add and lowered only on a successful remove; clear resets it to
	 * zero. It is never recounted from the maps.
	 */
	private int nFromRelationships = 0;

	private Map<DTSBase, Map<Integer, Set<XBRLRelationship>>> toRelationships = null;
	private int nToRelationships = 0;

	/**
	 * Lazily built chain-link groups for from relationships. Null means not built yet, or stale
	 * after a change.
	 */
	private Map<DTSBase, Map<QName, List<XBRLRelationshipsChainLink>>> relationshipGroups = null;

	/**
	 * Set while the matching remove method runs, so a nested call on this object returns false at
	 * once instead of editing the maps halfway through an update.
	 */
	private boolean onRemoveFromRelationship = false;
	private boolean onRemoveToRelationship = false;

	/**
	 * True between a reset event and the matching ready event, when the reset listener pulled the
	 * relationship out of a from set. While it is true, later reset events skip the from side, so
	 * only one relationship per side can be pending.
	 */
	private boolean bAddFrom = false;
	private boolean bAddTo = false;

	// Takes the relationship out of its hash set before its hash code changes
	private PropertyChangeListener onCachedHashReset = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// The event's new value must be the relationship itself, otherwise the cast throws
			// ClassCastException.
			Object rel = event.getNewValue();
			XBRLRelationship relationship = (XBRLRelationship) rel;
			

			// The removal has to happen while the old hash code is still in effect, because a
			// HashSet finds entries by hash. Once the hash changes, contains and remove would
			// search the wrong bucket and the stale entry would stay behind.
			if (fromRelationships != null && !bAddFrom) {
				Map<Integer, Set<XBRLRelationship>> 
				arcL1 = fromRelationships.get(relationship.getDTSBase());
				if (arcL1 != null) {
					// The base and arcrole code read here must match those used when the
					// relationship was added, otherwise the set is not found and nothing is
					// removed.
					Set<XBRLRelationship> set = arcL1.get(relationship.getArcroleTypeCode());
					if (set != null) {
						bAddFrom = set.contains(rel);
						if (bAddFrom) {
							set.remove(rel);
						}
					}
				}
			}
			
			if (toRelationships != null && !bAddTo) {
				Map<Integer, Set<XBRLRelationship>> 
				arcL1 = toRelationships.get(relationship.getDTSBase());
				if (arcL1 != null) {
					Set<XBRLRelationship> set = arcL1.get(relationship.getArcroleTypeCode());
					if (set != null) {
						bAddTo = set.contains(rel);
						if (bAddTo) {
							set.remove(rel);
						}
					}
				}
			}
		}
	};

	// Puts the relationship back into its hash set once the new hash code is available
	private PropertyChangeListener onCachedHashReady = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			XBRLRelationship relationship = (XBRLRelationship) event.getNewValue();

			// Re-adds only what the reset listener removed. The flag is cleared only when the base
			// map and set are still found; if either is missing, the flag stays true.
			if (bAddFrom && fromRelationships != null) {
				Map<Integer, Set<XBRLRelationship>> 
				arcL1 = fromRelationships.get(relationship.getDTSBase());
				if (arcL1 != null) {
					Set<XBRLRelationship> set = arcL1.get(relationship.getArcroleTypeCode());
					if (set != null) {
						set.add(relationship);
						bAddFrom = false;
					}
				}
			}

			if (bAddTo && toRelationships != null) {
				Map<Integer, Set<XBRLRelationship>> 
				arcL1 = toRelationships.get(relationship.getDTSBase());
				if (arcL1 != null) {
					Set<XBRLRelationship> set = arcL1.get(relationship.getArcroleTypeCode());
					if (set != null) {
						set.add(relationship);
						bAddTo = false;
					}
				}
			}
		}
	};

	XBRLRelationshipPointImpl(XMLFragment fragment)  {
		XBRLRelationshipPointImpl.this.fragment = fragment;
	}
	
	/**
	 * Checks the listener lists first so that each listener is attached at most once, even when
	 * the relationship is indexed on both the from and the to side.
	 */
	private void registerListeners(XBRLRelationship relationship) {
		if (!relationship.getPropertyChangeListeners("cachedHash-reset").contains(onCachedHashReset)) {
			relationship.addPropertyChangeListener("cachedHash-reset", onCachedHashReset);
		}
		if (!relationship.getPropertyChangeListeners("cachedHash-ready").contains(onCachedHashReady)) {
			relationship.addPropertyChangeListener("cachedHash-ready", onCachedHashReady);
		}
	}

	/**
	 * Removes both listeners at once. The remove methods first use holds to check whether the
	 * relationship is still indexed on the other side, because both sides share these listeners.
	 */
	private void unregisterListeners(XBRLRelationship relationship) {
		relationship.removePropertyChangeListener("cachedHash-reset", onCachedHashReset);
		relationship.removePropertyChangeListener("cachedHash-ready", onCachedHashReady);
	}

	/**
	 * Lookup that tolerates null at every level. It returns false as soon as the outer map, the
	 * base entry or the set is missing.
	 */
	private static boolean holds(Map<DTSBase, Map<Integer, Set<XBRLRelationship>>> rels, DTSBase base,
			Integer type, XBRLRelationship rel) {
		Map<Integer, Set<XBRLRelationship>> byType = rels == null ? null : rels.get(base);
		Set<XBRLRelationship> set = byType == null ? null : byType.get(type);
		return set != null && set.contains(rel);
	}

	/**
	 * Adds a relationship to the internal structures that keep the from relationships of this object 
	 * 
	 * @param rel 				The XBRLRelationship object to add
	 * @return <b>true</b> 		if the relationship was not already present
	 * @throws XBRLInconsistentDTSException if the arcrole type code of the relationship cannot be obtained
	 */
	@Override
	public boolean addFromRelationship(XBRLRelationship rel) throws XBRLInconsistentDTSException {
		if (fromRelationships == null) {
			fromRelationships = new HashMap<DTSBase, Map<Integer,Set<XBRLRelationship>>>();
		}
		// The base map is created before the arcrole code is read, so a failing getArcroleTypeCode
		// can leave an empty base map behind. That failure is rethrown as the checked exception
		// with code 19.
		Map<Integer, Set<XBRLRelationship>> arcFromRelationships = fromRelationships.get(rel.getDTSBase());
		if (arcFromRelationships == null) {
			arcFromRelationships = new HashMap<Integer, Set<XBRLRelationship>>();
			fromRelationships.put(rel.getDTSBase(), arcFromRelationships);
		}
		
		try {
			Integer arcType = rel.getArcroleTypeCode();
			Set<XBRLRelationship> relationships = arcFromRelationships.get(arcType);
			if (relationships == null) {
				relationships = new HashSet<XBRLRelationship>();
				arcFromRelationships.put(arcType, relationships);
			}
			// HashSet.add returns false for an equal relationship already present. In that case
			// the counter, listeners and group cache are left untouched.
			if (!relationships.add(rel)) {
				return false;
			}
			nFromRelationships++;
			registerListeners(rel);
			// Drops the group cache, because it is built from the from relationships only.
			relationshipGroups = null;
			return true;
		} catch (XBRLRuntimeException e) {
			throw new XBRLInconsistentDTSException(19,
					e.getValidationException(), rel.getFriendlyName(), fragment.getFriendlyName());
		}
	}


	/**
	 * Adds a relationship to the internal structures that keep the to relationships of this object 
	 * 
	 * @param rel 				The XBRLRelationship object to add
	 * @return <b>true</b> 		if the relationship was not already present
	 * @throws XBRLInconsistentDTSException if the arcrole type code of the relationship cannot be obtained
	 */
	@Override
	public boolean addToRelationship(XBRLRelationship rel) throws XBRLInconsistentDTSException {
		if (toRelationships == null) {
			toRelationships = new HashMap<DTSBase, Map<Integer,Set<XBRLRelationship>>>();
		}
		Map<Integer, Set<XBRLRelationship>> toRels = toRelationships.get(rel.getDTSBase());
		if (toRels == null) {
			toRels = new HashMap<Integer, Set<XBRLRelationship>>();
			toRelationships.put(rel.getDTSBase(), toRels);
		}

		try {
			Integer arcType = rel.getArcroleTypeCode();
			Set<XBRLRelationship> relationships = toRels.get(arcType);
			if (relationships == null) {
				relationships = new HashSet<XBRLRelationship>();
				toRels.put(arcType, relationships);
			}
			if (!relationships.add(rel)) {
				return false;
			}
			// The group cache is not reset here, since groups are built only from from
			// relationships.
			nToRelationships++;
			registerListeners(rel);
			return true;
		} catch (XBRLRuntimeException e) {
			throw new XBRLInconsistentDTSException(20,
					e.getValidationException(), rel.getFriendlyName(), fragment.getFriendlyName());
		}
	}

	/**
	 * Iterates the relationships with one arcrole code across every base, one base at a time. It
	 * always buffers one element ahead: next holds the element to hand out, and hasNext is true
	 * while one is buffered. For example, bases A {5:[r1]}, B {7:[r2]} and C {5:[r3,r4]} with
	 * arcrole 5 yield r1, r3 and r4, with bases taken in HashMap order.
	 */
	private class ClsIter implements Iterator<XBRLRelationship> {
		private Integer arcrole;
		private boolean hasNext = true;
		private Iterator<Map<Integer, Set<XBRLRelationship>>> iterB = null;
		private Iterator<XBRLRelationship> iterR = null;
		private XBRLRelationship next = null;

		private ClsIter(Map<DTSBase, Map<Integer, Set<XBRLRelationship>>> relationships, Integer arcrole)  {
			this.arcrole = arcrole;
			iterB = relationships.values().iterator();
			advance();
		}

		/**
		 * Moves to the next base that has a set for the arcrole. It recurses once for each base it
		 * skips, and at the end sets hasNext to false.
		 */
		private void advance() {
			if (!iterB.hasNext()) {
				hasNext = false;
				return;
			}

			Set<XBRLRelationship> rel = iterB.next().get(arcrole);
			if (rel == null) {
				advance();
				return;
			}

			iterR = rel.iterator();
			advance2();
		}

		/**
		 * Takes the next element from the current set. When the set is used up, it falls back to
		 * advance to find the next base.
		 */
		private void advance2() {
			if (!iterR.hasNext()) {
				advance();
				return;
			}
			next = iterR.next();
			hasNext = true;
		}

		@Override
		public boolean hasNext() {
			return hasNext;
		}

		/**
		 * Returns the buffered element, then buffers the following one before returning.
		 */
		@Override
		public XBRLRelationship next() {
			XBRLRelationship rel = next;
			advance2();
			return rel;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}


	/**
	 * Walks every relationship of every base and arcrole, using three nested iterators: base maps,
	 * then sets, then relationships. The constructor finds the first non-empty set up front, so
	 * hasNext is ready before the first next. Changing the underlying HashMap or HashSet during a
	 * walk can make their fail-fast iterators throw ConcurrentModificationException.
	 */
	private class RelationshipsIterator implements Iterator<XBRLRelationship> {
		private Iterator<Map<Integer, Set<XBRLRelationship>>> iterLevel1;
		private Iterator<Set<XBRLRelationship>> iterLevel2;
		private Iterator<XBRLRelationship> iterLevel3;
		private Map<Integer, Set<XBRLRelationship>> itemLevel1;
		private Set<XBRLRelationship> itemLevel2;
		private boolean hasNext;

		public RelationshipsIterator(Map<DTSBase, Map<Integer, Set<XBRLRelationship>>> relationShips)  {
			iterLevel1 = relationShips.values().iterator();
			hasNext = advance();
		}

		@Override
		public boolean hasNext() {
			return hasNext;
		}

		/**
		 * Loops over base maps until one holds a non-empty set, which skips base maps whose sets
		 * are all empty.
		 */
		private boolean advance() {
			boolean found;
			do {
				if (!iterLevel1.hasNext()) {
					return false;
				}
				itemLevel1 = iterLevel1.next();
				iterLevel2 = itemLevel1.values().iterator();
				found = advanceLevel2();
			} while (!found);
			return true;
		}

		/**
		 * Loops over the sets of the current base map until one has an element.
		 */
		private boolean advanceLevel2() {
			boolean found;
			do {
				if (!iterLevel2.hasNext()) {
					return false;
				}
				itemLevel2 = iterLevel2.next();
				iterLevel3 = itemLevel2.iterator();
				found = advanceLevel3();
			} while (!found);
			return true;
		}

		private boolean advanceLevel3() {
			return iterLevel3.hasNext();
		}

		@Override
		public XBRLRelationship next() {
			// Takes the current element, then moves to the next one at the lowest level that still
			// has elements. hasNext turns false only once all three levels are used up.
			XBRLRelationship next = iterLevel3.next();
			if (!advanceLevel3()) {
				if (!advanceLevel2()) {
					if (!advance())
						hasNext = false;
				}
			}
			return next;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Cannot remove elements in this iterator type");
		}
	}

	

	/**
	 * Searches every base. The shared empty iterator is returned when nothing has ever been
	 * indexed on the from side.
	 */
	@Override
	public Iterator<XBRLRelationship> getFromRelationships(int arcroleType) {
		if (fromRelationships == null)
			return XMLFragment.EMPTYRELATIONSHIPSITERATORINSTANCE;

		return new ClsIter(fromRelationships, arcroleType);
	}

	@Override
	public Iterator<XBRLRelationship> getFromRelationships() {
		if (fromRelationships == null)
			return XMLFragment.EMPTYRELATIONSHIPSITERATORINSTANCE;
		return new RelationshipsIterator(fromRelationships);
	}

	@Override
	public Iterator<XBRLRelationship> getFromRelationships(XBRLArcroleType arcType) {
		if (arcType == null)
			return XMLFragment.EMPTYRELATIONSHIPSITERATORINSTANCE;

		return getFromRelationships(arcType.getCode());
	}

	/**
	 * Looks up a single base and arcrole and returns the set's own iterator, with no wrapping. A
	 * null base yields the empty iterator.
	 */
	@Override
	public Iterator<XBRLRelationship> getFromRelationships(int arcroleType, DTSBase base) {
		if (base == null || fromRelationships == null)
			return XMLFragment.EMPTYRELATIONSHIPSITERATORINSTANCE;

		Map<Integer, Set<XBRLRelationship>> arcFromRelationships =  fromRelationships.get(base);
		if (arcFromRelationships == null)
			return XMLFragment.EMPTYRELATIONSHIPSITERATORINSTANCE;

		Set<XBRLRelationship> relationships = arcFromRelationships.get(arcroleType);
		if (relationships == null)
			return XMLFragment.EMPTYRELATIONSHIPSITERATORINSTANCE;

		return relationships.iterator();
	}

	@Override
	public Iterator<XBRLRelationship> getFromRelationships(XBRLArcroleType arcType, DTSBase base) {
		if (arcType == null)
			return XMLFragment.EMPTYRELATIONSHIPSITERATORINSTANCE;

		return getFromRelationships(arcType.getCode(), base);
	}
	
	@Override
	public Iterator<XBRLRelationship> getToRelationships(int arcroleType, DTSBase base) {
		if (base == null || toRelationships == null)
			return XMLFragment.EMPTYRELATIONSHIPSITERATORINSTANCE;

		Map<Integer, Set<XBRLRelationship>> arcToRelationships =  toRelationships.get(base);
		if (arcToRelationships == null)
			return XMLFragment.EMPTYRELATIONSHIPSITERATORINSTANCE;

		Set<XBRLRelationship> relationships = arcToRelationships.get(arcroleType);
		if (relationships == null)
			return XMLFragment.EMPTYRELATIONSHIPSITERATORINSTANCE;

		return relationships.iterator();
	}

	@Override
	public Iterator<XBRLRelationship> getToRelationships(int arcroleType) {
		if (toRelationships == null)
			return XMLFragment.EMPTYRELATIONSHIPSITERATORINSTANCE;

		return new ClsIter(toRelationships, arcroleType);
	}

	@Override
	public Iterator<XBRLRelationship> getToRelationships() {
		if (toRelationships == null)
			return XMLFragment.EMPTYRELATIONSHIPSITERATORINSTANCE;
		return new RelationshipsIterator(toRelationships);
	}

	@Override
	public Iterator<XBRLRelationship> getToRelationships(XBRLArcroleType arcType) {
		if (arcType == null)
			return XMLFragment.EMPTYRELATIONSHIPSITERATORINSTANCE;
		return getToRelationships(arcType.getCode());
	}

	@Override
	public Iterator<XBRLRelationship> getToRelationships(XBRLArcroleType arcType, DTSBase base) {
		if (arcType == null)
			return XMLFragment.EMPTYRELATIONSHIPSITERATORINSTANCE;
		return getToRelationships(arcType.getCode(), base);
	}

	/**
	 * Reports the counter rather than counting the sets.
	 */
	@Override
	public int getNumberOfFromRelationships() {
		return nFromRelationships;
	}

	@Override
	public int getNumberOfToRelationships() {
		return nToRelationships;
	}

	/**
	 * Removes a relationship from the inner structures of the object
	 *	  
	 * @param rel 	the XBRLRelationship to remove  
	 * @throws XBRLInconsistentDTSException 
	 */
	@Override
	public boolean removeFromRelationship(XBRLRelationship rel) throws XBRLInconsistentDTSException {
		// A nested call made while a removal is already running returns false without touching
		// anything.
		if (onRemoveFromRelationship)
			return false;

		try {
			onRemoveFromRelationship = true;

			if (fromRelationships == null || fromRelationships.size() == 0)
				return false;

			boolean bRes = false;

			DTSBase base = rel.getDTSBase();

			Map<Integer, Set<XBRLRelationship>> arcFrom = fromRelationships.get(base);
			if (arcFrom == null) 
				return false;

			try {
				// As in the add methods, a failure to read the arcrole code is rethrown as the
				// checked exception, here with code 22.
				Integer type = rel.getArcroleTypeCode();

				Set<XBRLRelationship> set = arcFrom.get(type);
				if (set == null) 
					return false;

				if (set.remove(rel)) {
					nFromRelationships--;
					// The listeners stay attached when the same relationship is still indexed on
					// the to side under the same base and code, because both sides rely on them.
					if (!holds(toRelationships, base, type, rel))
						unregisterListeners(rel);
					relationshipGroups = null;
					bRes = true;
				}

				// Prunes empty levels from the bottom up, down to setting the whole map to null,
				// which keeps isEmpty and the getters' null checks correct. This runs even when
				// set.remove found nothing. For example, removing the only relationship of base B,
				// code 5 removes key 5, then B, then the map.
				if (set.isEmpty()) {
					arcFrom.remove(type);
					if (arcFrom.isEmpty()) {
						fromRelationships.remove(base);
						if ( fromRelationships.isEmpty()) {
							fromRelationships = null;
						}
					}
				}
				return bRes;
			} catch (XBRLRuntimeException e) {
				throw new XBRLInconsistentDTSException(22,
						e.getValidationException(), rel.getFriendlyName(), fragment.getFriendlyName());
			}

		} finally {
			// Runs on every exit path, including early returns and exceptions, so the guard can
			// never stay set.
			onRemoveFromRelationship = false;
		}
	}

	/**
	 * Removes a relationship from the inner structures of the object
	 *	  
	 * @param rel 	the XBRLRelationship to remove  
	 * @throws XBRLInconsistentDTSException 
	 */
	@Override
	public boolean removeToRelationship(XBRLRelationship rel) throws XBRLInconsistentDTSException {
		if (onRemoveToRelationship)
			return false;

		try {
			onRemoveToRelationship = true;

			if (toRelationships == null || toRelationships.size() == 0)
				return false;

			boolean bRes = false;

			DTSBase base = rel.getDTSBase();

			Map<Integer, Set<XBRLRelationship>> arcTo = toRelationships.get(base);
			if (arcTo == null) 
				return false;

			try {
				Integer type =      rel.getArcroleTypeCode();

				Set<XBRLRelationship> set = arcTo.get(type);
				if (set == null) 
					return false;

				if (set.remove(rel)) {
					nToRelationships--;
					if (!holds(fromRelationships, base, type, rel))
						unregisterListeners(rel);
					bRes = true;
				}

				if (set.isEmpty()) {
					arcTo.remove(type);
					if (arcTo.isEmpty()) {
						toRelationships.remove(base);
						if ( toRelationships.isEmpty()) {
							toRelationships = null;
						}
					}
				}
				return bRes;
			} catch (XBRLRuntimeException e) {
				throw new XBRLInconsistentDTSException(21,
						e.getValidationException(), rel.getFriendlyName(), fragment.getFriendlyName());
			}
		} finally {
			onRemoveToRelationship = false;
		}
	}


	/**
	 * Points every relationship of fromImpl at toFragment through setFrom or setTo, and registers
	 * the target's listeners on each one. The relationships are first copied into a list, so any
	 * change setFrom or setTo makes to fromImpl's maps does not happen in the middle of the map
	 * iteration. A failure is wrapped in an XBRLRuntimeException carrying validation code 525.
	 */
	static public XBRLRelationshipPointImpl clone(XBRLRelationshipPointImpl fromImpl, 
			XMLFragment toFragment) {

		XBRLRelationshipPointImpl toImpl = toFragment.getRelPointImpl();

		if (fromImpl.fromRelationships != null) {
			List<XBRLRelationship> toCopy = new ArrayList<XBRLRelationship>();
			Iterator<Map<Integer, Set<XBRLRelationship>>> iterMaps = fromImpl.fromRelationships.values().iterator();
			while (iterMaps.hasNext()) {
				Map<Integer, Set<XBRLRelationship>> rels = iterMaps.next();
				Iterator<Set<XBRLRelationship>> iterRels = rels.values().iterator();
				while (iterRels.hasNext()) {
					Set<XBRLRelationship> toCopy2 = iterRels.next();
					Iterator<XBRLRelationship> iterRel = toCopy2.iterator();
					while (iterRel.hasNext()) {
						toCopy.add(iterRel.next());
					}
				}
			}
			Iterator<XBRLRelationship> iterRel = toCopy.iterator();
			while (iterRel.hasNext()) {
				XBRLRelationship r = iterRel.next();
				try {
					r.setFrom(toFragment);
					toImpl.registerListeners(r);
				} catch (XBRLInconsistentDTSException e) {
					XBRLValidationException valException = new XBRLValidationException(525, e);
					throw new XBRLRuntimeException("Cannot copy a relationship due to an XBRLValidationError", valException);				
				}
			}
		}

		if (fromImpl.toRelationships != null) {
			List<XBRLRelationship> toCopy = new ArrayList<XBRLRelationship>();
			Iterator<Map<Integer, Set<XBRLRelationship>>> iterMaps = fromImpl.toRelationships.values().iterator();
			while (iterMaps.hasNext()) {
				Map<Integer, Set<XBRLRelationship>> rels = iterMaps.next();
				Iterator<Set<XBRLRelationship>> iterRels = rels.values().iterator();
				while (iterRels.hasNext()) {
					Set<XBRLRelationship> toCopy2 = iterRels.next();
					Iterator<XBRLRelationship> iterRel = toCopy2.iterator();
					while (iterRel.hasNext()) {
						toCopy.add(iterRel.next());
					}
				}
			}
			Iterator<XBRLRelationship> iterRel = toCopy.iterator();
			while (iterRel.hasNext()) {
				XBRLRelationship r = iterRel.next();
				try {
					r.setTo(toFragment);
					toImpl.registerListeners(r);
				} catch (XBRLInconsistentDTSException e) {
					XBRLValidationException valException = new XBRLValidationException(525, e);
					throw new XBRLRuntimeException("Cannot copy a relationship due to an XBRLValidationError", valException);				
				}
			}
		}
		return toImpl;
	}


	/**
	 * Works in two phases per side: first it collects every relationship and unregisters the
	 * listeners, then it detaches and clears each one. Finally it drops all maps and counters and
	 * sets fragment to null.
	 */
	public void clear() throws Throwable {
		if (fromRelationships != null) {
			List<XBRLRelationship> toRemove = new ArrayList<XBRLRelationship>();
			Iterator<Map<Integer, Set<XBRLRelationship>>> iterator = fromRelationships.values().iterator();
			while(iterator.hasNext()) {
				Iterator<Set<XBRLRelationship>> iter2 = iterator.next().values().iterator();
				while (iter2.hasNext()) {
					Iterator<XBRLRelationship> iter3 = iter2.next().iterator();
					while (iter3.hasNext()) {
						XBRLRelationship r = iter3.next();
						toRemove.add(r);
						unregisterListeners(r);
					}
				}
			}
			Iterator<XBRLRelationship> iterator2 = toRemove.iterator();
			while (iterator2.hasNext()) {
				XBRLRelationship r = iterator2.next();
				// The listeners are already detached at this point, so any events raised by
				// setFrom or r.clear cannot reach this object's maps.
				r.setFrom((XMLFragment)null);
				r.clear();
			}
			if (fromRelationships != null) {
				fromRelationships.clear();
			}
			fromRelationships = null;
			nFromRelationships = 0;
		}

		if (toRelationships != null) {
			ArrayList<XBRLRelationship> toRemove = new ArrayList<XBRLRelationship>();
			Iterator<Map<Integer, Set<XBRLRelationship>>> iterator = toRelationships.values().iterator();
			while(iterator.hasNext()) {
				Iterator<Set<XBRLRelationship>> iter2 = iterator.next().values().iterator();
				while (iter2.hasNext()) {
					Iterator<XBRLRelationship> iter3 = iter2.next().iterator();
					while (iter3.hasNext()) {
						XBRLRelationship r = iter3.next();
						toRemove.add(r);
						unregisterListeners(r);
					}
				}
			}
			Iterator<XBRLRelationship> iterator2 = toRemove.iterator();
			while (iterator2.hasNext()) {
				XBRLRelationship r = iterator2.next();
				r.setTo((XMLFragment)null);
				r.clear();
			}
			if (toRelationships != null) {
				toRelationships.clear();
			}
			toRelationships = null;
			nToRelationships = 0;
		}

		if (relationshipGroups != null) {
			relationshipGroups.clear();
			relationshipGroups = null;
		}

		fromRelationships = null;
		toRelationships = null;
		fragment = null;
	}

	/**
	 * Moves the old base's entries under the new base. When the new base already has a set for the
	 * same arcrole code, the two sets are merged; group lists are still replaced by putAll.
	 * Example: old {5: S1} and new {5: S2, 7: S3} give new {5: S1+S2, 7: S3}. A null newDTSBase
	 * just drops the old base's entries.
	 */
	public void changeBase(DTSBase oldDTSBase, DTSBase newDTSBase) {
		// The sets from the old base are reused as they are, not copied. The counters are not
		// adjusted.
		if (fromRelationships != null) {
			Map<Integer, Set<XBRLRelationship>> m1 = fromRelationships.get(oldDTSBase);
			Map<Integer, Set<XBRLRelationship>> m2 = null;
			if (newDTSBase != null) {
				m2 = fromRelationships.get(newDTSBase);
			}

			if (m1 == null)
				m1 = new HashMap<Integer, Set<XBRLRelationship>>();

			if (m2 == null)
				m2 = new HashMap<Integer, Set<XBRLRelationship>>();

			fromRelationships.remove(oldDTSBase);
			if (newDTSBase != null) {
				for (Map.Entry<Integer, Set<XBRLRelationship>> e : m1.entrySet())
					m2.merge(e.getKey(), e.getValue(), (s, added) -> { s.addAll(added); return s; });
				fromRelationships.put(newDTSBase, m2);
			}
		}

		if (toRelationships != null) {
			Map<Integer, Set<XBRLRelationship>> m1 = toRelationships.get(oldDTSBase);
			Map<Integer, Set<XBRLRelationship>> m2 = null;
			if (newDTSBase != null) {
				m2 = toRelationships.get(newDTSBase);
			}

			if (m1 == null)
				m1 = new HashMap<Integer, Set<XBRLRelationship>>();

			if (m2 == null)
				m2 = new HashMap<Integer, Set<XBRLRelationship>>();

			toRelationships.remove(oldDTSBase);
			if (newDTSBase != null) {
				for (Map.Entry<Integer, Set<XBRLRelationship>> e : m1.entrySet())
					m2.merge(e.getKey(), e.getValue(), (s, added) -> { s.addAll(added); return s; });
				toRelationships.put(newDTSBase, m2);
			}
		}

		if (relationshipGroups != null) {
			Map<QName, List<XBRLRelationshipsChainLink>> m1 = relationshipGroups.get(oldDTSBase);
			Map<QName, List<XBRLRelationshipsChainLink>> m2 = null;
			if (newDTSBase != null) {
				m2 = relationshipGroups.get(newDTSBase);
			}

			if (m1 == null)
				m1 = new HashMap<QName, List<XBRLRelationshipsChainLink>>();

			if (m2 == null)
				m2 = new HashMap<QName, List<XBRLRelationshipsChainLink>>();

			relationshipGroups.remove(oldDTSBase);
			if (newDTSBase != null) {
				m2.putAll(m1);
				relationshipGroups.put(newDTSBase, m2);
			}

			// Sets an empty group map back to null, so the next read rebuilds it.
			if (relationshipGroups.size() == 0)
				relationshipGroups = null;
		}
	}

	/**
	 * Asks the fragment for an id, generating one if needed, whenever at least one relationship is
	 * indexed on either side.
	 */
	public void generateNode() {
		if (fromRelationships != null && fromRelationships.size() > 0) {
			fragment.getOrGenerateId();
		}

		if (toRelationships != null && toRelationships.size() > 0) {
			fragment.getOrGenerateId();
		}
	}

	// Groups the from relationships by base, type and order, and chains the groups in order
	private void readRelationshipsSet() {
		// Temporary grouping by base, then relationship type QName, then order. The innermost map
		// is a TreeMap, so orders come out ascending, and relationships that share an order value
		// share one chain link. A null order would make TreeMap throw NullPointerException.
		Map<DTSBase, Map<QName, Map<Double, XBRLRelationshipsChainLink>>> relationships =
			new HashMap<DTSBase, Map<QName, Map<Double, XBRLRelationshipsChainLink>>>();

		Iterator<XBRLRelationship> i = getFromRelationships();
		while (i.hasNext()) {
			XBRLRelationship r = i.next();
			DTSBase base = r.getDTSBase();
			Map<QName, Map<Double, XBRLRelationshipsChainLink>> m1 = relationships.get(base);
			if (m1 == null) {
				m1 = new HashMap<QName, Map<Double, XBRLRelationshipsChainLink>>();
				relationships.put(base, m1);
			}
			Map<Double, XBRLRelationshipsChainLink> m2 = m1.get(r.getType());
			if (m2 == null) {
				m2 = new TreeMap<Double, XBRLRelationshipsChainLink>();
				m1.put(r.getType(), m2);
			}
			Double dx = r.getOrder();
			XBRLRelationshipsChainLink rx = m2.get(dx);
			if (rx == null) {
				rx = new XBRLRelationshipsChainLink();
				m2.put(dx, rx);
			}
			rx.add(r);
			// Each relationship gets a back-reference to the link that groups it.
			r.setChain(rx);
		}

		// Built on demand and kept until a from relationship is added or removed, which sets
		// relationshipGroups back to null; clear and changeBase also touch it.
		relationshipGroups = new HashMap<DTSBase, Map<QName,List<XBRLRelationshipsChainLink>>>();
		Iterator<DTSBase> i2 = relationships.keySet().iterator();
		while (i2.hasNext()) {
			DTSBase base = i2.next();
			Map<QName, List<XBRLRelationshipsChainLink>> m3 = new HashMap<QName, List<XBRLRelationshipsChainLink>>();
			relationshipGroups.put(base, m3);
			Map<QName, Map<Double, XBRLRelationshipsChainLink>> m1 = relationships.get(base);
			Iterator<QName> klc = m1.keySet().iterator();
			while (klc.hasNext()) {
				QName type = klc.next();
				List<XBRLRelationshipsChainLink> l1 = new ArrayList<XBRLRelationshipsChainLink>(1);
				m3.put(type, l1);
				Map<Double, XBRLRelationshipsChainLink> m2 = m1.get(type);
				Iterator<Double> i3 = m2.keySet().iterator();
				// Starts each chain from the NULLREL sentinel and hands each link the link before
				// it. For example, orders 1.0, 2.0 and 3.0 give links L1, L2 and L3, listed in
				// that order, with L1.insertBefore(NULLREL), L2.insertBefore(L1) and
				// L3.insertBefore(L2).
				XBRLRelationshipsChainLink rx = XBRLRelationshipsChainLink.NULLREL;
				while (i3.hasNext()) {
					Double dx = i3.next();
					XBRLRelationshipsChainLink rxn = m2.get(dx);
					l1.add(rxn);
					rxn.insertBefore(rx);
					rx = rxn;
				}
			}
		}
	}

	@Override
	public Iterator<DTSBase> getRelationshipsBases() throws XBRLValidationException {
		// The group cache is built only on demand. With no from relationships, an empty iterator
		// is returned and nothing is built.
		if (fromRelationships == null || fromRelationships.size() == 0)
			return EmptyIterator.newInstance();

		if (relationshipGroups == null)
			readRelationshipsSet();
		return relationshipGroups.keySet().iterator();
	}

	@Override
	public Iterator<QName> getRelationshipTypes(DTSBase base) throws XBRLValidationException {
		if (fromRelationships == null || fromRelationships.size() == 0)
			return EmptyIterator.newInstance();

		if (relationshipGroups == null)
			readRelationshipsSet();

		// A base that is not in the cache gives null, not an empty iterator, so callers must check
		// for null.
		Map<QName, List<XBRLRelationshipsChainLink>> m3 = relationshipGroups.get(base);
		if (m3 == null)
			return null;

		return m3.keySet().iterator();
	}

	@Override
	public Iterator<XBRLRelationshipsChainLink> getRelationshipsChain(DTSBase base, QName type) {
		if (fromRelationships == null || fromRelationships.size() == 0)
			return EmptyIterator.newInstance();

		if (relationshipGroups == null)
			readRelationshipsSet();

		Map<QName, List<XBRLRelationshipsChainLink>> m3 = relationshipGroups.get(base);
		if (m3 == null)
			return null;

		// An unknown type under a known base also gives null.
		List<XBRLRelationshipsChainLink> l1 = m3.get(type);
		if (l1 == null)
			return null;

		return l1.iterator();
	}

	/**
	 * Correct only because removal and clear set emptied maps back to null.
	 */
	public boolean isEmpty() {
		return fromRelationships == null && toRelationships == null;
	}
}
