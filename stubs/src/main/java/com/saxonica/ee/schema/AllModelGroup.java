/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.AllModelGroup, written from the project's callers. It wraps a Xerces-J XSModelGroup with the all compositor.
 */
package com.saxonica.ee.schema;

import org.apache.xerces.xs.XSModelGroup;

/**
 * A model group with the all compositor.
 */
public class AllModelGroup extends ModelGroup {

	public AllModelGroup(PreparedSchema schema, XSModelGroup group) {
		super(schema, group);
	}

	@Override
	public String getCompositorName() {
		return "all";
	}
}
