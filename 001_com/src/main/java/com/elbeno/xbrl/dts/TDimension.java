/*
 * Lightweight Dimension used as a tag. It offers shared constants for the primary item, explicit,
 * typed, entity identifier and period kinds, plus named instances built from a dimension QName. It
 * carries only a type, a primary flag and an optional name. Member, domain and fact-matching calls
 * return false, null or zero and store nothing, so it describes a kind of dimension rather than
 * holding members. Equality and hashing follow the name.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTFactWithVirtualDimensions;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

public class TDimension implements Dimension<Object> {
	
	/**
	 * Only PRIMARYITEM passes true here.
	 */
	private boolean isPrimary = false;
	/**
	 * Dimension name, null for the predefined primary item, explicit, typed, entity identifier and period dimensions
	 */
	private QName dimension = null;
	private DimensionType type;
	
	/**
	 * These shared constants have a null name, so equals compares them by identity only and
	 * hashCode uses their identity hash.
	 */
	public static TDimension PRIMARYITEM 			= new TDimension( true, DimensionType.DEFAULT );
	public static TDimension EXPLICITDIMENSION 	= new TDimension( false, DimensionType.EXPLICIT );
	public static TDimension TYPEDDIMENSION 	= new TDimension( false, DimensionType.TYPED );
	public static TDimension ENTITYIDENTIFIER 	= new TDimension( false, DimensionType.IDENTIFIER );
	public static TDimension PERIODDIMENSION 	= new TDimension( false, DimensionType.PERIOD );

	private TDimension(DimensionType type ){
		this.type = type;
	}
	
	private TDimension( boolean isPrimary, DimensionType type ){
		this( type );
		this.isPrimary = isPrimary;
	}
	
	public TDimension( QName qDim, boolean isExplicit ){
		// isExplicit selects EXPLICIT or TYPED; instances built here are never primary.
		this(isExplicit ? DimensionType.EXPLICIT : DimensionType.TYPED);
		this.dimension = qDim;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(Dimension<?> o) {
		// Every pair compares as equal, so a stable sort keeps TDimensions in their existing
		// relative order.
		return 0;
	}

	@Override
	public QName getName() {
		return dimension;
	}
	
	/**
	 * Ignored, since no members are kept.
	 */
	@Override
	public void setAllowDuplicates(boolean yesno) {
	}
	
	/**
	 * Membership calls report failure and keep nothing.
	 */
	@Override
	public boolean addMember(Member<?> value) {
		return false;
	}

	@Override
	public boolean delMember(Member<?> value) {
		return false;
	}

	@Override
	public boolean bHasFixedName() {
		return false;
	}

	@Override
	public String getDimensionName() {
		return null;
	}

	@Override
	public int getSuggestedInitialPosition(QName context) {
		return 0;
	}

	@Override
	public Collection<Member<?>> getMembers() {
		return null;
	}

	@Override
	public Collection<Member<?>> getDomain() {
		return null;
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
		return isPrimary;
	}

	@Override
	public Member<?> findMember(Member<?> match) {
		return null;
	}

	@Override
	public boolean factMatches(XDTFactWithVirtualDimensions fact, Member<?> member, Set<QName> excludingSubtrees, Object context) {
		return false;
	}
	
	/**
	 * Delegates with no excluded subtrees, so it too returns false.
	 */
	@Override
	public boolean factMatches(XDTFactWithVirtualDimensions fact, Member<?> member, Object context) {
		return this.factMatches( fact, member, null, context );
	}	

	@Override
	public Member<?> getDefault() {
		return null;
	}

	@Override
	public DimensionType getType() {
		return type;
	}

	@Override
	public Member<?> getMemberFromString(String strMember) {
		return null;
	}
	
	
	/**
	 * Only typed dimensions count as open.
	 */
	@Override
	public boolean isOpen() {
		return type == DimensionType.TYPED;
	}
	
	@Override
	public boolean equals(Object obj) {
		if ( this == obj )	return true;
		
		if ( obj == null )  return false;
		
		// A named instance equals any Dimension with the same QName, including other Dimension
		// classes. An unnamed one matches only itself through the identity check above.
		if ( obj instanceof Dimension<?> )
			return this.getName() != null && this.getName().equals( ((Dimension<?>)obj).getName() );		
		
		return false;
	}
	
	@Override
	public int hashCode() {		
		// Kept in line with equals: named instances hash by name, unnamed ones by identity.
		return this.getName() == null ? super.hashCode() : this.getName().hashCode() ;
	}	
	

}
