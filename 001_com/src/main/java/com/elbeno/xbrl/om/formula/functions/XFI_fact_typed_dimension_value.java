/*
 * Implements an XPath function returning the content of a typed dimension on a fact; the first
 * argument must be a fact item and the second a dimension QName. evaluateItem checks the fact and
 * converts the QName to javax form. getTypedDimensionValue then takes the dimensions processor
 * from the DTS container, creating one if none is registered, resolves the dimension and looks its
 * value up in the fact's dimension data. Non-fact arguments raise XPTY0004 naming the node.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidTypedDimensionQName;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;

public class XFI_fact_typed_dimension_value extends XFI_fact_dim_container_remainder
{
  private static final long serialVersionUID = 5628556437381750054L;
  
  public Item evaluateItem(XPathContext context) throws XPathException
  {
    Item oFactItem = this.argument[0].evaluateItem(context);
    if (oFactItem instanceof XBRLFactItem)
    {
      QNameValue dimName = (QNameValue)this.argument[1].evaluateItem(context);
      return getTypedDimensionValue((XBRLFactItem)oFactItem, XMLTools.javaxQName(dimName));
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
  
  public Item getTypedDimensionValue(XBRLFactItem oFactItem, QName oDimName)
    throws XPathException
  {
    // The processor registered under "XBRLDimensions" is reused when present. Licensing or
    // validation failures while creating one are rewrapped as XPathException with the cause kept.
    XDTProcessor dp = (XDTProcessor)getDTSContainer().getProcessor("XBRLDimensions");
    if (dp == null) {
      try
      {
        dp = XDTProcessor.create(getDTSContainer());
      }
      catch (LicenseVerificationException e)
      {
        throw new XPathException("During the evaluation of fact-typed-dimension-value, the following exception has been received.", e);
      }
      catch (XBRLValidationException e)
      {
        throw new XPathException("During the evaluation of fact-typed-dimension-value, the following exception has been received.", e);
      }
    }
    XDTDimension oDimension = dp.getDimension(oDimName);
    if (oDimension == null) {
      // An unknown dimension QName raises the function-specific invalid typed dimension error
      // instead of giving an empty result.
      throw new XFIEInvalidTypedDimensionQName(oDimName);
    }
    // The dimension data maps are looked up by the QName of the dimension's item, not by the
    // argument QName as passed.
    QName qName = oDimension.getItem().getQName();
    
    // Dimension data is read with mode 3 first, and with mode 4 only if the key is absent there,
    // so the first hit wins. When neither map holds the dimension, null is returned.
    Map dims = dp.getDimData(oFactItem, 3, false);
    if (dims.containsKey(qName)) {
      return (XMLFragment)dims.get(qName);
    }
    dims = dp.getDimData(oFactItem, 4, false);
    if (dims.containsKey(qName)) {
      return (XMLFragment)dims.get(qName);
    }
    return null;
  }
}
