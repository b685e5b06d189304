package com.elbeno.xbrl.om.formula.util;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;

import javax.xml.namespace.QName;

/**
 * <p>
 * Caches, per aspect, whether two nodes match for that aspect, independently of the order of the nodes.
 * </p>
 */

public class AspectsCache {
	/**
	 * Key is the aspect (Aspects.PERIOD, ...), the value is another hash, with key the pair of nodes (in any order) and as value a Boolean if they match.
	 */
	private Hashtable<Aspect, Hashtable<TwoNodesClass, Boolean>> cache = new Hashtable<Aspect,Hashtable<TwoNodesClass,Boolean>>();
	
	/**
	 * Two pairs are equal if they hold equal nodes, in any order, and the same tested dimensions.
	 */
	private static class TwoNodesClass {
		/**
		 * The pair is unordered: (a, b) and (b, a) are the same key.
		 */
		Object node1, node2;
        Collection<QName> dimensionsTested;
		/**
		 * Returns true if the nodes are the same, in any order (symmetrical).
		 */
		public boolean equals(Object other) {
			if (this == other) return true;
			if (other == null || !(other instanceof TwoNodesClass)) return false;
			TwoNodesClass n2 = (TwoNodesClass)other;

            // The tested dimensions are compared with their own equals, so two lists holding the
            // same names in a different order are different keys.
            if (dimensionsTested == null) {
                if (n2.dimensionsTested != null)
                    return false;
            } else if (!dimensionsTested.equals(n2.dimensionsTested))
                return false;

            // Null nodes are left out of the comparison.
            HashSet<Object> thisNodes = new HashSet<Object>(2);
            if (node1!=null) thisNodes.add(node1);
            if (node2!=null) thisNodes.add(node2);

            HashSet<Object> n2Nodes = new HashSet<Object>(2);
            if (n2.node1!=null) n2Nodes.add(n2.node1);
            if (n2.node2!=null) n2Nodes.add(n2.node2);
            return thisNodes.equals(n2Nodes);
		}
		
		public int hashCode() {
			// Nulls go into the set here but hash to 0, so the result stays consistent with
			// equals, which leaves them out.
			int dt = dimensionsTested==null?0:dimensionsTested.hashCode();
            HashSet<Object> objects = new HashSet<Object>(2);
            objects.add(node1);
            objects.add(node2);
			return objects.hashCode()+dt;
		}
	}
	public void clear() {
		cache.clear();
	}
	
	/**
	 * Returns null if nothing there, or the true or false result previousely cached.
	 */
	public Boolean cachedResult(Aspect type, Object node1, Object node2 ) {
		return cachedResult(type, null, node1, node2);
	}
	
	public void cachePut(Aspect type, Object node1, Object node2, boolean result ) {
		// Dimension results are stored only through the overload that takes the tested dimensions.
		if (type == Aspects.DIMENSION) return; // dimension results are only cached with the tested dimensions

		cachePut(type, null, node1, node2, result );
	}

	public void cachePut(Aspect type, Collection<QName> dimensionsTested, Object node1, Object node2, boolean result ) {
		Hashtable<TwoNodesClass,Boolean> hash = cache.get(type);
		if (hash == null) {
			hash = new Hashtable<TwoNodesClass,Boolean>();
			cache.put(type, hash);
		}
        TwoNodesClass tnc = new TwoNodesClass();
        tnc.node1 = node1;
        tnc.node2 = node2;
        tnc.dimensionsTested = dimensionsTested;
		hash.put(tnc, result);
	}
	
	public Boolean cachedResult(Aspect type, Collection<QName> dimensionsTested, Object node1, Object node2) {
		Hashtable<TwoNodesClass,Boolean> hash = cache.get(type);
		if (hash == null) {
			return null;
		}

		TwoNodesClass tnc = new TwoNodesClass();
		tnc.node1 = node1;
		tnc.node2 = node2;
        // On lookup, an empty collection of dimensions is treated as null.
        tnc.dimensionsTested = dimensionsTested==null? null : dimensionsTested.size()==0? null : dimensionsTested;
		return hash.get(tnc);
	}
}
