package com.elbeno.xbrl.om;

import java.util.Iterator;

/**
 * Implemented by nodes that reference other documents of the DTS.
 */
public interface XBRLHasDTSTarget {
	/**
	 * @return an iterator returning zero or more XMLDocumentURI items
	 */
	public Iterator<XMLDocumentURI> getChildren();
}
