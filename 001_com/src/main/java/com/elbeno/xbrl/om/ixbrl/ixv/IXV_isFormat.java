/*
 * Implements isFormat: evaluates its single QName argument and returns true exactly when the bound
 * inline XBRL processor reports that format as defined.
 */
package com.elbeno.xbrl.om.ixbrl.ixv;

import com.elbeno.xbrl.om.ixbrl.IXFunction;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.QNameValue;

public class IXV_isFormat extends IXFunction
{

  @Override
  public Item evaluateItem(XPathContext context) throws XPathException
  {
    QNameValue formatQName = (QNameValue)this.argument[0].evaluateItem(context);
    return BooleanValue.get(this.getIXBRLProcessor().isFormatDefined(formatQName));
  }

}
