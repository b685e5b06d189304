/*
 * Serializable bean for one namespace declaration, with getters and setters for each field, and
 * null-safe equals and hashCode that agree on the same two fields.
 */
package com.elbeno.xbrl.pojo;

import java.io.Serializable;

/**
 * A namespace URI with the prefix it was declared with (table namespaces). Identity is prefix plus
 * namespace; the id takes no part in equals or hashCode.
 */
public class Namespace implements Serializable, HasId {

	private static final long serialVersionUID = -1937462311842519311L;

	private Long id;

	private String prefix;

	private String namespace;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields add 0, so a namespace with both fields null hashes to 31 * (31 * 1 + 0) + 0
		// = 961.
		result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
		result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// This check also returns false for null, and since it is instanceof, a subclass instance
		// can equal a Namespace.
		if (!(obj instanceof Namespace)) {
			return false;
		}
		Namespace other = (Namespace) obj;
		// A null prefix matches only a null prefix; an empty prefix counts as a different value.
		if (prefix == null) {
			if (other.getPrefix() != null) {
				return false;
			}
		} else if (!prefix.equals(other.getPrefix())) {
			return false;
		}
		if (namespace == null) {
			if (other.getNamespace() != null) {
				return false;
			}
		} else if (!namespace.equals(other.getNamespace())) {
			return false;
		}
		return true;
	}

}
