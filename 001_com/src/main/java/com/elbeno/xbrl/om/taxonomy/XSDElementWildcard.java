/*
 * Holds the settings of an xs:any wildcard particle: whether any namespace is allowed, the allowed
 * and excluded namespace sets, and the processContents mode. Its occurrence bounds are fixed at 0
 * and Integer.MAX_VALUE, and the setters cannot change them. generateElement gives callers
 * building tuple children no fragment for a wildcard.
 */
package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.om.NamespaceBinding;

public class XSDElementWildcard implements XSDParticle {

	// <xs:any namespace="{namespace}" processContents="lax|skip|strict"
	// minOccurs="{nonNegativeInteger}" maxOccurs="{maxOccurs}">
	private boolean allowsAny;

	/**
	 * Null when the constructor got null; otherwise a private copy, so later changes to the
	 * caller's set do not reach this object.
	 */
	private HashSet<String> allowedNamespaces;

	/**
	 * Same copy-or-null rule as allowedNamespaces.
	 */
	private HashSet<String> disallowedNamespaces;

	private String processContents;

	@Override
	public int getMaxoccurs() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getMinoccurs() {
		return 0;
	}

	public XSDElementWildcard(boolean allowsAny, Set<String> allowedNamespaces,
			Set<String> disallowedNamespaces, String processContents) {
		super();
		this.allowsAny = allowsAny;
		if (allowedNamespaces != null) {
			this.allowedNamespaces = new HashSet<String>();
			this.allowedNamespaces.addAll(allowedNamespaces);
		} else {
			this.allowedNamespaces = null;
		}
		if (disallowedNamespaces != null) {
			this.disallowedNamespaces = new HashSet<String>();
			this.disallowedNamespaces.addAll(disallowedNamespaces);
		} else {
			this.disallowedNamespaces = null;
		}
		this.processContents = processContents;
	}

	/**
	 * The argument is ignored and nothing is stored; the fixed bound is returned, so getMaxoccurs
	 * stays Integer.MAX_VALUE.
	 */
	@Override
	public int setMaxoccurs(int maxoccurs) {
		return Integer.MAX_VALUE;
	}

	/**
	 * Likewise ignores its argument and returns the fixed minimum 0.
	 */
	@Override
	public int setMinoccurs(int minoccurs) {
		return 0;
	}

	/**
	 * @return the allowsAny
	 */
	public boolean isAllowsAny() {
		return allowsAny;
	}

	/**
	 * @return the allowedNamespaces
	 */
	public Set<String> getAllowedNamespaces() {
		return allowedNamespaces;
	}

	/**
	 * @return the disallowedNamespaces
	 */
	public Set<String> getDisallowedNamespace() {
		return disallowedNamespaces;
	}

	/**
	 * @return the processContents
	 */
	public String getProcessContents() {
		return processContents;
	}

	/**
	 * Wildcards do not generate any element; always returns null.
	 */
	@Override
	public XMLFragment generateElement(DTSContainer container,
			NamespaceBinding nameSpaceBinding) throws XBRLSerializationException {
		return null;
	}

}
