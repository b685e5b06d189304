/*
 * Wraps Saxon's format-number as an xfi function that accepts either a picture alone or a value
 * and a picture. checkArguments normalises the incoming arguments to exactly two. It then binds
 * the wrapped FormatNumber to the static context, the two-argument format-number entry, the xfi
 * function name and those arguments. Evaluation passes the first item of each argument to it and
 * returns the formatted string.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidPictureSyntax;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.functions.FormatNumber;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;

public class XFI_format_number
  extends XFFunctionMultiArguments
{
  private static final long serialVersionUID = -54142617699298928L;
  /**
   * Delegate that does the formatting; it is bound only once checkArguments has resolved the
   * arguments.
   */
  private FormatNumber fnFunction;
  
  public XFI_format_number()
  {
    this.fnFunction = new FormatNumber();
  }
  
  /**
   * Resolution runs once: after it succeeds, argumentsResolved makes later calls return at once.
   * Incoming counts other than 1 or 2 leave argumentsResolved false, so no argument checks run and
   * the delegate is not bound.
   */
  public void checkArguments(ExpressionVisitor arg0)
    throws XPathException
  {
    if (this.argumentsResolved == true) {
      return;
    }
    if (arg0 != null) {
      checkArgumentCount(getDetails().minArguments, getDetails().maxArguments);
    }
    if (this.incomingArguments != null)
    {
      this.argument = new Expression[2];
      switch (this.incomingArguments.length)
      {
      case 1: 
        // only the picture was given: the value defaults to NaN
        this.argument[0] = Literal.makeLiteral(DoubleValue.NaN, getContainer());
        
        this.argument[1] = this.incomingArguments[0];
        this.argumentsResolved = true;
        break;
      case 2: 
        this.argument[0] = this.incomingArguments[0];
        this.argument[1] = this.incomingArguments[1];
        this.argumentsResolved = true;
        break;
      }
    }
    if (this.argumentsResolved == true)
    {
      for (int ii = 0; ii < this.argument.length; ii++) {
        checkArgument(ii, arg0);
      }
      // The delegate gets the built-in two-argument format-number entry but reports itself under
      // the xfi namespace name.
      StandardFunction.Entry oFormatNumber = StandardFunction.getFunction("format-number", 2);
      
      this.fnFunction.bindStaticContext(arg0.getStaticContext());
      this.fnFunction.setDetails(oFormatNumber);
      this.fnFunction.setFunctionName(new StructuredQName("xfi", "http://www.xbrl.org/2008/function/instance", "format-number"));
      this.fnFunction.setArguments(this.argument);
      this.fnFunction.checkArguments(arg0);
    }
  }
  
  public Item evaluateItem(XPathContext context)
    throws XPathException
  {
    StringValue retval = new StringValue(evaluateAsString(context));
    
    return retval;
  }
  
  public CharSequence evaluateAsString(XPathContext context)
    throws XPathException
  {
    SequenceIterator[] oArgIters = new SequenceIterator[2];
    oArgIters[0] = this.argument[0].iterate(context);
    oArgIters[1] = this.argument[1].iterate(context);
    Sequence[] oArgValues = new Sequence[2];
    // Only the first item of each argument is used, and an empty value argument is passed on as
    // the empty sequence.
    oArgValues[0] = oArgIters[0].next();
    if (oArgValues[0] == null) {
      oArgValues[0] = EmptySequence.getInstance();
    }
    oArgValues[1] = oArgIters[1].next();
    try
    {
      Item oRetval = this.fnFunction.call(context, oArgValues);
      
      return oRetval.getStringValueCS();
    }
    catch (XPathException e)
    {
      throw new XFIEInvalidPictureSyntax(e.getMessage());
    }
  }
}
