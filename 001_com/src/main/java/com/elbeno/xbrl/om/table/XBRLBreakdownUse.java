/*
 * Pairs a breakdown with the axis and order taken from the relationship that links it. Such pairs
 * sort by relationship order first and then by the breakdown's resource identifier.
 */
package com.elbeno.xbrl.om.table;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.table.definition.XBRLBreakdown;

import javax.xml.namespace.QName;

public class XBRLBreakdownUse implements Comparable<XBRLBreakdownUse> {
	public static final QName axis = new QName("","axis","");
	private XBRLBreakdown breakdown;
	private Axis _axis;
	/**
	 * Defaults to 1.0, but createBreakdownUse always replaces it with the relationship's order.
	 */
	private Double order = 1.0;

	public static XBRLBreakdownUse createBreakdownUse(XBRLRelationship relationship, XBRLBreakdown breakdown) {
		XBRLBreakdownUse use = new XBRLBreakdownUse();
		
		use.breakdown = breakdown;
		use._axis = Axis.getValueFromString(relationship.getAttributeValue(axis));
		use.order = relationship.getOrder();
		
		return use;
	}

	@Override
	public int compareTo(XBRLBreakdownUse other) {
		int relsOrder = this.order.compareTo(other.order);

		if (relsOrder != 0)
			return relsOrder;

		// Equal orders, for example two uses both at 1.0, fall back to comparing resource
		// identifiers as strings, so ties still sort the same way each time.
		String id1 = XBRLResource.getResourceIdentifier(breakdown);
		String id2 = XBRLResource.getResourceIdentifier(other.breakdown);

		int thisOrder = id1.compareTo(id2);

		return thisOrder;
	}

	public Axis getAxis() {
		return _axis;
	}

	public XBRLBreakdown getBreakdown() {
		return breakdown;
	}

	public Double getOrder() {
		return order;
	}

	public void resetTable() {
		if (breakdown != null)
			breakdown.resetTable();
	}
}
