/*
 * Builds and copies XPath function calls whose implementation is found by name and argument count
 * in four function libraries. Each instance keeps the table processor it was created with.
 * makeSystemFunction finds the library entry and creates its implementation class. It then sets
 * the details, qualified name, arguments and processor on the new call. copy rebuilds the call
 * through the same factory, so the processor is carried over to the copy.
 */
package com.elbeno.xbrl.om.rstable;

import com.elbeno.xbrl.om.FunctionCallWithDetails;
import com.elbeno.xbrl.om.formula.functions.RSStandardFunction;
import com.elbeno.xbrl.om.formula.functions.XFFStandardFunction;
import com.elbeno.xbrl.om.formula.functions.XFIStandardFunction;
import com.elbeno.xbrl.om.formula.functions.XFMStandardFunction;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

public class RSTableFunction extends FunctionCallWithDetails
{
	private RSTableProcessor rstp = null;
	

    public static FunctionCall makeSystemFunction(String name, Expression[] args, RSTableProcessor rstp)
    {
    	// The search order is instance functions, then formula, then support, then math. The first
    	// library with an entry for this name and argument count wins, and ns holds that library's
    	// namespace.
    	String ns = "http://www.xbrl.org/2008/function/instance";		// default namespace

    	StandardFunction.Entry details = XFIStandardFunction.getFunction(name, args.length);
    	if (details == null)			// if we do not have it registered, we try the other libraries
    	{
    		ns = "http://www.xbrl.org/2010/function/formula";
    		details = XFFStandardFunction.getFunction(name, args.length);
    		if (details == null)
    		{
    			ns = "http://www.reportingstandard.com/FormulaProcessor/SupportFunctionslibrary";
    			details = RSStandardFunction.getFunction(name, args.length);
    	    	if (details == null)			// if we do not have it registered, we try the math functions
    	    	{
    	    		ns = "http://www.xbrl.org/2008/function/math";
    	    		details = XFMStandardFunction.getFunction(name, args.length);
    	    	}
    		}
    	}
    	// If no library has the name with this argument count, the method returns null instead of
    	// throwing.
    	if (details == null)
    	{
    		return null;
    	}

    	RSTableFunction fcwd;
    	try {
    		Class implementationClass = details.implementationClass;
    		// The cast requires the registered implementation class to extend RSTableFunction. If
    		// the class cannot be instantiated or accessed, the caught exceptions turn the failure
    		// into null.
    		fcwd = (RSTableFunction) implementationClass.newInstance();
    		fcwd.setDetails(details);
    		fcwd.setFunctionName(new StructuredQName("", ns, name));
    		fcwd.setArguments(args);
    		fcwd.setRSTableProcessor(rstp);
    	} catch (IllegalAccessException e) {
    		return null;
    	} catch (InstantiationException e) {
    		return null;
    	}
        return fcwd;
    }

@Override
	public ItemType getItemType() {
		if (details == null) {
			return AnyItemType.getInstance();
		} else {
			ItemType t = details.itemType;
			// SAME_AS_FIRST_ARGUMENT takes the result type from the first argument's static type.
			// For example, such a function called with a string argument reports a string item
			// type. With no arguments it falls back to any item.
			if (t == XFIStandardFunction.SAME_AS_FIRST_ARGUMENT) {
				if (argument.length > 0) {
					return argument[0].getItemType();
				} else {
					return AnyItemType.getInstance();
				}
			} else {
				return t;
			}
		}
	}

	/**
     * Copy an expression. This makes a deep copy.
     * 
     * @return the copy of the original expression
     */
    @Override
    public Expression copy() {
        // The arguments are deep-copied first, so the new call shares no expression nodes with
        // this one.
        Expression[] a2 = new Expression[argument.length];
        for (int i = 0; i < argument.length; i++) {
            a2[i] = argument[i].copy();
        }
        // The factory repeats the library lookup and hands the processor over. If the lookup
        // fails, it returns null, which becomes an UnsupportedOperationException here.
        FunctionCall fc = RSTableFunction.makeSystemFunction(details.name, a2, getRSTableProcessor());
        if (fc == null) {
            throw new UnsupportedOperationException("copy");
        }
        return fc;
    }

	public void setRSTableProcessor(RSTableProcessor rstp)
	{
		this.rstp = rstp;
	}
	
	public RSTableProcessor getRSTableProcessor()
	{
		return rstp;
	}
}
