/*
 * Models a virtual dimension, reached through one shared instance, whose members are duplicate
 * numbers that factMatches compares with the value a fact carries for it. Members live in a list
 * that keeps their order and in a hash set used for lookups, and addMember, delMember and clear
 * keep the two in step. Identity, hashing and ordering rest only on the fixed name
 * duplicatesDimension, so the class carries no per-instance identity.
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

// Dimension used to handle duplicates
// Members are values from 1 to max # of duplicates
public class DpDimension implements Dimension<Integer>, XDTVirtualDimension {
	/**
	 * Stays false here, since setAllowDuplicates ignores its argument; addMember therefore refuses
	 * any member already in hsMembers.
	 */
	private boolean bAllowDuplicates=false;
	/**
	 * vMembers keeps insertion order for getMembers and getDomain, while hsMembers mirrors it for
	 * fast contains checks.
	 */
	private Collection<Member<?>> vMembers=new LinkedList<Member<?>>();
	private HashSet<Object> hsMembers=new HashSet<Object>();
	/**
	 * The only instance, as the constructor is private; every caller shares and changes the same
	 * member collections, so clear resets them for all of them.
	 */
	public static final DpDimension SINGLETON = new DpDimension();

	private DpDimension() {}
	///////////// Common methods of all dimensions:
	
	@Override
	public boolean addMember(Member<?> dm) {
		// Rejects a member equal to one already held; an accepted member is first bound to this
		// dimension, then stored in both collections.
		if (!(bAllowDuplicates || !hsMembers.contains(dm))) return false;
		dm.setDimension(this);
		vMembers.add(dm);
		hsMembers.add(dm);
		return true;
	}
	
	@Override
	public boolean bHasFixedName() {
		return true;
	}
	
	@Override
	public boolean delMember(Member<?> dm) {
		if (!hsMembers.contains(dm)) return false;
		vMembers.remove(dm);
		hsMembers.remove(dm);
		return true;
	}
	
	@Override
	public boolean factMatches(XDTFactWithVirtualDimensions adw, Member<?> dm, Object currentTable) {
		Object v = adw.getDimensionValue(this);
		// A fact with no value for this dimension counts as the first copy: it matches only a
		// MemberDuplicate holding 1, so member 1 gives true and member 2 gives false.
		if(v == null){
			if(dm instanceof MemberDuplicate){
				// a fact without duplicate value matches the first duplicate member
				return ((Integer)dm.getMember()).intValue() == 1;
			}
			//no duplicates
			return false;
			}
		// Otherwise the result depends on how the member's equals treats the raw stored value.
		return dm.equals(v);
	}
	
	@Override
	public boolean factMatches(XDTFactWithVirtualDimensions fact, Member<?> member, Set<QName> primaryDims, Object currentTable){
		// Ignores primaryDims, unlike EDimension, which removes its own name from that set.
		return this.factMatches(fact, member, currentTable);
	}
	
	@Override
	public Collection<Member<?>> getMembers() {
		return this.vMembers;
	}
	
	@Override
	public int getSuggestedInitialPosition(QName currentPrimaryItem) {
		return POSITION_AVAIL;
	}
	
	@Override
	public Member<?> findMember(Member<?> member){
		// Returns the caller's own object, not the stored one, when an equal member is present;
		// the list scan is linear.
		return this.getMembers().contains(member) ? member : null;
	}
	
	@Override
	public Member<?> getDefault() {
		return null;
	}
	
	@Override
	public String getDimensionName(){
		return Messages.getString("DpDimension.Duplicates"); //$NON-NLS-1$
	}
	
	@Override
	public Collection<Member<?>> getDomain() {
		return vMembers;
	}
	
	@Override
	public QName getName() {
		return duplicatesDimension;
	}
	
	@Override
	public DimensionType getType() {
		return DimensionType.DEFAULT;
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
	public XDTDimension getDimension(){
		return null;
	}
	
	@Override
	public void setAllowDuplicates(boolean bAllowDuplicates){
		//nothing
	}
	
	@Override
	public int compareTo(Dimension<?> dim2) {
		String id1=XMLTools.jClarkNoPrefix(getName());
		String id2=XMLTools.jClarkNoPrefix(dim2.getName());
		return id1.compareTo(id2);
		
	}
	/**
	 * Returns the member whose string form equals the given string, or null.
	 */
	@Override
	public Member<?> getMemberFromString(String str){
		// Linear scan in list order; the first member whose toString matches wins, so a later
		// member with the same string is never returned.
		for(Member<?> m : getMembers()){
			if(m.toString().equals(str)){
				return m;
			}
		}
		return null;
	}
	
	@Override
	public boolean isOpen(){
		return false;
	}
	
	/**
	 * Empties both collections together so they stay in step, and returns the singleton for
	 * chaining.
	 */
	public DpDimension clear(){
		hsMembers.clear();
		vMembers.clear();
		return this;
	}
	
	/**
	 * Equality is by name only, so any Dimension named duplicatesDimension equals this one
	 * whatever its class; hashCode hashes the same name to stay consistent with it.
	 */
	public boolean equals(Object obj){
		if(this == obj){
			return true;
		}
		if(obj == null){
			return false;
		}
		if(obj instanceof Dimension){
			return this.getName().equals(((Dimension<?>)obj).getName());
		}
		return false;
	}
	
	public int hashCode(){
		return this.getName().hashCode();
	}
}
