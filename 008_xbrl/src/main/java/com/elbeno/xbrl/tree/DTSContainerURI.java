/*
 * Leaf node showing a URI after the prefix or "URI: ". The text is checked by parsing it with
 * java.net.URI, and the URI overload maps null to a sentinel text that skips the check.
 */
package com.elbeno.xbrl.tree;

import java.net.URI;
import java.net.URISyntaxException;

public class DTSContainerURI extends DTSContainerSimple {

	private static final long serialVersionUID = -4706509615408616166L;
	private static final String uninitURI = "Uninitialized DTS";

	public DTSContainerURI(String prefix, String uri) {
		super("URI: ", prefix);
		if (uninitURI.equals(uri)) {
			label += uri;
		} else {
			try {
				new URI(uri);
				label += uri;
			} catch (URISyntaxException e) {
				// A parse failure replaces the whole label, prefix included, with "Invalid URI: "
				// and the raw text.
				label = "Invalid URI: " + uri;
			}
		}
	}

	public DTSContainerURI(String prefix, URI uri) {
		this(prefix, uri == null? uninitURI: uri.toString());
	}
}
