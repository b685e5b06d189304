package com.elbeno.xbrl.pojo.user;

import java.io.Serializable;

/**
 * A readable name for an entity, given by its scheme and identifier (for example the SEC CIK).
 */
public class FriendlyCompanyName implements Serializable {

	private static final long serialVersionUID = 5783927470187392201L;

	private Long id;

	private String scheme;

	private String identifier;

	private String friendlyName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

}
