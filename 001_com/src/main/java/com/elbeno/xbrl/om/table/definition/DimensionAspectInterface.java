/*
 * An aspect whose members pair the dimension given by getDimension with a value of type T, and
 * which reports its member count.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.table.structural.Aspect;
import com.elbeno.xbrl.om.xdt.DimensionAndValuePair;

import javax.xml.namespace.QName;

public interface DimensionAspectInterface<T> extends Aspect<DimensionAndValuePair<T>> {
	public QName getDimension();

	int getMembersCount();

	@Override
	void resetNode();
}
