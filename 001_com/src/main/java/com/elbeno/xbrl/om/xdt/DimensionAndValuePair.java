/*
 * Common view of a dimension QName paired with a member of type T.
 */
package com.elbeno.xbrl.om.xdt;

import javax.xml.namespace.QName;

public interface DimensionAndValuePair<T> {

	public QName getDimension();
	
	public T getMember();
}
