/*
 * Represents one member of an identifier dimension: it wraps a CompanyKey value, remembers its
 * owning dimension and may carry a lazily created nested domain of members. Equality and ordering
 * come from the key, while visibility is kept in the shared MemberVisibilityService singleton
 * instead of in the member.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLEntity;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/** A member of an {@link IdentifierDimension} */
public class IdentifierMember implements Member<CompanyKey>
{
	private static final long serialVersionUID = -4962941717304700128L;
	/**
	 * The value and dim fields are transient, so default serialization keeps only the domain list.
	 */
	private transient CompanyKey   value;
	private transient Dimension<?> dim; 
	private List<Member<?>>        domain = null;
	
	/**
	 * Construct
	 * @param value The value of the member
	 * @param dim The non-null dimension
	 */
	public IdentifierMember(CompanyKey value, Dimension<?> dim) {
		this.value = value;
		this.dim   = dim;
	}
	/** {@inheritDoc} */
	public IdentifierMember clone() {
		// The clone shares value and dim, but each domain member is cloned into a new list; a null
		// domain stays null.
		IdentifierMember clone = new IdentifierMember(value, dim);
		if (domain != null) {
			clone.domain = new LinkedList<Member<?>>();
			for (Member<?> m : domain) {
				clone.domain.add(m.clone());
			}
		} else {
			clone.domain = null;
		}
		return clone;
	}

	/** {@inheritDoc} */
	public CompanyKey getMember() {
		return value;
	}
	/** {@inheritDoc} */
	public boolean isUsable() {
		return true;
	}
	/** {@inheritDoc} */
	public Collection<Member<?>> getDomain() {
		return domain; // may be null
	}
	/** {@inheritDoc} */
	public boolean hasDomain() {
		// A null domain and an empty one both count as having no domain.
		return domain != null && !domain.isEmpty();
	}
	/** {@inheritDoc} */
	public String toString()
	{
		// IdentifierDimension.getMemberFromString matches members against this identifier text.
		return value.getIdentifier();
	}
	/** {@inheritDoc} */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}
	/** {@inheritDoc} */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof IdentifierMember))
			return false;
		final IdentifierMember that = (IdentifierMember) obj;
		// Only the identifier strings are compared, so keys that differ in scheme alone are equal
		// here.
		if (this.value == null) {
			if (that.value != null)
				return false;
		} else if (that.value == null || !this.value.getIdentifier().equals(that.value.getIdentifier()))
			return false;
		return true;
	}
	/** {@inheritDoc} */
	public void addDomain(Collection<Member<?>> domain) {
		// The list is created on first use, and entries are appended, so repeated calls keep
		// duplicates.
		if (this.domain == null) {
			this.domain = new LinkedList<Member<?>>();
		}
		this.domain.addAll(domain);
	}
	/** {@inheritDoc} */
	public boolean isAbstract()	{
		return false;
	}
	/** {@inheritDoc} */
	public boolean isPrimary() {
		return false;
	}
	/** {@inheritDoc} */
	public Dimension<?> getDimension() {
		return dim;
	}
	/** {@inheritDoc} */
	public boolean isVisible() {
		return MemberVisibilityService.getInstance().isVisible(this);
	}
	/** {@inheritDoc} */
	public void setVisible(boolean b) {
		if (b) {
			MemberVisibilityService.getInstance().setVisible(this);
		} else {
			MemberVisibilityService.getInstance().setHidden(this);
		}
	}
	/**
	 * Convert to an XBRL entity
	 * @param dts The DTS
	 * @return An XBRL instance entity
	 */
	public XBRLEntity toEntity(DTSContainer dts) {
		// The entity is built from the key's scheme and identifier, with null as the last
		// argument.
		return new XBRLEntity(dts, getMember().getScheme(), getMember().getIdentifier(), null);
	}	
	/** {@inheritDoc} */
	public int compareTo(Member<?> o) {
		Object member = o.getMember();
		// A member whose value is not a CompanyKey compares as 0.
		if (member instanceof CompanyKey) {
			return this.value.compareTo((CompanyKey) member);
		}
		return 0;
	}
	/** {@inheritDoc} */
	public Dimension<?> setDimension(Dimension<?> dim) {
		// IdentifierDimension.addMember calls this to take ownership; the previous dimension is
		// returned.
		Dimension<?> old = this.dim;
		this.dim = dim;
		return old;
	}
	/** {@inheritDoc} */
	public boolean isTotal() {
		return false;
	}	
	/** {@inheritDoc} */
	public boolean isNet() {
		return false;
	}
	/** {@inheritDoc} */
	public boolean isNegated() {
		return false;
	}
}
