/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.ElementParticle, written from the project's callers. It wraps a Xerces-J XSParticle whose term is an element declaration.
 */
package com.saxonica.ee.schema;

import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSParticle;

import net.sf.saxon.type.SchemaComponent;

/**
 * A particle holding an element declaration (local, or a reference to a global one).
 */
public class ElementParticle extends Particle {

	public ElementParticle(PreparedSchema schema, XSParticle particle) {
		super(schema, particle);
	}

	public ElementDecl getDeclaration() {
		return schema.wrapElement((XSElementDeclaration) particle.getTerm());
	}

	@Override
	public SchemaComponent getTarget() {
		return getDeclaration();
	}

	@Override
	public String toString() {
		return getDeclaration().toString() + " [" + getMinOccurs() + "," + getMaxOccurs() + "]";
	}
}
