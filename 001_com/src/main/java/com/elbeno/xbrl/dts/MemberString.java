/*
 * Represents a dimension member identified by a plain string, with its dimension and an optional
 * domain list. Visibility is kept in the shared MemberVisibilityService, not in the object. equals
 * and hashCode use only the string, so members with the same text in different dimensions are
 * equal and share one visibility state. toString returns the string unchanged.
 */
package com.elbeno.xbrl.dts;

import java.util.Collection;
import java.util.Vector;

public class MemberString implements Member<String> {

	private static final long serialVersionUID = 326772772198709338L;

	private String member;
	
	private Dimension<?> dim;

	private Vector<Member<?>> domain = null;

	/**
	 * Creates a new instance of MemberString
	 * @param member
	 * @param dim
	 */
	public MemberString(String member, Dimension<?> dim) {
		this.member = member;
		this.dim = dim;
	}

	private MemberString(MemberString member) {
		this.member = member.member;
		this.dim = member.dim;
	}

	public MemberString clone() {
		MemberString that = new MemberString(this);
		if (domain != null) {
			that.domain = new Vector<Member<?>>(domain.size());
			for (Member<?> e : domain) {
				// Each domain entry is copied through its own clone.
				that.domain.add(e.clone());
			}
		} else {
			that.domain = null;
		}
		return that;
	}

	public void addDomain(Collection<Member<?>> dom) {
		if (domain==null) domain = new Vector<Member<?>>(dom.size());
		domain.addAll(dom);
	}
	
	public Dimension<?> getDimension() {
		return dim;
	}

	/**
	 * Returns null until addDomain is called. Unlike MemberQName, the domain is never seeded with
	 * this member.
	 */
	public Collection<Member<?>> getDomain() {
		return domain;
	}

	public String getMember() {
		return member;
	}

	public boolean hasDomain() {
		return domain != null && domain.size() > 0;
	}
	
	public boolean isAbstract() {
		return true;
	}

	public boolean isPrimary() {
		return false;
	}
	
	/**
	 * Always usable, whatever the dimension.
	 */
	public boolean isUsable() {
		return true;
	}
	
	public boolean isVisible() {
		return MemberVisibilityService.getInstance().isVisible(this);
	}

	public void setVisible() {
		setVisible(true);
	}
	public void setVisible(boolean visible) {
		if (visible) {
			MemberVisibilityService.getInstance().setVisible(this);
		} else {
			MemberVisibilityService.getInstance().setHidden(this);
		}
	}
	public void setHidden() {
		setVisible(false);
	}
	public String toString() {
		return member;
	}

	public Dimension<?> setDimension(Dimension<?> dim) {
		Dimension<?> temp = this.dim;
		this.dim = dim;
		return temp;
	}

	/**
	 * Returns 0 for equal text, 1 for any other String value, and -1 for a non-String value. For
	 * example, comparing "A" with "B" gives 1 in both directions.
	 */
	public int compareTo(Member<?> obj) {
		Object o = obj.getMember();
		if (o instanceof String) {
			if (member.equals(o)) {
				return 0;
			}
			return 1;
		}
		return -1;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash covers only the text, matching equals, which also ignores dim.
		result = prime * result + ((member == null) ? 0 : member.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MemberString))
			return false;
		MemberString other = (MemberString) obj;
		if (member == null) {
			if (other.member != null)
				return false;
		} else if (!member.equals(other.member))
			return false;
		return true;
	}


	public boolean isTotal() {
		return false;
	}

	public boolean isNet() {
		return false;
	}

	public boolean isNegated() {
		return false;
	}
	
}
