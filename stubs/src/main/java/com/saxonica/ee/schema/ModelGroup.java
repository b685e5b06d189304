/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.ModelGroup, written from the project's callers. It wraps a Xerces-J XSModelGroup.
 */
package com.saxonica.ee.schema;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;

import net.sf.saxon.type.SchemaComponent;

/**
 * A model group: a sequence, choice or all of particles.
 */
public abstract class ModelGroup implements SchemaComponent {

	protected final PreparedSchema schema;
	protected final XSModelGroup group;

	protected ModelGroup(PreparedSchema schema, XSModelGroup group) {
		this.schema = schema;
		this.group = group;
	}

	@Override
	public int getValidationStatus() {
		return VALIDATED;
	}

	@Override
	public int getRedefinitionLevel() {
		return 0;
	}

	/** The particles of the group, in order. */
	public List<Particle> getParticles() {
		XSObjectList ps = group.getParticles();
		List<Particle> r = new ArrayList<Particle>(ps.getLength());
		for (int i = 0; i < ps.getLength(); i++) {
			r.add(schema.wrapParticle((XSParticle) ps.item(i)));
		}
		return r;
	}

	/** "sequence", "choice" or "all". */
	public abstract String getCompositorName();

	@Override
	public String toString() {
		return getCompositorName() + getParticles();
	}
}
