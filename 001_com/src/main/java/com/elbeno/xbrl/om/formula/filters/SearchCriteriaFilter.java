/*
 * Collects optimizable filters, each marked as plain or complemented, and runs them in the order
 * they were added against the facts classifier that the processor supplies for an instance. All
 * filters share one output set. The run stops as soon as that set is empty, and an iterator over
 * the remaining facts is returned. The set keeps insertion order, so iteration follows the order
 * in which the filters added facts.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.util.XFIImplicitFilterOptimizer;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.table.layout.FactsListClassifier;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Use to collect all optimizable filters.
 */
public class SearchCriteriaFilter
{
	private final static Logger log=Logger.getLogger(XFIImplicitFilterOptimizer.class);
	/**
	 * Kept in the order of the addFilter and addComplementFilter calls, which is the order filter
	 * applies them.
	 */
	private LinkedList <FilterAndComplement>filters=new LinkedList <FilterAndComplement>();

  private XBRLFormulaProcessor proc;
	public SearchCriteriaFilter(XBRLFormulaProcessor proc) {
	  this.proc=proc;
	}

	public boolean isEmpty()
	{
		return filters.isEmpty();
	}

	/**
	 * Pairs a filter with a flag that chooses whether filterComplement or filter is called for it.
	 */
	static public class FilterAndComplement
	{
		IFormulaOptimizableFilter filter;
		boolean isComplement;
		
		public FilterAndComplement(IFormulaOptimizableFilter filter,
				boolean isComplement) {
			super();
			this.filter = filter;
			this.isComplement = isComplement;
		}
	}
	
	public void addFilter(IFormulaOptimizableFilter filter)
	{
		filters.add(new FilterAndComplement(filter,false));
	}

	public void addComplementFilter(IFormulaOptimizableFilter filter)
	{
		filters.add(new FilterAndComplement(filter,true));
	}

	/**
	 * With no filters the loop does nothing, and the returned iterator is over an empty set.
	 */
	public Iterator<XBRLFact>filter(XBRLInstanceRootNode rootNode)
	{
		Set<XBRLFact> aset=new LinkedHashSet<XBRLFact>();
	  FactsListClassifier factsSelector=proc.getFactsSelector(rootNode);

	  // Every filter receives the same set, so later filters work on what earlier ones left in it.
	  for (FilterAndComplement comple : filters)
		{
			if (comple.isComplement)
				comple.filter.filterComplement(factsSelector,aset);
			else
				comple.filter.filter(factsSelector,aset);

			if (aset.isEmpty())
			{
				break; //no fact passes, stop early
			}
		}
		// Compares the surviving count with the instance size; for example, 12 facts left out of
		// 40 logs "Only 12 pass common filters out of 40 facts in total".
		if (log.isTraceEnabled())
		{
			int fsize=aset.size();
			int totalfacts=rootNode.size();
			if (fsize<totalfacts)
				log.trace("Only "+fsize+" pass common filters out of "+totalfacts+" facts in total");
			else
				log.trace("Common filters didn't block any fact");
		}
		
		
		return aset.iterator();
		
	}

}
