/*
 * Thread-safe map from an (element, dimension) QName pair to a preferred container index,
 * returning 0 for pairs never set. CacheKey supplies the value-based equality the map needs to
 * find a pair again.
 */
package com.elbeno.xbrl.om.xdt;

import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

class CacheOfPreferredDimensionContainers {
	
	/**
	 * ConcurrentHashMap lets several threads read and write without external locking.
	 */
	private ConcurrentHashMap<CacheKey, Integer> cache = new ConcurrentHashMap<>();
	
	public int getPreferredContainer(QName el, QName dim) {
		CacheKey key = new CacheKey(el, dim);
		Integer rv = cache.get(key);
		// A miss yields 0, so callers cannot tell an unset pair from one stored as 0.
		if (rv == null) {
			return(0);
		} else {
			return rv;
		}
	}
	
	public void setPreferredContainer(QName el, QName dim, int container) {
		CacheKey key = new CacheKey(el, dim);
		cache.put(key, container);
	}
	
	public void clear() {
		cache.clear();
		// After this the field is null, so any later get, set or clear call on the instance throws
		// NullPointerException.
		cache = null;
	}
	
	private static class CacheKey {
		private QName el;
		private QName dim;
		private CacheKey(QName el, QName dim) {
			this.el = el;
			this.dim = dim;
		}
		
		
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// A null component hashes as 0 and compares equal to another null, so a key with a
			// null element or dimension still works.
			result = prime * result + ((dim == null) ? 0 : dim.hashCode());
			result = prime * result + ((el == null) ? 0 : el.hashCode());
			return result;
		}



		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof CacheKey))
				return false;
			CacheKey other = (CacheKey) obj;
			if (dim == null) {
				if (other.dim != null)
					return false;
			} else if (!dim.equals(other.dim))
				return false;
			if (el == null) {
				if (other.el != null)
					return false;
			} else if (!el.equals(other.el))
				return false;
			return true;
		}
	}

}
