/*
 * Implements an XPath function listing, as QName values, those dimensions of a fact's context
 * whose dimension type code is 2, in the order FContext reports them. The fact is wrapped in an
 * FContext to enumerate its dimensions, and each dimension is classified through the dimensions
 * processor already registered on the DTS container. Non-fact arguments raise XPTY0004 naming the
 * node as prefix:localName.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

public class XFI_fact_typed_dimensions extends XFFunction
{
  public SequenceIterator iterate(XPathContext context)
    throws XPathException
  {
    Item oFactItem = this.argument[0].evaluateItem(context);
    if (oFactItem instanceof XBRLFactItem)
    {
      FContext oCon = new FContext((XBRLFactItem)oFactItem);
      XDTProcessor dp = (XDTProcessor)getDTSContainer().getProcessor("XBRLDimensions");
      List retval = new ArrayList();
      for (QName dim : oCon.getDimensions()) {
        if (dp.getDimension(dim).getDimensionType() == 2) {
          retval.add(XMLTools.qnameValue(dim));
        }
      }
      return new ListIterator(retval);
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
