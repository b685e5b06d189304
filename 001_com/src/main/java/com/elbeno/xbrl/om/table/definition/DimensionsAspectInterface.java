/*
 * Aspect whose value is a dimension-and-value pair, settable through setValues with a set of
 * dimension members, and which reports how many members it holds.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.table.structural.Aspect;
import com.elbeno.xbrl.om.xdt.DimensionAndValuePair;

import java.util.Set;

public interface DimensionsAspectInterface<T> extends
	Aspect<DimensionAndValuePair<T>>, MutableAspectValue {

    @Override
    void setValues(Set<?> dimensionmembers);

    public int getMembersCount();

}
