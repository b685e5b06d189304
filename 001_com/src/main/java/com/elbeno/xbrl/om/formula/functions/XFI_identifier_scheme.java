/*
 * Implements an XPath function returning the typed value of the scheme attribute of an identifier
 * node. The argument is accepted only when its node name equals XBRLIdentifier.identifier. Any
 * other node raises XPTY0004 naming it as prefix:localName, or by local name alone when it has no
 * prefix.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLIdentifier;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class XFI_identifier_scheme
  extends XFFunction
{
  private static final long serialVersionUID = 5973737645947321137L;
  
  public Item evaluateItem(XPathContext context)
    throws XPathException
  {
    XMLFragment oIdentifierNode = (XMLFragment)this.argument[0].evaluateItem(context);
    if (XBRLIdentifier.identifier.equals(oIdentifierNode.getNodeName())) {
      return oIdentifierNode.getAttributeAtomicValue(XBRLIdentifier.scheme);
    }
    String sNodename = oIdentifierNode.getNodeName().getPrefix();
    if (sNodename == null || sNodename.length() == 0) {
      sNodename = "";
    } else {
      sNodename = sNodename + ":";
    }
    sNodename = sNodename + oIdentifierNode.getNodeName().getLocalPart();
    throw new XPathException("The node '" + sNodename + "' is not an XBRL Identifier!", "XPTY0004");
  }
}
