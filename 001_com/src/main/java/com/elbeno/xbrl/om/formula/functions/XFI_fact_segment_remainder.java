/*
 * Implements an XPath function that takes one fact argument and returns, as a sequence, the
 * remainder of the segment of the fact's context entity, as computed by the inherited
 * getRemainder. Any other item raises the XPath type error XPTY0004 naming the node.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class XFI_fact_segment_remainder extends XFI_fact_dim_container_remainder
{
  private static final long serialVersionUID = -2204610494848085715L;
  
  public SequenceIterator iterate(XPathContext context) throws XPathException
  {
    Item oFactItem = this.argument[0].evaluateItem(context);
    if (oFactItem instanceof XBRLFactItem)
    {
      return getRemainder(((XBRLFactItem)oFactItem).getContext().getEntity().getSegment());
    }
    // Items that are not facts are cast to XMLFragment to build a prefix:localName label for the
    // message, or the local name alone when the prefix is null or empty.
    String sNodename = ((XMLFragment)oFactItem).getNodeName().getPrefix();
    if (sNodename == null || sNodename.length() == 0) {
      sNodename = "";
    } else {
      sNodename = sNodename + ":";
    }
    sNodename = sNodename + ((XMLFragment)oFactItem).getNodeName().getLocalPart();
    throw new XPathException("The node '" + sNodename + "' is not an XBRL Fact item!", "XPTY0004");
  }
}
