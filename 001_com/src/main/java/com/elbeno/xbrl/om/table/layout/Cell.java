/*
 * Cell holds one table layout cell: its 1-based column and row, the layout that owns it, and a
 * mixed collection of aspect values such as QNames, dimension pairs, periods, entities, units and
 * segment or scenario data. getCellComments reads that collection in three passes, one to pick the
 * concept, one to split explicit from default dimension members using the XBRLDimensions processor
 * of the table definition's container, and one for the remaining aspects. toString builds a
 * sheet-style reference from the same layout. After clear, toString and getCellComments throw
 * NullPointerException because tbl and members are null.
 */
package com.elbeno.xbrl.om.table.layout;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.table.structural.OCCAspectData;
import com.elbeno.xbrl.om.xdt.DimensionAndFragmentMemberPair;
import com.elbeno.xbrl.om.xdt.DimensionAndMemberQNamesPair;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.TextTools;
import com.elbeno.xbrl.util.XMLTools;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.namespace.QName;

public class Cell {
	
	/*
	 * Fields
	 */
	private int columnNumber;
	private int rowNumber;
	/**
	 * Needed by toString for the table definition identifier and by getCellComments to reach the
	 * dimension processor.
	 */
	private XBRLTableLayout tbl;
	/**
	 * Stored by reference, so clear empties the caller's collection as well.
	 */
	private Collection<Object> members;
	private int use;
	
	/**
	 * Constructor
	 */
	public Cell(XBRLTableLayout tbl, int columnNumber, int rowNumber, Collection<Object> members, int use) {
		this.tbl = tbl;
		this.columnNumber = columnNumber;
		this.rowNumber = rowNumber;
		this.members = members;
		this.use = use;
	}
	
	public int getColumnNumber() {
		return this.columnNumber;
	}
	
	public int getRowNumber() {
		return this.rowNumber;
	}
	
	public int getUse() {
		return this.use;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(XBRLResource.getResourceIdentifier(this.tbl.getStructuralTable().getTableDefinition()));
		sb.append("!"); //$NON-NLS-1$
		// The column converter is given a zero-based index, so columnNumber is reduced by one
		// while rowNumber is appended unchanged, giving "<table id>!<column text><row>".
		sb.append(TextTools.convertNumToColString(this.columnNumber - 1));
		sb.append(this.rowNumber);
		return sb.toString();
	}

	public Collection<Object> getMembers() {
		return this.members;
	}
	
