package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTFactWithVirtualDimensions;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/** A dimension which uses entities as members */
public class IdentifierDimension implements Dimension<CompanyKey>
{
	private boolean  bAllowDuplicates;
	private List<Member<?>>    vMembers = new LinkedList<Member<?>>();
	/**
	 * The set mirrors the list so duplicate and presence checks avoid a list scan, while the list
	 * keeps insertion order. Equality is the member's own; for IdentifierMember that is the
	 * identifier string.
	 */
	private HashSet<Object>    hsMembers = new HashSet<Object>();

	/** Construct an entity dimension */
	public IdentifierDimension() {
		// Duplicates are rejected unless a caller turns them on.
		setAllowDuplicates(false);
	}
	/** 
	 * Set whether to allow duplicate members. By default duplicates are not allowed.
	 * @param bDups Whether to allow duplicates
	 */
	public void setAllowDuplicates(boolean bDups) {
		bAllowDuplicates = bDups;
	}

	/** {@inheritDoc} */
	public boolean bHasFixedName() {
		return true;
	}

	/** {@inheritDoc} */
	public String getDimensionName() {
		return Messages.getString("IdentifierDimension.Identifier"); //$NON-NLS-1$
	}
	/** 
	 * Suggested initial position for appearing in dimension combo boxes.
	 * For this dimension it is always 1.
	 * @param dim The dimension
	 * @return The suggested initial position in JComboBox
	 */
	public int getSuggestedInitialPosition(QName dim) {
		return 1;
	}
	/** {@inheritDoc} */
	public Collection<Member<?>> getMembers() {
		// Returns the backing list itself. Changes made through it are not reflected in the
		// duplicate set.
		return vMembers;
	}
	/** {@inheritDoc} */
	public boolean isTree() {
		return false;
	}
	/** {@inheritDoc} */
	public boolean isXDTDimension() {
		return false;
	}
	/** {@inheritDoc} */
	public XDTDimension getDimension() {
		return null;
	}
	/** {@inheritDoc} */
	public boolean addMember(Member<?> m) {
		if (!bAllowDuplicates && hsMembers.contains(m)) {
			return false;
		}
		// The member is pointed at this dimension only once it is accepted. A rejected duplicate
		// keeps its previous dimension.
		m.setDimension(this);
		vMembers.add(m);
		// With duplicates allowed, the list may hold several equal members while the set holds one
		// entry for them.
		hsMembers.add(m);
		return true;
	}
	/** {@inheritDoc} */
	public boolean delMember(Member<?> m) {
		if (!hsMembers.contains(m)) {
			return false;
		}
		// List.remove drops only the first equal entry; the set entry goes once no copy remains.
		vMembers.remove(m);
		if (!vMembers.contains(m)) {
			hsMembers.remove(m);
		}
		return true;
	}
	/** {@inheritDoc} */
	public Collection<Member<?>> getDomain() {
		return vMembers;
	}
	/** {@inheritDoc} */
	public boolean isPrimary() {
		return false;
	}
	/** {@inheritDoc} */
	public boolean factMatches(XDTFactWithVirtualDimensions f, Member<?> explicit, Set<QName> exclude, Object include) {
		// A null or non-identifier member never matches.
		if (!(explicit instanceof IdentifierMember)) {
			return false;
		}
		// Matches when a key built from the fact's context entity equals the member's key. The
		// exclude and include arguments play no part.
		return new CompanyKey(f.getFact().getContext().getEntity()).equals(((IdentifierMember)explicit).getMember());
	}
	/** {@inheritDoc} */
	public boolean factMatches(XDTFactWithVirtualDimensions f, Member<?> explicit, Object include) {
		return factMatches(f, explicit, null, include);
	}
	/** {@inheritDoc} */
	public Member<?> getDefault() {
		return null;
	}
  /** {@inheritDoc} */
	public QName getName() {
		// The name is fixed, so any two identifier dimensions are equal and hash alike.
		return getName(null);
  }
  /** Returns the fixed name of the entity dimension; the argument is ignored. */
	public static QName getName(Object o) {
  	return entityDimension;
  }
	/** {@inheritDoc} */		
	public Member<?> findMember(Member<?> m) {
		// Returns the argument, not the stored instance it equals.
		return getMembers().contains(m) ? m : null;
	}
	/** {@inheritDoc} */	
	public DimensionType getType() {
		return DimensionType.IDENTIFIER;
	}
	/** {@inheritDoc} */	
	public int compareTo(Dimension<?> o) {
		// Orders by Clark-notation name without prefix. The other dimension's name must be
		// non-null.
		return XMLTools.jClarkNoPrefix(getName()).compareTo(XMLTools.jClarkNoPrefix(o.getName()));
	}
	/** {@inheritDoc} */
	public Member<?> getMemberFromString(String s) {
		// Linear scan returning the first member whose text equals s. A null or unknown s gives
		// null.
		for (Member<?> member : getMembers()) {
			if (member.toString().equals(s)) {
				return member;
			}
		}
		return null;
	}
	/** {@inheritDoc} */
	public String toString()
	{
		return "Identifier Dimension: " + (vMembers == null ? "(null)" : vMembers.toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}
	/** {@inheritDoc} */
  public boolean isOpen() {
    return false;
  }
  /** {@inheritDoc} */
	public boolean equals(Object that) {
		if (this == that)
			return true;
		if (that == null)
			return false;
		if (that instanceof Dimension) {
			return getName().equals(((Dimension<?>) that).getName());
		}
		return false;
	}
  /** {@inheritDoc} */
	public int hashCode() {
		return getName().hashCode();
	}
}
