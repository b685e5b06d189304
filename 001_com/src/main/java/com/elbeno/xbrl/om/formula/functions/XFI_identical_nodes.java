/*
 * Implements a boolean XPath function comparing two sequences position by position with
 * XMLFragment.s_equal2, using the DTS container's equality mode and atomic comparator. It returns
 * false at the first mismatch.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class XFI_identical_nodes
  extends XFFunction
{
  private static final long serialVersionUID = 3995299079359640418L;
  
  public Item evaluateItem(XPathContext context)
    throws XPathException
  {
    SequenceIterator it1 = this.argument[0].iterate(context);
    SequenceIterator it2 = this.argument[1].iterate(context);
    Item oFirstArgItem = null;
    Item oSecondArgItem = null;
    DTSContainer oDTS = getDTSContainer();
    while ((oFirstArgItem = it1.next()) != null)
    {
      oSecondArgItem = it2.next();
      if (!XMLFragment.s_equal2(oFirstArgItem, oSecondArgItem, oDTS.sEqualMode(), oDTS, oDTS.getAtomicComparator())) {
        return BooleanValue.FALSE;
      }
    }
    // Once the first sequence is used up, any item left in the second makes the lengths differ and
    // the result false.
    oSecondArgItem = it2.next();
    if (oSecondArgItem != null) {
      return BooleanValue.FALSE;
    }
    return BooleanValue.TRUE;
  }
}
