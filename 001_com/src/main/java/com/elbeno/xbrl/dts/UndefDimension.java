/*
 * Holds the members found for a dimension that the DTS does not define, keyed by its qualified
 * name. Members go into an insertion-ordered list and a set used for membership tests, and
 * addMember and delMember keep the two in step. Facts are matched against a filter member by
 * reading the fact's value for this name and comparing it as a QName or as the first element of an
 * XML fragment. Equality, hashing and ordering all depend only on the name.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTFactWithVirtualDimensions;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.xml.namespace.QName;

/*
 * Represents an undefined dimension. This class is used as container to the
 * values for a given dimension which is not defined anywhere in the DTS.
 * 
 * Keep in mind that it does not have a concrete value for this dimension!!
 */

public class UndefDimension implements Dimension<QName> {
	private QName dimName;
	private Dimension.DimensionType dimensionType;
	/**
	 * Defaults to true. When it is false, addMember rejects a member that hsMembers already holds.
	 */
	private boolean bAllowDuplicates = true;
	private Collection<Member<?>> vMembers = new LinkedList<Member<?>>();
	/**
	 * Mirrors vMembers for contains checks and holds at most one entry for each set of equal
	 * members.
	 */
	private HashSet<Object> hsMembers = new HashSet<Object>();

	public UndefDimension(QName dimName, Dimension.DimensionType t) {
		this.dimName = dimName;
		this.dimensionType = t;
	}

	@Override
	public int compareTo(Dimension<?> other) {
		// Orders by the strings that XMLTools.jClarkNoPrefix builds from each name, not by the
		// QName objects.
		return XMLTools.jClarkNoPrefix(this.getName()).compareTo(XMLTools.jClarkNoPrefix(other.getName()));
	}

	@Override
	public QName getName() {
		return dimName;
	}

	@Override
	public void setAllowDuplicates(boolean allowDuplicates) {
		bAllowDuplicates = allowDuplicates;
	}

	@Override
	public boolean addMember(Member<?> o) {
		// With duplicates allowed, the list can hold equal members several times while the set
		// holds one entry. delMember removes one list entry, and the set entry once no copy remains.
		if (!bAllowDuplicates && hsMembers.contains(o))
			return false;
		((Member<?>) o).setDimension(this);
		vMembers.add((Member<?>) o);
		hsMembers.add(o);
		return true;
	}

	@Override
	public boolean delMember(Member<?> o) {
		if (!hsMembers.contains(o))
			return false;
		// LinkedList.remove drops only the first equal entry, so any other copies stay listed.
		vMembers.remove(o);
		if (!vMembers.contains(o))
			hsMembers.remove(o);
		return true;
	}

	@Override
	public boolean bHasFixedName() {
		return false;
	}

	@Override
	public String getDimensionName() {
		return XMLTools.qnameToString2(dimName);
	}

	@Override
	public int getSuggestedInitialPosition(QName parentTable) {
		return 1;
	}

	@Override
	public Collection<Member<?>> getMembers() {
		// Returns the live list rather than a copy, so changes made through it bypass hsMembers.
		return vMembers;
	}

	@Override
	public Collection<Member<?>> getDomain() {
		return vMembers;
	}
	
	@Override
	public boolean isTree() {
	    return false;
	}

	@Override
    public boolean isXDTDimension() {
        return false;
    }

    @Override
    public XDTDimension getDimension() {
        return null;
    }

    @Override
    public boolean isPrimary() {
        return false;
    }

    @Override
	public Member<?> findMember(Member<?> member) {
		/*
		 * If the given member is contained in this dimension, it is returned
		 * as the matching one.
		 */
		if (getMembers().contains(member)) {
			return member;
		} else {
			return null;
		}
	}

    @Override
    public boolean factMatches(XDTFactWithVirtualDimensions fact, Member<?> filterMember, Set<QName> visitFlags, Object fragmentOfTest) {
        Object value = fact.getDimensionValue(getName());
        if (visitFlags != null) {
            // Marks this dimension as visited by removing its name from the caller's set.
            visitFlags.remove(getName());
        }
        // A QName value is compared with the QName held by a MemberQName filter.
        if (value instanceof QName && filterMember instanceof MemberQName) {
            QName qn = ((MemberQName)filterMember).getMember();
            if (qn == null) {
                return value == null;
            } else {
                return qn.equals(value);
            }
        } else if (value instanceof XMLFragment && filterMember instanceof XMLFragmentMember) {
            // Typed values compare only the first element of the fact's fragment, using s_equal2,
            // against the filter's fragment.
            return ((XMLFragment)value).getNthElement(0).s_equal2(((XMLFragmentMember)filterMember).getMember());
        } else if (value == null && (filterMember == null || filterMember instanceof NullMember)) {
            // A missing value matches when there is no filter or the filter is a NullMember. Any
            // other mix of value and filter types fails.
            return true;
        }
        return false;
    }

    @Override
    public boolean factMatches(XDTFactWithVirtualDimensions fact, Member<?> filterMember, Object fragmentOfTest) {
        return factMatches(fact, filterMember, null, fragmentOfTest);
    }

    @Override
    public Member<?> getDefault() {
        return null;
    }

    @Override
    public DimensionType getType() {
        return dimensionType;

    }
    
    @Override
    public Member<?> getMemberFromString(String representation) {
        for (Member<?> member: this.getMembers()) {
            // Returns the first member whose toString equals the text. When duplicates are
            // allowed, later equal copies are never reached.
            if (member.toString().equals(representation)) {
                return member;
            }
        }
        return null;
    }

    @Override
    public boolean isOpen() {
        // The dimension is open only when the constructor was given DimensionType.TYPED.
        return dimensionType == Dimension.DimensionType.TYPED;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof Dimension) {
            // Any Dimension with an equal name counts as equal, which matches hashCode using the
            // name alone.
            return this.getName().equals(((Dimension<?>)obj).getName());
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        return getName().hashCode();
    }

}
