/*
 * Implements a boolean XPath function testing whether every item of the first sequence has an
 * identical item somewhere in the second. Items are compared with XMLFragment.s_equal2, using the
 * DTS container's equality mode and atomic comparator. The second argument is iterated afresh for
 * each first item, and the scan stops at the first unmatched item. An empty first sequence yields
 * true.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class XFI_identical_node_set
  extends XFFunction
{
  private static final long serialVersionUID = -6778066356680917272L;
  
  public Item evaluateItem(XPathContext context)
    throws XPathException
  {
    SequenceIterator it1 = this.argument[0].iterate(context);
    Item oSecondArgItem = null;
    boolean bRetval = true;
    DTSContainer oDTS = getDTSContainer();
    Item oFirstArgItem = null;
    // every node of the first sequence must have an identical node in the second one
    while (((oFirstArgItem = it1.next()) != null) && (bRetval))
    {
      SequenceIterator it2 = this.argument[1].iterate(context);
      oSecondArgItem = null;
      bRetval = false;
      while (((oSecondArgItem = it2.next()) != null) && (!bRetval)) {
        if (XMLFragment.s_equal2(oFirstArgItem, oSecondArgItem, oDTS.sEqualMode(), oDTS, oDTS.getAtomicComparator())) {
          bRetval = true;
        }
      }
    }
    return BooleanValue.get(bRetval);
  }
}
