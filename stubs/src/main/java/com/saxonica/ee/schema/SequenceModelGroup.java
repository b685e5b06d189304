/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.SequenceModelGroup, written from the project's callers. It wraps a Xerces-J XSModelGroup with the sequence compositor.
 */
package com.saxonica.ee.schema;

import org.apache.xerces.xs.XSModelGroup;

/**
 * A model group with the sequence compositor.
 */
public class SequenceModelGroup extends ModelGroup {

	public SequenceModelGroup(PreparedSchema schema, XSModelGroup group) {
		super(schema, group);
	}

	@Override
	public String getCompositorName() {
		return "sequence";
	}
}
