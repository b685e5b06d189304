/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.TypeReference, written from the project's callers.
 * Xerces-J resolves every type reference when the schema is compiled, so a reference is always resolved.
 */
package com.saxonica.ee.schema;

import net.sf.saxon.type.SchemaType;

/**
 * A reference from a type to its base type.
 */
public class TypeReference {

	private final SchemaType target;

	public TypeReference(SchemaType target) {
		this.target = target;
	}

	/** Returns the referenced type; the compiler is not needed since the reference is already resolved. */
	public SchemaType tryToResolve(SchemaCompiler compiler) {
		return target;
	}
}
