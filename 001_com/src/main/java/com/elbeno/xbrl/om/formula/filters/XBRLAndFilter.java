/*
 * Combines sub-filters, linked from this resource by boolean-filter arcs, into one XPath
 * conjunction. Each arc can mark its sub-filter as complemented, which wraps it in not(), or as
 * covering, which adds its aspects to this filter's aspects. When a sub-filter cannot be compiled
 * yet, compilation is deferred, and getXPathTerm tries again later. The aspects, variables, DTS
 * dependence and distinct DTS values are all derived from the sub-filters gathered during the last
 * compile.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;

public class XBRLAndFilter extends XBRLFormulaFilterBase
  implements XBRLLogicalOpFilter
{

  /**
   * Field serialVersionUID. (value is 2085505863205283670)
   */
  private static final long serialVersionUID = 2085505863205283670L;

  /**
   * bComplement and bCover come from the arc's complement and cover attributes; each defaults to
   * false when absent.
   */
  private static class SubFilter
  {
    XBRLFormulaFilter filter;
    boolean bComplement;
    boolean bCover;
  };

  public static final QName resourceName = new QName(
      "http://xbrl.org/2008/filter/boolean", "andFilter", "bf");
  private String xpathTerm = null;
  private Vector<SubFilter> vRelatedFilters = new Vector<SubFilter>();

  /**
   * @throws XFValidationException
   */
  public XBRLAndFilter(XBRLFormulaProcessor processor, XBRLResource res)
      throws XFValidationException
  {
    super(processor, res);
  }

  @Override
  public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> allfilters)
      throws XFValidationException
  {
    XBRLArcroleType tfilter = this.getProcessor().getBooleanFilterArcroleType();
    // Without the boolean-filter arcrole the filter counts as compiled, but xpathTerm stays null.
    if (tfilter == null)
    {
      //TODO: check if it is really a illegal condition.
      // here maybe needs not to issue a warning as they switch is 'on'
      // by assuming that it is a problem means that XBRLMM in not supported
      // (xbrlmm-filter)
      bDelayedCompilation = false;
      return true;
    }
    {
      // Cleared on each attempt, since an earlier deferred attempt may have left a partial list.
      vRelatedFilters.clear();
      for (Iterator iter = getFromRelationships(tfilter); iter
          .hasNext();)
      {
        XBRLRelationship rel = (XBRLRelationship) iter.next();
        XBRLResource from = (XBRLResource) rel.getTo();
        // A target that supports delayed compilation is compiled first; if it is still uncompiled,
        // this filter defers and returns false.
        if (from instanceof XBRLDelayedCompilationFilter)
        {
          XBRLDelayedCompilationFilter comp = (XBRLDelayedCompilationFilter) from;
          comp.compileFilter();
          if (!comp.isCompiled())
          {
            bDelayedCompilation = true;
            return false;
          }
        }

        if (from instanceof XBRLFormulaFilter)
        {
          SubFilter sfilter = new SubFilter();
          sfilter.filter = (XBRLFormulaFilter) from;
          sfilter.bComplement = rel.getAttributeBooleanValue(new QName(
              "complement"), false);
          sfilter.bCover = rel.getAttributeBooleanValue(new QName("cover"),
              false);
          vRelatedFilters.add(sfilter);
        }
        else
        {
          bDelayedCompilation = true;
          return false;
        }
      }
      //xpath join

      StringBuilder b = new StringBuilder();
      // Two sub-filters A and B, with B complemented, give "((A) and ( not(B)))"; with no
      // sub-filters the term is "()".
      b.append("(");
      for (SubFilter xfilter : vRelatedFilters)
      {
        // TODO: collect Complement
        if (b.length() > 1)
          b.append(" and (");
        else
          b.append("(");
        //TODO: prioritize by complexity
        if (xfilter.bComplement)
          b.append(" not(");
        b.append(xfilter.filter.getXPathTerm(allfilters));
        if (xfilter.bComplement)
          b.append(")");
        b.append(")");
      }
      b.append(")");
      this.xpathTerm = b.toString(); //store for later
    }
    bDelayedCompilation = false;
    return true;
  }

  @Override
  public void collectVariables(Collection<QName> WFVar, Collection<net.sf.saxon.s9api.QName> varsLevel)
  {
    for (SubFilter xfilter : vRelatedFilters)
      xfilter.filter.collectVariables(WFVar,varsLevel);
  }

  @Override
  public Set<Aspect> getRelatedAspect()
  {
	    HashSet<Aspect> set= new HashSet<Aspect>(); 
	    for (SubFilter xfilter : vRelatedFilters)
	    {
	    	// Only sub-filters whose arc sets cover contribute aspects, so with no covering
	    	// sub-filter the set is empty.
	    	if (xfilter.bCover)
	    		set.addAll(xfilter.filter.getRelatedAspect());
	    }
	    return set;
        // work diferent to the other filters
  }

  @Override
  public String getXPathTerm(Collection<net.sf.saxon.s9api.QName> qset) throws XFValidationException
  {
    // A deferred filter is compiled again here, using the variable names passed in, and it stays
    // deferred for as long as compilation fails.
    if (bDelayedCompilation)
    {
      this.bIsCompiled = compileFilter(qset);
      this.bDelayedCompilation = !bIsCompiled;
    }
    return xpathTerm;

  }

  @Override
  public int getFilterWeight()
  {
    return this.getProcessor().getFilterOrderInstance().getFilterWeight(
        this.getClass());
  }
  
  @Override
  public boolean isDTSDependantOnly() {
	  // True only when every sub-filter depends on the DTS alone, and therefore also true when
	  // there are no sub-filters.
	  for (SubFilter xfilter : vRelatedFilters)
		{
		  // FIXME: is it right? Use all combinations try work, all or nothing.
		  if (!xfilter.filter.isDTSDependantOnly() )
		    return false;
		}
    return true;
  }

  @Override
  public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
	  // Unites the sub-filters' values in order, and the linked set drops duplicates.
	  Collection<Object> selected=new LinkedHashSet<Object>();
	  for (SubFilter xfilter : vRelatedFilters)
	  {
		selected.addAll(xfilter.filter.getAspectDistinctValuesFromDTS());
	  }
	return selected;
  }
}
