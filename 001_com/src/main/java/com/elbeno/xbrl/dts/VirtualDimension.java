/*
 * Provides a dimension with a fixed name whose members are kept in insertion order in a list, with
 * a hash set beside it for membership and duplicate checks; addMember and delMember keep the two
 * in step. Equality, hashing and ordering use only the qualified name. Adding a first
 * open-dimension name marks it open. Fact matching looks up the fact's value for the cube member's
 * virtual dimension and compares it with that member.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTFactWithVirtualDimensions;
import com.elbeno.xbrl.om.xdt.XDTVirtualDimension;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.xml.namespace.QName;

public class VirtualDimension implements Dimension<Integer>, XDTVirtualDimension {

	private boolean bAllowDuplicates = false;
	private Collection<Member<?>> vMembers = new LinkedList<Member<?>>();
	private HashSet<Object> hsMembers = new HashSet<Object>();
	private QName name;
	private String userName;
	private boolean bIsOpen = false;
	private HashSet<QName> openDimensions = new HashSet<QName>();

	public VirtualDimension(QName name, String userName) {
		this.name = name;
		this.userName = userName;
	}

	@Override
	public boolean addMember(Member<?> mem) {
		// bAllowDuplicates stays false in the code shown, so a member equal to one already held is
		// refused and gets no dimension set.
		if (!bAllowDuplicates && hsMembers.contains(mem)) {
			return false;
		}
		mem.setDimension(this);
		vMembers.add(mem);
		hsMembers.add(mem);
		return true;
	}

	@Override
	public boolean bHasFixedName() {
		return true;
	}

	@Override
	public boolean delMember(Member<?> mem) {
		if (!hsMembers.contains(mem)) {
			return false;
		}
		// List removal drops the first element equal to mem, matching the set removal.
		vMembers.remove(mem);
		hsMembers.remove(mem);
		return true;
	}

	@Override
	public boolean factMatches(XDTFactWithVirtualDimensions fact, Member<?> memberFromCube, Set<QName> set, Object dimObj) {
		Dimension<?> dimFromCube = memberFromCube.getDimension();
		// Works from the cube member's own dimension rather than this one; a non-virtual dimension
		// never matches.
		if (!(dimFromCube instanceof VirtualDimension)) {
			return false;
		}
		VirtualDimension virtualDimFromCube = (VirtualDimension) dimFromCube;
		Object memberFromFact = fact.getDimensionValue(virtualDimFromCube);
		return memberFromCube.equals(memberFromFact);
	}

	@Override
	public boolean factMatches(XDTFactWithVirtualDimensions fact, Member<?> memberFromCube, Object dimObj) {
		return factMatches(fact, memberFromCube, null ,dimObj);
	}

	@Override
	public Member<?> findMember(Member<?> mem) {
		// Returns the argument rather than the stored equal instance, after a linear search of the
		// list.
		return getMembers().contains(mem) ? mem : null;
	}

	@Override
	public Member<?> getDefault() {
		return null;
	}

	@Override
	public String getDimensionName() {
		return userName;
	}

	@Override
	public Collection<Member<?>> getDomain() {
		// Domain and members are the same live list; adding to it directly skips hsMembers and the
		// duplicate check.
		return vMembers;
	}

	@Override
	public Collection<Member<?>> getMembers() {
		return vMembers;
	}

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public int getSuggestedInitialPosition(QName axisURI) {
		return 1;
	}

	@Override
	public Dimension.DimensionType getType() {
		return Dimension.DimensionType.DEFAULT;
	}

	@Override
	public boolean isPrimary() {
		return false;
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
	public boolean isOpen() {
		return bIsOpen;
	}

	@Override
	public void setAllowDuplicates(boolean allowDuplicates) {
		return;
	}

	@Override
	public int compareTo(Dimension<?> dim) {
		// Orders by lexicographic comparison of the names as rendered by XMLTools.jClarkNoPrefix.
		return XMLTools.jClarkNoPrefix(getName()).compareTo(XMLTools.jClarkNoPrefix(dim.getName()));
	}

	@Override
	public Member<?> getMemberFromString(String value) {
		for (Member<?> mem: getMembers()) {
			// The first member in insertion order whose toString equals the value wins; null if
			// none does.
			if (mem.toString().equals(value)) {
				return mem;
			}
		}
		return null;
	}

	public void addOpenDimension(QName name) {
		// Set.add returns false for a name already present; once set, bIsOpen is never reset.
		if (openDimensions.add(name)) {
			bIsOpen = true;
		}
	}

	public Set<QName> getOpenDimensions() {
		return this.openDimensions;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		// Any Dimension with an equal QName counts as equal, not only another VirtualDimension;
		// hashCode uses the same name so the two agree.
		if (other instanceof Dimension<?>) {
			return getName().equals(((Dimension<?>)other).getName());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

}
