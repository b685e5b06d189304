package com.elbeno.xbrl.pojo;

import java.io.Serializable;

/**
 * Root of the stored XML nodes (table nodes). A node has a name and a value, both QNames; a plain
 * text value is stored as a QName with an empty namespace (see XBRLPojoGenerator).
 * The hash is computed from name and value and cached; equality is by id, so two unsaved nodes are
 * equal only to themselves.
 */
public class XMLNode implements CacheHash, Serializable, HasId {

	private static final long serialVersionUID = 2787745392470870127L;

	private Long id;

	private QName name;

	private QName value;

	protected Integer cacheHash;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public QName getName() {
		return name;
	}

	public void setName(QName name) {
		this.name = name;
	}

	public QName getValue() {
		return value;
	}

	public void setValue(QName value) {
		this.value = value;
	}

	@Override
	public void setHash(Integer hash) {
		this.cacheHash = hash;
	}

	@Override
	public int hashCode() {
		// Cached on the first call; subclasses fold their own fields into the same cache.
		if (cacheHash == null) {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			cacheHash = result;
		}
		return cacheHash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// Stored nodes are the same node when they share the id; unsaved nodes only by identity.
		Long otherId = ((XMLNode) obj).getId();
		return id != null && id.equals(otherId);
	}

}