	/**
	 * Describes the cell's concept, dimensions and other aspects as text.
	 * 
	 * @return the description
	 */
	public String getCellComments() {
		StringBuilder comments = new StringBuilder();
		comments.append("Cell ID: ");
		comments.append(toString());
		comments.append(" Row: ");
		comments.append(getRowNumber());
		comments.append(" Column: ");
		comments.append(getColumnNumber());
		comments.append("\n");
		
		// The last QName member is taken as the concept
		QName concept = null;
		for (Object member : getMembers())
			if (member instanceof QName) {
				concept = (QName) member;
			}

		comments.append("Concept: ");
		comments.append((concept != null) ? XMLTools.qnameToString(concept) : "(null)");
		
		ArrayList<DimensionAndMemberQNamesPair> memberDefaults = new ArrayList<>();
		ArrayList<DimensionAndMemberQNamesPair> memberExplicits = new ArrayList<>();
		
		//Dimensions
		XDTProcessor processor = (XDTProcessor) this.tbl.getStructuralTable().getTableDefinition().getContainer().getProcessor("XBRLDimensions");
		// Only DimensionAndMemberQNamesPair entries are handled here; typed dimensions are
		// reported later under "Other".
		for (Object itr : getMembers()) {
			
			if (itr instanceof DimensionAndMemberQNamesPair) {
				DimensionAndMemberQNamesPair dim = (DimensionAndMemberQNamesPair) itr;
				
				QName dimension = dim.getDimension();
				QName member = dim.getMember();
	
				// A pair counts as explicit unless it has a non-null member and the dimension is
				// known, and that member equals the dimension's default. For example, a null
				// member (Omit) or an unknown dimension stays explicit.
				boolean explicit = true;
				XDTDimension xdim = processor.getDimension(dimension);
				if (member != null && xdim != null)
					explicit = (!member.equals(xdim.getDefault())) ? true : false;
				
				if (explicit)
					memberExplicits.add(dim);
				else
					memberDefaults.add(dim);
			}
		}
		
		if (memberExplicits.size() > 0)
			comments.append("\nEx dims: ");
	
		//List explicit members
		for (int i = 0; i < memberExplicits.size(); i++) {
	
			// Separators go before every item but the first, so the list reads "d1=m1, d2 (Omit)".
			if (i > 0)
				comments.append(", ");
				
			DimensionAndMemberQNamesPair itr = memberExplicits.get(i);
			
			comments.append(XMLTools.qnameToString(itr.getDimension()));
	
			if(itr.getMember() != null) {
				comments.append("=");
				comments.append(XMLTools.qnameToString(itr.getMember()));
			} else
				comments.append(" (Omit)");
	
		}
		
		if (memberDefaults.size() > 0)
			comments.append("\nDefault dim values: ");
	
		for (int i = 0; i < memberDefaults.size(); i++) {
			
			if (i > 0)
				comments.append(", ");
	
			DimensionAndMemberQNamesPair itr = memberDefaults.get(i);
			
			comments.append(XMLTools.qnameToString(itr.getDimension()));
	
			if(itr.getMember() != null) {
				comments.append("=");
				comments.append(XMLTools.qnameToString(itr.getMember()));
			} else
				comments.append(" (Omit)");
	
		}
		
		//Other...
		int i = 0;
		// i counts only the aspects written in this loop, so the "Other: " heading appears once,
		// before the first of them.
		for (Object itr : getMembers()) {

			if (itr instanceof DimensionAndFragmentMemberPair) {

				if (i == 0) 
					comments.append("\nOther: ");

				DimensionAndFragmentMemberPair tuple = (DimensionAndFragmentMemberPair) itr;
				comments.append("Ty Dim: ");
				comments.append(XMLTools.qnameToString(tuple.getDimension()));

				// A typed dimension whose member is null or has no node name is shown as omitted.
				if (tuple.getMember() != null && tuple.getMember().getNodeName() != null) {
					comments.append("=");
					comments.append(tuple.getMember());
				} else
					comments.append(" (Omit)");

				i++;
				
			} else if (itr instanceof XBRLPeriod) {

				if (i == 0) 
					comments.append("\nOther: ");

				comments.append("Period: ");
				comments.append((XBRLPeriod) itr);
				i++;
				
			} else if (itr instanceof XBRLEntity) {

				if (i == 0) 
					comments.append("\nOther: ");

				comments.append("Entity: ");
				comments.append((XBRLEntity) itr);
				i++;
				
			} else if (itr instanceof XBRLUnit) {

				if (i == 0) 
					comments.append("\nOther: ");

				comments.append("Unit: ");
				comments.append((XBRLUnit) itr);
				i++;
				
			} else if (itr instanceof OCCAspectData) {

				if (i == 0) 
					comments.append("\nOther: ");

				OCCAspectData data = (OCCAspectData) itr;

				// 4 marks the scenario container
				if (data.getContainer() == 4)
					comments.append("Scenario: ");
				else
					comments.append("Segment: ");
				
				comments.append(data.getNodes());
				i++;
				
			}
			
			// A space is added after every member, including QNames and dimension pairs skipped
			// here, so runs of spaces can occur; trim removes those at the end.
			comments.append(" ");
		}

		return comments.toString().trim();
	}
	
	/**
	 * Breaks the links to the layout and the member values.
	 */
	public void clear() {
		tbl = null;
		if (members != null) {
			members.clear();
			members = null;
		}
	}
	
}
