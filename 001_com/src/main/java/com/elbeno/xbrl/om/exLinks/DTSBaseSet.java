package com.elbeno.xbrl.om.exLinks;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of relationships that tracks each member's cached hash. A member is removed when its hash
 * is reset and added back when the hash is ready, so it can be found under the new hash. Top
 * prohibiting arcs are held apart but counted by size and isEmpty.
 */
public class DTSBaseSet extends LinkedHashSet<XBRLRelationship> {
	// (((((((((BEGIN::OBJECT SECTION
	private static final long serialVersionUID = 2994255136933084285L;

	private boolean onEvent = false; // set while a listener re-adds or removes a relationship, so listeners are not registered or unregistered again.

	/**
	 * For quick access to the arcs that prohibit relationships from parent (top) nodes in this base set.
	 */
	private LinkedHashSet<XBRLArc> topProhibitingArcs = null;

	// }}}}}}}}}}END::OBJECT SECTION
	// (((((((((BEGIN::OBJECT MANAGEMENT SECTION
	/**
	 * Removes a relationship from this set when its cached hash is reset.
	 *
	 */
	private transient PropertyChangeListener onCachedHashReset = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			Object oldValue = evt.getNewValue();

			// While onEvent is set, remove leaves the listeners attached, so the relationship can
			// still signal when its hash is ready.
			onEvent = true;
			try {
				DTSBaseSet.this.remove(oldValue);
			} finally {
				onEvent = false;
			}
		}
	};

	/**
	 * Puts a relationship back into this set once its cached hash is ready.
	 *
	 */
	private transient PropertyChangeListener onCachedHashReady = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			Object newValue = evt.getNewValue();

			// Reenter the relationship in set, with its new hash.
			if(newValue instanceof XBRLRelationship) {
				onEvent = true;
				try {
					DTSBaseSet.this.add((XBRLRelationship)newValue);
				} finally {
					onEvent = false;
				}
			}
		}
	};
	// }}}}}}}}}}END::OBJECT MANAGEMENT SECTION
	// {{{{{{{{{{BEGIN::OVERRIDES SECTION

	/* (non-Javadoc)
	 * @see java.util.LinkedHashSet#add(java.lang.Object)
	 */
	@Override
	public boolean add(XBRLRelationship rel) {
		boolean addOp = super.add(rel);
		// Listeners are attached only when the relationship was really inserted outside an event.
		// A duplicate add or a re-add therefore never registers them twice.
		if(addOp && !onEvent) {
			rel.addPropertyChangeListener("cachedHash-reset", onCachedHashReset); //$NON-NLS-1$
			rel.addPropertyChangeListener("cachedHash-ready", onCachedHashReady); //$NON-NLS-1$
		}
		return addOp;
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(Object o) {
		boolean removeOp = super.remove(o);
		// Listeners are detached only when something was actually removed outside an event.
		if(removeOp && !onEvent) {
			XBRLRelationship rel = (XBRLRelationship)o;
			rel.removePropertyChangeListener("cachedHash-reset", onCachedHashReset); //$NON-NLS-1$
			rel.removePropertyChangeListener("cachedHash-ready", onCachedHashReady); //$NON-NLS-1$
		}
		return removeOp;
	}

	/* (non-Javadoc)
	 * @see java.util.HashSet#clear()
	 */
	@Override
	public void clear() {
		// Listeners are detached before super.clear(), because this loop needs the members to
		// still be present.
		for(XBRLRelationship rel : this) {
			rel.removePropertyChangeListener("cachedHash-reset", onCachedHashReset); //$NON-NLS-1$
			rel.removePropertyChangeListener("cachedHash-ready", onCachedHashReady); //$NON-NLS-1$
		}
		if(topProhibitingArcs != null) {
			topProhibitingArcs.clear();
			topProhibitingArcs = null;
		}
		super.clear();
	}

	// }}}}}}}}}}END::OVERRIDES SECTION
	// (((((((((BEGIN::FUNCTIONALITY SECTION
	public Set<XBRLArc> getTopProhibitingArcs() {
		return topProhibitingArcs;
	}

	public boolean addTopProhibitedArc(XBRLArc topProhibitedArc) {
		// The set is created lazily, so getTopProhibitingArcs returns null until the first arc is
		// added, and again after clear.
		if(topProhibitingArcs == null) {
			topProhibitingArcs = new LinkedHashSet<XBRLArc>();
		}
		return topProhibitingArcs.add(topProhibitedArc);
	}

	// }}}}}}}}}}END::FUNCTIONALITY SECTION
	// (((((((((BEGIN::INFORMATION SECTION
	/* (non-Javadoc)
	 * @see java.util.HashSet#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		// Empty only when there are neither relationships nor top prohibiting arcs.
		return super.isEmpty() && (topProhibitingArcs == null || topProhibitingArcs.isEmpty());
	}

	/* (non-Javadoc)
	 * @see java.util.HashSet#size()
	 */
	@Override
	public int size() {
		// The count includes the top prohibiting arcs, so it can exceed the number of
		// relationships iterated.
		return super.size() + (topProhibitingArcs == null ? 0 : topProhibitingArcs.size());
	}

	// }}}}}}}}}}END::INFORMATION SECTION
}
