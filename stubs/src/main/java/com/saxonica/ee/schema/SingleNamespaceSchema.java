/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.SingleNamespaceSchema, written from the project's
 * callers: the part of a configuration's schema (compiled by Xerces-J) that belongs to one target namespace.
 */
package com.saxonica.ee.schema;

import java.util.Collections;
import java.util.Set;

import com.saxonica.config.EnterpriseConfiguration;

import net.sf.saxon.type.SchemaType;

/**
 * A view of the configuration's schema limited to one target namespace.
 */
public class SingleNamespaceSchema extends PreparedSchema {

	private final String namespace;

	public SingleNamespaceSchema(EnterpriseConfiguration config, String namespace) {
		super(config);
		this.namespace = namespace == null ? "" : namespace;
	}

	@Override
	public Set<String> getTargetNamespaces() {
		return Collections.singleton(namespace);
	}

	@Override
	public ElementDecl getElementDecl(int fp) {
		ElementDecl d = config.getSuperSchema().getElementDecl(fp);
		return d != null && namespace.equals(d.getTargetNamespace()) ? d : null;
	}

	@Override
	public AttributeDecl getAttributeDecl(int fp) {
		AttributeDecl d = config.getSuperSchema().getAttributeDecl(fp);
		return d != null && namespace.equals(d.getTargetNamespace()) ? d : null;
	}

	@Override
	public SchemaType getType(int fp) {
		SchemaType t = config.getSuperSchema().getType(fp);
		return t != null && namespace.equals(t.getTargetNamespace()) ? t : null;
	}

	@Override
	public void addType(SchemaType type) {
		config.getSuperSchema().addType(type);
	}
}
