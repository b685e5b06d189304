package com.elbeno.xbrl.dts;

import java.net.URI;

/**
 * An entity identifier scheme with a description. Two schemes are equal when their URIs are
 * equal.
 */
public class Scheme {

	private URI scheme = null;
	private String description = null;

	public Scheme() {
	}

	public URI getScheme() {
		return scheme;
	}

	public void setScheme(URI scheme) {
		this.scheme = scheme;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Scheme))
			return false;
		URI other = ((Scheme) obj).scheme;
		return scheme == null ? other == null : scheme.equals(other);
	}

	@Override
	public int hashCode() {
		return scheme == null ? 0 : scheme.hashCode();
	}

}
