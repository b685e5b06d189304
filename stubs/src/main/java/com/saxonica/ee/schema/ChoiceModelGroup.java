/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.ChoiceModelGroup, written from the project's callers. It wraps a Xerces-J XSModelGroup with the choice compositor.
 */
package com.saxonica.ee.schema;

import org.apache.xerces.xs.XSModelGroup;

/**
 * A model group with the choice compositor.
 */
public class ChoiceModelGroup extends ModelGroup {

	public ChoiceModelGroup(PreparedSchema schema, XSModelGroup group) {
		super(schema, group);
	}

	@Override
	public String getCompositorName() {
		return "choice";
	}
}
