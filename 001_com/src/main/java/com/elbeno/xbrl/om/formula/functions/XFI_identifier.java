/*
 * Implements an XPath function returning the identifier node of a fact's context entity. Any
 * argument that is not a fact item raises XPTY0004 naming the node as prefix:localName, or by its
 * local name alone when the prefix is null or empty.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class XFI_identifier
  extends XFFunction
{
  private static final long serialVersionUID = 863809153315433367L;
  
  public Item evaluateItem(XPathContext context)
    throws XPathException
  {
    Item oFactItem = this.argument[0].evaluateItem(context);
    if (oFactItem instanceof XBRLFactItem) {
      return ((XBRLFactItem)oFactItem).getContext().getEntity().getIdentifierNode();
    }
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
