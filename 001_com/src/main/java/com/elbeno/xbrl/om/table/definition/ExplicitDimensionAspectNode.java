/*
 * Holds the members of one explicit dimension as a sorted QName array, so that table cell headers
 * can refer to them by index. setValues sorts and stores the members. getMember pairs the member
 * at a header's index with the dimension, and getLabel renders it through the container's
 * concepts. When unreported values are included, a trailing null slot stands for them.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.DimensionAndMemberQNamesPair;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Comparator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.namespace.QName;

public class ExplicitDimensionAspectNode extends DimensionAspectNode<QName> implements ExplicitDimensionsAspectInterface {
	
	private QName[] members = null;
	/**
	 * Taken from the parent at construction; getLabel looks up member concepts in it.
	 */
	private DTSContainer dts;

	protected ExplicitDimensionAspectNode(XBRLAspectNode parent, QName dimension) {
		super(parent, dimension);
		dts = parent.getContainer();
	}

	@Override
	public void setValues(Set<?> values) {
		// Ordering compares the prefix-free Clark form of each QName, so prefixes do not affect
		// the order. A TreeSet treats compare == 0 as equal, so two QNames that differ only by
		// prefix are kept once.
		SortedSet<QName> sortedQNames = new TreeSet<QName>(new Comparator<QName>() {
			@Override
			public int compare(QName q1, QName q2) {
				return XMLTools.jClarkNoPrefix(q1).compareTo(XMLTools.jClarkNoPrefix(q2));
			}});
		if (values!=null) sortedQNames.addAll((Set<? extends QName>) values);
		// A null set gives no members, so with the unreported value included the array is a single
		// null slot. Two members plus the unreported value give length 3, and toArray sets slot 2
		// to null.
		members = new QName[(values == null ? 0 : sortedQNames.size()) + (bIncludeUnreportedValue ? 1 : 0)];
		members = sortedQNames.toArray(members);
	}

	@Override
	public QName[] getMembers() {
		return members == null ? new QName[getMembersCount()] : members;
	}

	@Override
	public int getMembersCount() {
		return members == null ? (bIncludeUnreportedValue ? 1 : 0) : members.length;
	}

	@Override
	public DimensionAndMemberQNamesPair getMember(XBRLStructuralTable structuralTable, CellHeader[] moduleCombiHeaders) {
		for (int t=0; t<moduleCombiHeaders.length; t++) {
			CellHeader ch = moduleCombiHeaders[t];
			if (ch!=null) {
				CellHeader r = ch.findAspect(this, null);
				if (r != null) {
					int indexNumber = r.getIndexNumber();
					if (indexNumber<0) return null;
					QName[] array = getMembers();
					if (indexNumber>=array.length) return null;
					QName qname = array[indexNumber];					
					// The member is null at the unreported slot; the pair still carries the
					// dimension.
					return new DimensionAndMemberQNamesPair(getDimension(), qname);
				}
			}
		}
		return null;
	}

	@Override
	public void resetNode() {
		// Do Nothing
	}

	@Override
	public String getLabel(CellHeader ch) {
		int indexNumber = ch.getIndexNumber();
		if (indexNumber<0) return "Invalid index value "+indexNumber;
		QName[] array = getMembers();
		if (indexNumber>=array.length) return "Invalid index value "+indexNumber;
		QName qname = array[indexNumber];
		XMLElementDefinition member = dts.getConcept(qname);
		// A member with no concept in the container falls back to a string form of its QName.
		return member==null?XMLTools.qnameToString2(qname):LabelsProviderInstance.getLabelsProvider().getLabel(member);
	}

	@Override
	public void clear() {
		dts = null;
		members = null;
	}

}
