/*
 * Implements a boolean XPath function that is true only when the period node from getPeriodNode
 * contains a forever element in the XBRL 2003 instance namespace.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.instance.XBRLPeriod;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class XFI_is_forever_period
  extends XFI_is_period_function
{
  private static final long serialVersionUID = -1669944839183228190L;
  
  public Item evaluateItem(XPathContext context)
    throws XPathException
  {
    XBRLPeriod oPeriod = getPeriodNode(context);
    return BooleanValue.get(oPeriod.getElement("forever", "http://www.xbrl.org/2003/instance") != null);
  }
}
