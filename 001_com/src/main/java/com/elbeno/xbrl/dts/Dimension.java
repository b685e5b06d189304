package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTFactWithVirtualDimensions;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Dimension - a named axis holding a set of Members.
 * The QName of the dimension is fixed for some dimensions or determined from a taxonomy QName (XDT dimensions).
 */
public interface Dimension<T>  extends Comparable<Dimension<?>> {

	/**
	 * Namespace shared by the built-in virtual dimension names below, all with the rsDim prefix;
	 * XDT dimensions take their QName from the taxonomy instead.
	 */
	public static final String RSDimensionsNameNamespace="http://www.reportingstandard.com/2010/Dimension/Names";
	public static final String RSDimensionsNameNamespacePrefix = "rsDim";
	public static final QName entityDimension=new QName(RSDimensionsNameNamespace,"identifier",RSDimensionsNameNamespacePrefix);
	public static final QName periodDimensionInstant=new QName(RSDimensionsNameNamespace,"periodInstant",RSDimensionsNameNamespacePrefix);
	public static final QName periodDimensionDuration=new QName(RSDimensionsNameNamespace,"periodDuration",RSDimensionsNameNamespacePrefix);
	
	/**
	 * Defined XBRL dimensions (from instance)
	 */
	public static final QName defaultDimensionsXBRL=new QName(RSDimensionsNameNamespace,"defaultDimensionsInXBRL",RSDimensionsNameNamespacePrefix);	
	/**
	 * Dimension used to detect duplicates of facts on facts that would otherwise be the same
	 */
	public static final QName duplicatesDimension=new QName(RSDimensionsNameNamespace,"duplicatesDimensionInInstance",RSDimensionsNameNamespacePrefix);
	/**
	 * Dimension used in instant mode to handle identical facts on identical contexts with different dates
	 */
	public static final QName instantModeDimension=new QName(RSDimensionsNameNamespace,"virtualInstantModeDimension",RSDimensionsNameNamespacePrefix);
	/**
	 * Virtual dimension added to cells from forms, to remove ambiguities caused by the same value added to the same item on two different lines in a table
	 */
	public static final QName formLineDimenion=new QName(RSDimensionsNameNamespace,"formVirtualLineDimension",RSDimensionsNameNamespacePrefix);
	/**
	 * Virtual row-or-column dimension used with ColumnHeaders and RowHeaders to return row or column labels of cells
	 */
	public static final QName rowOrColumnLabelDimension=new QName(RSDimensionsNameNamespace,"rowOrColumnLabel",RSDimensionsNameNamespacePrefix);
	
	public static final QName periodDimensionCombined=new QName(RSDimensionsNameNamespace,"period",RSDimensionsNameNamespacePrefix);

	/**
	 * Virtual dimension used to represent a mismatch : user enters as duration but concept must be instant
	 */
	public static final QName instantOnDurationDimension = new QName(RSDimensionsNameNamespace,"instantOnDurationDimension",RSDimensionsNameNamespacePrefix);

	
	
	public static final QName unitDimension=new QName(RSDimensionsNameNamespace,"unit",RSDimensionsNameNamespacePrefix);

	
	/**
	 * Values returned by getSuggestedInitialPosition; POSITION_UNKNOWN is negative so it stays
	 * apart from the real placements.
	 */
	public static final int POSITION_UNKNOWN = -1;
	public static final int POSITION_AVAIL = 1;
	public static final int POSITION_COLUMN_HEADERS = 2;
	public static final int POSITION_ROW_HEADERS = 3;
	
	public QName getName();
	
	/**
	 * When true, addMember accepts a member already present; DpDimension ignores this setting.
	 */
	public void setAllowDuplicates(boolean yes);
	
	/**
	 * add member if not already present 
	 * @param val
	 */
	public boolean addMember(Member<?> val);
	
	/**
	 * Returns false when the member was not present.
	 */
	public boolean delMember(Member<?> val);
	
	/**
	 * Tells if dimension has a fixed name
	 */
	public boolean bHasFixedName();
	
	/**
	 * This is the name of the dimension.
	 */
	public String getDimensionName();
	
	/**
	 * Returns  POSITION_UNKNOWN, POSITION_AVAIL, POSITION_COLUMN_HEADERS, POSITION_ROW_HEADERS
	 * @param currentPrimaryItem 
	 */
	public int getSuggestedInitialPosition(QName currentPrimaryItem);
	
	public Collection<Member<?>> getMembers();
	
	/**
	 * Return members that should be used by a fact editor
	 */
	public Collection<Member<?>> getDomain();
	
	public boolean isTree();
	
	public boolean isPrimary();
	
	public boolean isXDTDimension();
	
	/**
	 * if this dimension is based on XBRL, return the dimension
	 */
	public XDTDimension getDimension();
	
	/**
	 * Find a Member of a Dimension
	 */
	public Member<?> findMember(Member<?> val);

	/**
	 * Returns true if a fact matches the context dimensions.
	 */
	public boolean factMatches(XDTFactWithVirtualDimensions fact, Member<?> member, Set<QName> primaryDims, Object currentTable);
	/**
	 * Same test without the primary dimensions set; EDimension removes its own name from that set
	 * when one is given.
	 */
	public boolean factMatches(XDTFactWithVirtualDimensions adw, Member<?> member, Object currentTable);
	
	/**
	 * Returns the current default for a dimension.
	 */
	public Member<?> getDefault();
	
	public DimensionType getType();
	
	/**
	 * Codes 1 and 2 line up with the XDTDimension type numbers mapped in EDimension.getType;
	 * DpDimension reports DEFAULT.
	 */
	public static enum DimensionType {
		UNKNOWN(0),
		EXPLICIT(1),
		TYPED(2),
		IDENTIFIER(3), 
		PERIOD(4), DEFAULT(5);
		
		private int type;
		private DimensionType(int type) {
			this.type=type;
		}
		
		public int getType() {
			return this.type;
		}
		
		
	}
	
	/**
	 * Redeclared so implementations define identity; DpDimension and EDimension compare by getName
	 * only, so any two dimensions with the same QName are equal.
	 */
	public int hashCode();
	public boolean equals(Object other);
	
	/**
	 * Returns the member whose string form equals the given string, or null.
	 * @param str
	 */
	public Member<?> getMemberFromString(String str);
	
	/**
	 * return true if a dimension is open, meaning you can create new members
	 */
	public boolean isOpen();
}
