/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.Particle, written from the project's callers. It wraps a Xerces-J XSParticle.
 */
package com.saxonica.ee.schema;

import org.apache.xerces.xs.XSParticle;

import net.sf.saxon.type.SchemaComponent;

/**
 * A particle of a content model: a term with its occurrence limits.
 */
public abstract class Particle implements SchemaComponent {

	protected final PreparedSchema schema;
	protected final XSParticle particle;

	protected Particle(PreparedSchema schema, XSParticle particle) {
		this.schema = schema;
		this.particle = particle;
	}

	@Override
	public int getValidationStatus() {
		return VALIDATED;
	}

	@Override
	public int getRedefinitionLevel() {
		return 0;
	}

	public int getMinOccurs() {
		return particle.getMinOccurs();
	}

	/** The maximum number of occurrences; -1 for unbounded. */
	public int getMaxOccurs() {
		return particle.getMaxOccursUnbounded() ? -1 : particle.getMaxOccurs();
	}

	/** The term of the particle: an ElementDecl, a ModelGroup or a Wildcard. */
	public abstract SchemaComponent getTarget();
}
