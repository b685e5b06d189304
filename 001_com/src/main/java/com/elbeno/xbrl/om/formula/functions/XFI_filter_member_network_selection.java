/*
 * Implements an XPath function selecting members from a dimension's member network. Its arguments
 * are a dimension QName, a member QName, and link role, arc role and axis strings. The dimension
 * is resolved through the dimensions processor on the DTS container, which is created if none is
 * registered. The selection itself is delegated to the dimension, and a non-null result is stored
 * in the formula processor's filter member cache and returned as a sequence.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEAmbiguousFilterMemberNetwork;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidDimensionQName;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEUnrecognisedExplicitDimensionValueQName;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.om.xdt.errors.XDTAmbiguousFilterMemberNetwork;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.ArrayList;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

public class XFI_filter_member_network_selection
  extends XFFunction
{
  private static final long serialVersionUID = -4563354529518079177L;
  
  public SequenceIterator iterate(XPathContext context)
    throws XPathException
  {
    QNameValue oDimension = (QNameValue)this.argument[0].evaluateItem(context);
    
    XDTProcessor dp = (XDTProcessor)getDTSContainer().getProcessor("XBRLDimensions");
    // If creation fails, the stack trace is printed and dp stays null. This then surfaces as an
    // invalid dimension QName error for the first argument.
    if (dp == null) {
      try
      {
        dp = XDTProcessor.create(getDTSContainer());
      }
      catch (LicenseVerificationException e)
      {
        e.printStackTrace();
        dp = null;
      }
      catch (XBRLValidationException e)
      {
        e.printStackTrace();
        dp = null;
      }
    }
    XDTDimension oDim = dp != null ? dp.getDimension(XMLTools.javaxQName(oDimension)) : null;
    if (oDim == null) {
      throw new XFIEInvalidDimensionQName(XMLTools.javaxQName(oDimension));
    }
    QNameValue oMember = (QNameValue)this.argument[1].evaluateItem(context);
    StringValue oLinkRole = (StringValue)this.argument[2].evaluateItem(context);
    StringValue oArc = (StringValue)this.argument[3].evaluateItem(context);
    StringValue oAxis = (StringValue)this.argument[4].evaluateItem(context);
    
    ArrayList retval = null;
    // An ambiguous network reported by the dimension layer is rethrown as the function-level
    // ambiguity error, carrying the same message.
    try
    {
      retval = oDim.filter_member_network_selection(oMember, oLinkRole, oArc, oAxis);
    }
    catch (XDTAmbiguousFilterMemberNetwork e)
    {
      throw new XFIEAmbiguousFilterMemberNetwork(e.getMessage());
    }
    // A null selection raises the unrecognised explicit dimension value error only when the
    // DefaultsApplicancy property equals "Defaults-NOT-apply". Under any other setting the
    // function returns an empty sequence.
    if (retval == null)
    {
      String sApplicancy = getDTSContainer().getProperties().getProperty("http://www.reportingstandard.com/DimensionsProcessor/DefaultsApplicancy");
      if (sApplicancy.equals("Defaults-NOT-apply")) {
        throw new XFIEUnrecognisedExplicitDimensionValueQName(XMLTools.javaxQName(oDimension), XMLTools.javaxQName(oMember), oLinkRole.toString(), oArc.toString(), oAxis.toString());
      }
    }
    else
    {
      getFormulaProcessor().getFilterMemberCache().cachePut(oMember, oLinkRole, oArc, oAxis, retval);
      return new ListIterator(retval);
    }
    return EmptyIterator.getInstance();
  }
  
  /**
   * typeCheck and optimize both return this unchanged, so the call is left as built and is
   * evaluated at run time.
   */
  public Expression typeCheck(ExpressionVisitor arg0, ContextItemStaticInfo arg1)
    throws XPathException
  {
    return this;
  }
  
  public Expression optimize(ExpressionVisitor arg0, ContextItemStaticInfo arg1)
    throws XPathException
  {
    return this;
  }
}
