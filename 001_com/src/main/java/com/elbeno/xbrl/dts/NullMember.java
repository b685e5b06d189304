/*
 * Stands for "no member" in a dimension: its value is always null and toString shows an empty
 * marker. It is not abstract and is always usable. equals and hashCode are not overridden, so the
 * visibility service tracks each instance by identity.
 */
package com.elbeno.xbrl.dts;

import java.util.Collection;
import java.util.Vector;

public class NullMember implements Member<Object> {

	private static final long serialVersionUID = -2483014095724848101L;

	private Dimension<?> dim;

	private Vector<Member<?>> domain = null;
	
	public NullMember(Dimension<?> dim) {
		this.dim = dim;
	}
	
	/**
	 * The copy keeps the dimension but starts with no domain.
	 */
	public NullMember clone() {
		return new NullMember(dim);
	}

	public void addDomain(Collection<Member<?>> dom) {
		if (domain==null) domain = new Vector<Member<?>>(dom.size());
		domain.addAll(dom);
	}
	
	public int compareTo(Member<?> obj) {
		// Returns 0 against any member whose value is null, such as another NullMember or a
		// MemberQName with a null QName, and 1 otherwise. It never returns a negative value.
		return (((null == obj.getMember()) ? 0 : 1));
	}

	public Dimension<?> getDimension() {
		return dim;
	}

	public Collection<Member<?>> getDomain() {
		// Returns null until addDomain is called.
		return domain;
	}

	public Object getMember() {
		return null;
	}

	public boolean hasDomain() {
		return domain != null && domain.size() > 0;
	}

	public boolean isAbstract() {
		return false;
	}
	public boolean isPrimary() {
		return false;
	}
	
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
		return "No member (Empty)";
	}

	public Dimension<?> setDimension(Dimension<?> dim) {
		Dimension<?> temp = this.dim;
		this.dim = dim;
		return temp;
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
