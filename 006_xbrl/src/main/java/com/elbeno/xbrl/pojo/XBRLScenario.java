package com.elbeno.xbrl.pojo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * The ordered child elements of a context scenario. The content is created on first use and is
 * never null. Identity is the content; the id takes no part in equals or hashCode.
 */
public class XBRLScenario implements Serializable, HasId {

	private static final long serialVersionUID = -7071585234151207468L;

	private Long id;

	private Collection<XMLFragment> content;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Collection<XMLFragment> getContent() {
		if (content == null) {
			content = new Vector<XMLFragment>();
		}
		return content;
	}

	@SuppressWarnings("unused")
	private void setContent(Collection<XMLFragment> content) {
		this.content = content;
	}

	public boolean addChildren(XMLFragment child) {
		return getContent().add(child);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		for (XMLFragment f : getContent()) {
			result = prime * result + ((f == null) ? 0 : f.hashCode());
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof XBRLScenario)) {
			return false;
		}
		// Compared element by element in order, whatever list class Hibernate put in.
		Collection<XMLFragment> other = ((XBRLScenario) obj).getContent();
		if (getContent().size() != other.size()) {
			return false;
		}
		Iterator<XMLFragment> it = other.iterator();
		for (XMLFragment f : getContent()) {
			XMLFragment o = it.next();
			if (f == null ? o != null : !f.equals(o)) {
				return false;
			}
		}
		return true;
	}

}
