package com.elbeno.xbrl.om.xenum2;

import java.util.Iterator;

/**
 * A node of an enumeration domain tree that has child domain nodes
 */
public interface HasDomainNodes {

	/**
	 * @return the child domain nodes
	 */
	Iterator<DomainNode> getChildren();
}
