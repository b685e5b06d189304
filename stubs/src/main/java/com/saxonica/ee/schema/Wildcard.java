/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.Wildcard, written from the project's callers. It wraps a Xerces-J XSWildcard.
 */
package com.saxonica.ee.schema;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSWildcard;

import net.sf.saxon.type.SchemaComponent;

/**
 * A wildcard (xs:any or xs:anyAttribute): the namespaces it allows and how their content is processed.
 */
public class Wildcard implements SchemaComponent {

	private final XSWildcard wildcard;

	public Wildcard(XSWildcard wildcard) {
		this.wildcard = wildcard;
	}

	@Override
	public int getValidationStatus() {
		return VALIDATED;
	}

	@Override
	public int getRedefinitionLevel() {
		return 0;
	}

	/** True for namespace="##any". */
	public boolean allowsAny() {
		return wildcard.getConstraintType() == XSWildcard.NSCONSTRAINT_ANY;
	}

	private Set<String> namespaces() {
		Set<String> r = new LinkedHashSet<String>();
		StringList l = wildcard.getNsConstraintList();
		for (int i = 0; i < l.getLength(); i++) {
			r.add(l.item(i) == null ? "" : l.item(i));
		}
		return r;
	}

	/** The namespaces allowed ("" for no namespace), or null if the wildcard is not a list of namespaces. */
	public Set<String> getAllowedNamespaces() {
		return wildcard.getConstraintType() == XSWildcard.NSCONSTRAINT_LIST ? namespaces() : null;
	}

	/** The namespaces excluded (##other), or null if the wildcard does not exclude namespaces. */
	public Set<String> getDisallowedNamespaces() {
		return wildcard.getConstraintType() == XSWildcard.NSCONSTRAINT_NOT ? namespaces() : null;
	}

	/** "strict", "lax" or "skip". */
	public String getProcessContents() {
		switch (wildcard.getProcessContents()) {
		case XSWildcard.PC_LAX:
			return "lax";
		case XSWildcard.PC_SKIP:
			return "skip";
		default:
			return "strict";
		}
	}
}
