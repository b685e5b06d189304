/*
 * Binds a formula filter to the table processor that owns it and to the complement flag of the
 * relationship that linked it. Instances are made only through createFilterUse. Sorting defers to
 * the processor's filter ordering, so two uses compare as their filters do.
 */
package com.elbeno.xbrl.om.table;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.formula.filters.XBRLFormulaFilter;

import javax.xml.namespace.QName;

public class XBRLFilterUse implements Comparable<XBRLFilterUse> {
	private XBRLFormulaFilter filter;
	private XBRLTableProcessor proc;
	private boolean complement;
	
	private XBRLFilterUse() {
		
	}
	
	public static XBRLFilterUse createFilterUse(XBRLTableProcessor ownerProc, XBRLRelationship relationship, XBRLFormulaFilter filter) {
		XBRLFilterUse filterUse = new XBRLFilterUse();
		filterUse.proc = ownerProc;
		filterUse.filter = filter;
		// A missing attribute, or any value other than "1" or a case-insensitive "true" (surrounding whitespace ignored), gives false.
		String complementValue = relationship.getAttributeValue(new QName("complement"));
		filterUse.complement = complementValue != null && ("true".equalsIgnoreCase(complementValue.trim()) || "1".equals(complementValue.trim()));
		return filterUse;
	}

	/**
	 * @return the filter
	 */
	public XBRLFormulaFilter getFilter() {
		return filter;
	}
	
	/**
	 * @return the complement
	 */
	public boolean isComplement() {
		return complement;
	}

	@Override
	public int compareTo(XBRLFilterUse o) {
		// proc is set by createFilterUse, the only way to build an instance, so the processor's
		// comparator is always reachable here.
		return proc.getFilterOrderInstance().compare(this.getFilter(), o.getFilter());
	}
}
