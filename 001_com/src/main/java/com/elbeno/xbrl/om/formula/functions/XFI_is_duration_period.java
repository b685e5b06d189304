/*
 * Implements a boolean XPath function on the period node from getPeriodNode. It is true when the
 * period holds a startDate or forever element in the XBRL 2003 instance namespace, so a period
 * with neither gives false.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.instance.XBRLPeriod;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class XFI_is_duration_period
  extends XFI_is_period_function
{
  private static final long serialVersionUID = -5387604702683583566L;
  
  public Item evaluateItem(XPathContext context)
    throws XPathException
  {
    XBRLPeriod oPeriod = getPeriodNode(context);
    if (oPeriod.getElement("startDate", "http://www.xbrl.org/2003/instance") != null) {
      return BooleanValue.get(true);
    }
    return BooleanValue.get(oPeriod.getElement("forever", "http://www.xbrl.org/2003/instance") != null);
  }
}
