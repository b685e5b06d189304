package com.elbeno.xbrl.om.sax;

import java.net.URI;

/**
 * Holds a namespace paired with a URI. Neither field changes after construction, and equality is
 * identity.
 */
public class NamespaceAndURI {

	private String namespace;
	private URI uri;

	/**
	 * Instantiates a new namespace and URI.
	 *
	 * @param namespace
	 *            the namespace
	 * @param uri
	 *            the uri
	 */
	public NamespaceAndURI(String namespace, URI uri) {
		this.namespace = namespace;
		this.uri = uri;
	}

	/**
	 * Gets the namespace.
	 *
	 * @return the namespace
	 */
	public String getNamespace() {
		return this.namespace;
	}

	/**
	 * Gets the URI.
	 *
	 * @return the URI
	 */
	public URI getURI() {
		return this.uri;
	}

}
