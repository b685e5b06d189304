/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.UnresolvedReferenceExceptionImpl, written from the
 * project's callers. Xerces-J resolves all references at schema compile time, so the stand-in never throws it;
 * missing components are reported as schema errors instead.
 */
package com.saxonica.ee.schema;

import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference to a schema component that could not be resolved.
 */
public class UnresolvedReferenceExceptionImpl extends UnresolvedReferenceException {

	private static final long serialVersionUID = 1L;

	public UnresolvedReferenceExceptionImpl(String message) {
		super(message);
	}
}
