package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.table.PackStringAndFragment;
import com.elbeno.xbrl.om.table.errors.XTValidationException;

/**
 * TABLE 9 Table
 */
public interface TypedDimensionsAspectInterface extends DimensionsAspectInterface<XMLFragment>, DimensionAspectInterface<XMLFragment>, MutableAspectValue
	{
	// TABLE 9 Typed Dimension Set 
	// TABLE 17 Type of Typed Dimension constraint
	public PackStringAndFragment[] getMember() throws XTValidationException;
	}
