/*
 * Implements an XPath function returning the facts of the instance reached from the context,
 * flattened so that facts nested in a tuple follow that tuple. An implicit filter optimizer, when
 * present, can do three things: supply a cached RAW list, narrow the starting facts through
 * pre-filters, and apply variable-set and implicit filters to each fact. The resulting list is
 * stored back in the optimizer under RAW and then returned as a ListIterator.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.util.XFIImplicitFilterOptimizer;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

public class XFI_facts_in_instance
  extends XFI_ImplicitFilterOptimizableImpl
{
  private static final long serialVersionUID = 2273746851990013426L;
  
  public SequenceIterator iterate(XPathContext context)
    throws XPathException
  {
    XBRLInstanceRootNode oRootNode = getRootNode("xfi:facts-in-instance(...)", context);
    
    Object retval = null;
    XFIImplicitFilterOptimizer oOptimizer = getOptimizer();
    // A cached list from the optimizer skips the walk over the instance.
    if (oOptimizer != null) {
      retval = oOptimizer.getOptimizedListIterator(XFIImplicitFilterOptimizer.Type.RAW);
    }
    if (retval == null)
    {
      retval = new LinkedList();
      Iterator oIter = null;
      // With pre-variable-set filters enabled, the optimizer picks the starting facts. Otherwise
      // the root node's own iterator is walked.
      if ((oOptimizer != null) && (oOptimizer.getOptimizationMode().contains(XFIImplicitFilterOptimizer.Mode.PREVARIABLESETFILTERS))) {
        oIter = oOptimizer.checkPreFilter(oRootNode);
      } else {
        oIter = oRootNode.iterator();
      }
      try
      {
        addIterator(oIter, (List)retval, oOptimizer);
      }
      catch (XFValidationException e)
      {
        throw new XPathException(e);
      }
    }
    else if ((oOptimizer != null) && (!oOptimizer.isOptimizedSet()))
    {
      List<Item> filteredList = new LinkedList();
      boolean bFilterImplicit = oOptimizer.getOptimizationMode().contains(XFIImplicitFilterOptimizer.Mode.IMPLICIT);
      try
      {
        for (Item oItem : (List<Item>)retval) {
          if ((!(oItem instanceof XBRLFact)) || (!bFilterImplicit) || (oOptimizer.checkImplicitFiltering((XBRLFact)oItem))) {
            filteredList.add(oItem);
          }
        }
      }
      catch (XFValidationException e)
      {
        throw new XPathException(e);
      }
      retval = filteredList;
    }
    if (oOptimizer != null) {
      oOptimizer.setOptimizedListIterator((List)retval, XFIImplicitFilterOptimizer.Type.RAW);
    }
    ListIterator retval2 = new ListIterator((List)retval);
    
    return retval2;
  }
  
  /**
   * Appends each fact before recursing into it, so a tuple precedes its children. Blank and dead
   * facts are skipped entirely, tuple children included. A fact is added only if it passes the
   * variable-set filters (when that mode is on) and then implicit filtering (when that mode is
   * on). For example, a tuple rejected by the filters is not added, but its children are still
   * visited.
   */
  private void addIterator(Iterator<XBRLFact> oIter, List<Item> retval, XFIImplicitFilterOptimizer oOptimizer)
    throws XFValidationException
  {
    boolean bPreFiltered = (oOptimizer != null) && (oOptimizer.getOptimizationMode().contains(XFIImplicitFilterOptimizer.Mode.VARIABLESETFILTERS));
    boolean bFilterImplicit = (oOptimizer != null) && (oOptimizer.getOptimizationMode().contains(XFIImplicitFilterOptimizer.Mode.IMPLICIT));
    while (oIter.hasNext())
    {
      XBRLFact oItem = oIter.next();
      if ((!oItem.isBlank()) && (!oItem.isDead()))
      {
        boolean bInsert = true;
        if (bPreFiltered) {
          bInsert = oOptimizer.checkFilters(oItem);
        }
        if (bInsert)
        {
          if (bFilterImplicit) {
            bInsert = oOptimizer.checkImplicitFiltering(oItem);
          }
          if (bInsert) {
            retval.add(oItem);
          }
        }
        // tuples contribute their nested facts as well
        if ((oItem instanceof XBRLFactTuple)) {
          addIterator(((XBRLFactTuple)oItem).iterator(), retval, oOptimizer);
        }
      }
    }
  }
}
