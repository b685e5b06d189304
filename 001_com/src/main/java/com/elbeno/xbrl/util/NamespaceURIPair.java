/*
 * Pairs a URI with a namespace; ordering, equality and hashing use only the namespace, so two
 * pairs with the same namespace and different URIs are equal and a set keeps one.
 */
package com.elbeno.xbrl.util;

import java.net.URI;

public class NamespaceURIPair implements Comparable<NamespaceURIPair> {
	public URI uri;
	public String namespace;

	public NamespaceURIPair(URI uri, String namespace) {
		this.uri = uri;
		this.namespace = namespace;
	}

	@Override
    public int compareTo(NamespaceURIPair other) {
		return namespace.compareTo(other.namespace);
	}

	@Override
    public int hashCode() {
		return namespace.hashCode();
	}

	@Override
    public boolean equals(Object obj) {
		if (obj instanceof NamespaceURIPair) {
			return ((NamespaceURIPair) obj).namespace.equals(namespace);
		}
		return false;
	}
}
