/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.ModelGroupParticle, written from the project's callers. It wraps a Xerces-J XSParticle whose term is a model group.
 */
package com.saxonica.ee.schema;

import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSParticle;

import net.sf.saxon.type.SchemaComponent;

/**
 * A particle holding a model group (sequence, choice or all).
 */
public class ModelGroupParticle extends Particle {

	public ModelGroupParticle(PreparedSchema schema, XSParticle particle) {
		super(schema, particle);
	}

	public ModelGroup getGroup() {
		return schema.wrapModelGroup((XSModelGroup) particle.getTerm());
	}

	@Override
	public SchemaComponent getTarget() {
		return getGroup();
	}
}
