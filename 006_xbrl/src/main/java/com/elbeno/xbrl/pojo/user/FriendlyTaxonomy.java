/*
 * Serializable holder that pairs a taxonomy URI with a display name and an id, through plain
 * getters and setters; it overrides neither equals nor hashCode, so two instances are equal only
 * when they are the same object.
 */
package com.elbeno.xbrl.pojo.user;

import java.io.Serializable;

/**
 * A readable name for a stored taxonomy, given by its URI.
 */
public class FriendlyTaxonomy implements Serializable {

	private static final long serialVersionUID = 1340517093566542919L;

	private Long id;

	private String URI;

	private String friendlyName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getURI() {
		return URI;
	}

	public void setURI(String URI) {
		this.URI = URI;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

}
