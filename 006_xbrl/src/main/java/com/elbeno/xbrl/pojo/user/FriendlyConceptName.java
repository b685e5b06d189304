package com.elbeno.xbrl.pojo.user;

import java.io.Serializable;

/**
 * A readable name for a stored concept, which is referred to by its id only.
 */
public class FriendlyConceptName implements Serializable {

	private static final long serialVersionUID = -2954226873390166415L;

	private Long id;

	private Long conceptId;

	private String friendlyName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getConceptId() {
		return conceptId;
	}

	public void setConceptId(Long conceptId) {
		this.conceptId = conceptId;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

}
