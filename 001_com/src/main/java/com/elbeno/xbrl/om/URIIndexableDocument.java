package com.elbeno.xbrl.om;

import com.elbeno.xbrl.util.URITools;

import java.net.URI;
import java.util.Hashtable;

/**
 * <code>URIIndexableDocument</code> is a table keyed by URI, where keys are normalized
 * by dropping the fragment and fixing the file scheme.
 */
public class URIIndexableDocument<O> extends Hashtable<URI, O> {

	private static final long serialVersionUID = -5487412083065606115L;

	@Override
	public synchronized boolean containsKey(Object key) {
			// Casting means a key that is not a URI throws ClassCastException. Keys that differ
			// only by fragment share one entry.
			return super.containsKey(toKey((URI) key));
	}
	
	@Override
	public synchronized O get(Object key) {
			return super.get(toKey((URI) key));
	}
     @Override
 	public synchronized O put(URI key, O value) {
			return super.put(toKey(key), value);
     }
     
     /**
      * put, get and containsKey must all normalize through this so that stored and looked-up keys
      * match.
      */
     private URI toKey(URI key) {
			return URI.create(URITools.fixFileSchemeURIToString(URITools.removeFragment(key)));
     }
}
