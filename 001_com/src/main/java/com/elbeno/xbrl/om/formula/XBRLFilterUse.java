/*
 * Records how one filter is applied through a relationship: whether it covers aspects, whether it
 * is complemented, and which aspects it covers. Instances come only from createFilterUse. Sorting
 * follows the processor's filter order comparator, and toString gives a short label.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.formula.filters.XBRLFormulaFilter;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

public class XBRLFilterUse implements Comparable<XBRLFilterUse>{

	private XBRLFormulaFilter filter;
	private Set<Aspect> aspectsSet;
	private boolean cover;
	private boolean complement;
	private XBRLFormulaProcessor proc;

	private XBRLFilterUse(){}

	/**
	 * With no relationship the filter counts as covering and not complemented.
	 */
	public static XBRLFilterUse createFilterUse(XBRLFormulaProcessor proc, XBRLRelationship rel, XBRLFormulaFilter filter){
		XBRLFilterUse result=new XBRLFilterUse();
		if (rel==null)
			result.cover=true;
		else
			result.cover=XBRLFilterUse.getCover(rel); 
		result.proc=proc;
		// A non-covering use gets an empty aspect set rather than the filter's related aspects.
		result.aspectsSet=(result.cover ? filter.getRelatedAspect() : new HashSet<Aspect>());
		result.filter=filter;
		if (rel==null)
			result.complement=false;
		else
			result.complement=rel.getAttributeBooleanValue(new QName("complement"), false);  //$NON-NLS-1$
		return result;
	}

	static boolean getCover(XBRLRelationship rel){
		String cover=rel.getAttributeValue(new QName("cover")); 
		// Boolean.valueOf is true only for "true", ignoring case, so "1" or any other text counts
		// as not covering, the same as a missing attribute.
		if (cover!=null) return Boolean.valueOf(cover); 
			else return false;
	}

	public XBRLFormulaFilter getFilter(){
		return filter;
	}

	public Set<Aspect> getAspect() {
		return aspectsSet;
	}

	public boolean isCover(){
		return cover;
	}

	public boolean isComplement(){
		return complement;
	}

	public int compareTo(XBRLFilterUse o) {
		// Compares the filters only, so two uses of the same filter with different cover or
		// complement flags compare as 0.
		return proc.getFilterOrderInstance().compare(this.getFilter(), o.getFilter());
	}

	public String toString() {
		StringBuilder strb=new StringBuilder();
		strb.append(cover ? "Cover" : "Uncover");   //$NON-NLS-1$//$NON-NLS-2$
		strb.append(' ');
		strb.append(complement ? "Complemet " : ""); //$NON-NLS-1$ //$NON-NLS-2$
		strb.append(Aspects.getAspectsText(aspectsSet, this.filter));
		// Trimming drops the trailing space left when the aspects text is empty.
		return strb.toString().trim();
	}
}
