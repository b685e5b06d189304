/*
 * Base class for XPath function calls that carry an Inline XBRL processor. makeSystemFunction
 * looks up a name and arity in four function tables in a fixed order, instantiates the
 * implementing class reflectively, and attaches the table entry, qualified name, arguments and
 * processor. copy rebuilds the call through the same lookup, so the copy keeps its processor.
 */
package com.elbeno.xbrl.om.ixbrl;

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

public abstract class IXFunction extends FunctionCallWithDetails {
    private IIXBRLProcessor ix = null;

    /**
     * The first table holding an entry for the name and argument count wins, and that table's
     * namespace becomes the function's. A name present in both the instance and formula tables
     * therefore resolves to the instance namespace. Null is returned when no table matches or when
     * the class cannot be instantiated.
     */
    public static FunctionCall makeSystemFunction(String name, Expression[] arguments, IIXBRLProcessor ix) {
        String uri = "http://www.xbrl.org/2008/function/instance";
        StandardFunction.Entry details = XFIStandardFunction.getFunction(name, arguments.length);

        if (details == null) {
            uri = "http://www.xbrl.org/2010/function/formula";
            details = XFFStandardFunction.getFunction(name, arguments.length);

            if (details == null) {
                uri = "http://www.reportingstandard.com/FormulaProcessor/SupportFunctionslibrary";
                details = RSStandardFunction.getFunction(name, arguments.length);
                if (details == null) {
                    uri = "http://www.xbrl.org/2008/function/math";
                    details = XFMStandardFunction.getFunction(name, arguments.length);
                }
            }

            if (details == null) {
                return null;
            }
        }

        Class implementationClass = details.implementationClass;
        try {
            // The implementation class must extend IXFunction and have an accessible no-argument
            // constructor. A class of another type throws ClassCastException, which is not caught
            // here.
            IXFunction ixf = (IXFunction) implementationClass.newInstance();
            ixf.setDetails(details);
            ixf.setFunctionName(new StructuredQName("", uri, name));
            ixf.setArguments(arguments);
            ixf.setIXBRLProcessor(ix);
            return ixf;
        } catch (IllegalAccessException e) {
            // we're not authorised to access this class
            return null;
        } catch (InstantiationException e) {
            // for some reason we can't create an instance
            return null;
        }
    }

    @Override
    public ItemType getItemType() {
        if (details == null) {
            return AnyItemType.getInstance();
        }
        ItemType ixfType = details.itemType;
        // For entries whose result type follows the first argument, that argument's static type is
        // returned. A call with no arguments gets the widest item type.
        if (ixfType == XFIStandardFunction.SAME_AS_FIRST_ARGUMENT) {
            if (argument.length > 0) {
                return argument[0].getItemType();
            } else {
                return AnyItemType.getInstance();
            }
        }
        return ixfType;
    }

    @Override
    public Expression copy() {
        // Arguments are deep-copied first, so the copy shares no expression nodes with the
        // original.
        Expression[] a2 = new Expression[argument.length];
        for (int i = 0; i < argument.length; i++) {
            a2[i] = argument[i].copy();
        }

        // Lookup uses the stored name and the copied arity. If that no longer resolves, copy
        // throws rather than returning null.
        FunctionCall f2 = makeSystemFunction(details.name, a2, getIXBRLProcessor());
        if (f2 == null) {
            throw new UnsupportedOperationException("copy");
        }
        return f2;
    }

    public void setIXBRLProcessor(IIXBRLProcessor ix) {
	this.ix = ix;
    }

    public IIXBRLProcessor getIXBRLProcessor() {
	return this.ix;
    }
}
