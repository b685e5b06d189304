/*
 * Combines several explicit dimension filter uses into one filter. Labels and variable collection
 * are delegated to each use's filter, in vector order. The ordering weight is borrowed from
 * XBRLExplicitDimensionFilter, so the group sorts where a single one would. The processor is taken
 * from the first use and serves the whole group.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.formula.XBRLFilterUse;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLFormulaResource;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.Collection;
import java.util.Set;
import java.util.Vector;

import net.sf.saxon.s9api.QName;

/**
 * Internal filter grouping several explicit dimension filter uses into one.
 */
public class XBRLExplicitDimensionMultiFilter implements XBRLFormulaFilter {

	/**
	 * Grouped uses; their order fixes the label order and the order in which variables are
	 * collected.
	 */
	private Vector<XBRLFilterUse>	packFilters;
	private XBRLFormulaProcessor	processor;

	public XBRLExplicitDimensionMultiFilter(	final Vector<XBRLFilterUse> packFilters) {
		this.packFilters = packFilters;

		// An empty vector leaves processor null, and getProcessor then returns null.
		if (packFilters.size() > 0)
			this.processor = ((XBRLFormulaResource) packFilters.get(0).getFilter()).getProcessor();
	}

	@Override
	public String getXPathTerm(final Collection<QName> xpathNames) throws XFValidationException {
		return null;
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.DIMENSION);
	}

	@Override
	public void collectVariables(	final Collection<javax.xml.namespace.QName> variableNames,
	        								final Collection<QName> xpathNames) {
		for (final XBRLFilterUse f : this.packFilters)
			f.getFilter().collectVariables(variableNames, xpathNames);
	}

	@Override
	public int getFilterWeight() {
		// Uses the explicit dimension filter's class because this class is not in the weight
		// table; its own class would map to 999.
		return this.processor.getFilterOrderInstance().getFilterWeight(XBRLExplicitDimensionFilter.class);
	}

	@Override
	public String getLabel() {
		final StringBuilder sb = new StringBuilder();
		// Labels are joined with underscores: "d1" and "d2" give "d1_d2", and no uses give "".
		for (final XBRLFilterUse f : this.packFilters) {
			if (sb.length() != 0)
				sb.append("_");
			sb.append(f.getFilter().getLabel());
		}
		return sb.toString();
	}

	@Override
	public boolean isDTSDependantOnly() {
	    return false;
    }

	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
	    return null;
    }

	@Override
	public XBRLFormulaProcessor getProcessor() {
	    return processor;
    }
}
