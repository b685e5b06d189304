/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.ElementWildcard, written from the project's callers. It wraps a Xerces-J XSParticle whose term is a wildcard.
 */
package com.saxonica.ee.schema;

import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSWildcard;

import net.sf.saxon.type.SchemaComponent;

/**
 * A particle holding an element wildcard (xs:any).
 */
public class ElementWildcard extends Particle {

	public ElementWildcard(PreparedSchema schema, XSParticle particle) {
		super(schema, particle);
	}

	public Wildcard getWildcard() {
		return schema.wrapWildcard((XSWildcard) particle.getTerm());
	}

	@Override
	public SchemaComponent getTarget() {
		return getWildcard();
	}
}
