package com.elbeno.xbrl.om.ixbrl.ixv;

import com.elbeno.xbrl.om.ixbrl.IXFunction;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.QNameValue;

/**
 * Checks whether a value is acceptable input for a given format.
 */
public class IXV_validateFormattedValue extends IXFunction
{

  @Override
  public Item evaluateItem(XPathContext context) throws XPathException
  {
    // Returns true if the value of argument 2 is a valid representation (not necessarily canonical) of the format indicated by argument 1. 
    QNameValue formatQName = (QNameValue)this.argument[0].evaluateItem(context);
    AtomicValue value = (AtomicValue)this.argument[1].evaluateItem(context);
    // The third argument is always null from this function; the result is one of the shared
    // boolean singletons.
    return (this.getIXBRLProcessor().isFormatValueValid(formatQName, value, null)) ? BooleanValue.TRUE : BooleanValue.FALSE;
  }


}
