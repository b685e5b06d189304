/*
 * Serves as the base class for XBRL formula functions run inside Saxon. It builds a function call
 * from a name and arguments by looking the name up in four function tables, holds the formula
 * processor the call evaluates against, and offers id lookups that delegate to that processor. It
 * also supplies the Saxon expression behaviour that subclasses share: folding to a constant when
 * an empty argument has a declared result, copying through the same factory, computing the result
 * type and special properties, and adding a default context-item or root argument.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.FunctionCallWithDetails;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLUnit;

import java.net.URI;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

public abstract class XFFunction
    extends FunctionCallWithDetails
{
	private static final long serialVersionUID = 5750737764645371117L;

	/**
	 * This is set by makeSystemFunction or setFormulaProcessor. getDTSContainer and the id lookups
	 * dereference it, so they need it to be non-null.
	 */
	protected XBRLFormulaProcessor fp;

	/**
	 * The tables are tried in a fixed order (XFI, XFF, RS, then XFM) by name and arity, so a name
	 * found in more than one table binds to the first match. The namespace of the matching table
	 * becomes the function's namespace. Null is returned when no table has the name and arity, or
	 * when the implementation class cannot be instantiated.
	 */
	public static FunctionCall makeSystemFunction(String name, Expression[] args, XBRLFormulaProcessor fp){

		String uri = "http://www.xbrl.org/2008/function/instance";

		StandardFunction.Entry e = XFIStandardFunction.getFunction(name, args.length);
		
		if (e == null) {
			uri = "http://www.xbrl.org/2010/function/formula";
	
			e = XFFStandardFunction.getFunction(name, args.length);
			
			if (e == null) {
				uri = "http://www.reportingstandard.com/FormulaProcessor/SupportFunctionslibrary";
				
				e = RSStandardFunction.getFunction(name, args.length);
				
				if (e == null) {
					uri = "http://www.xbrl.org/2008/function/math";
					
					e = XFMStandardFunction.getFunction(name, args.length);
				}
			}
			
			if (e == null)
				return null; 
		}

		Class<?> fc = e.implementationClass;

		XFFunction f = null;
		try {
			// The entry's implementation class must be an XFFunction subclass with an accessible
			// no-argument constructor; a ClassCastException from this cast is not caught here.
			f = (XFFunction)fc.newInstance();
			f.setDetails(e);
			f.setFunctionName(new StructuredQName("", uri, name));
			// XFFunctionMultiArguments overrides setArguments to store the arguments as unresolved
			// incoming arguments.
			f.setArguments(args);
			f.setFormulaProcessor(fp);
		} catch (IllegalAccessException ex) {
			return null;

		} catch (InstantiationException ex) {
			return null;
		}
		return f;
	}

	public void setFormulaProcessor(XBRLFormulaProcessor fp) {
		this.fp = fp;
	}

	public XBRLFormulaProcessor getFormulaProcessor() {
		return this.fp;
	}

	protected DTSContainer getDTSContainer() {
		return fp.getContainer();
	}

	@Deprecated
	protected XBRLFact getCacheFact(XdmNode param)
	{
		NodeInfo node = param.getUnderlyingNode();
		
		XBRLFact fact = null;
		try {
			// This returns null when the underlying node is not an XBRLFact.
			fact = (XBRLFact)node;
		} catch (ClassCastException e) {
			return null;
		}
		return fact;
	}

	protected XBRLUnit getUnitById(String id, URI contextURI) {
		return getFormulaProcessor().getUnitById(id, contextURI);
	}

	protected XMLFragment getElementById(String id, URI contextURI) {
		return getFormulaProcessor().getElementById(id, contextURI);
	}

	protected XBRLContext getContextById(String id, URI contextURI) {
		return getFormulaProcessor().getContextById(id, contextURI);
	}

	@Override
	public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType)
			throws XPathException {
		Expression e2 = super.optimize(visitor, contextItemType);
		// Folding happens only when super.optimize left this call unchanged and every argument has
		// a resultIfEmpty slot. The first empty-sequence literal argument with a non-null declared
		// result replaces the whole call; for example, an empty first argument with
		// resultIfEmpty[0] set folds the call to that literal.
		if ((e2 == this) && (this.argument.length <= this.details.resultIfEmpty.length)) {
			for (int i = 0; i < this.argument.length; i++) {
				if ((Literal.isEmptySequence(this.argument[i])) && (this.details.resultIfEmpty[i] != null)) {
					return Literal.makeLiteral((GroundedValue)this.details.resultIfEmpty[i], e2.getContainer());
				}
			}
		}
		return e2;
	}

	public Expression copy() {
		// A multi-argument function holds its arguments in incomingArguments until they are resolved.
		Expression[] from = (this instanceof XFFunctionMultiArguments && !((XFFunctionMultiArguments) this).argumentsResolved)
				? ((XFFunctionMultiArguments) this).incomingArguments : this.argument;
		Expression[] args = new Expression[from.length];
		for (int i = 0; i < from.length; i++) {
			args[i] = from[i].copy();
		}
		// The copy is rebuilt through the factory from deep-copied arguments, so it gets fresh
		// details and the same formula processor. A name no table knows makes copy throw
		// UnsupportedOperationException.
		FunctionCall fc = makeSystemFunction(this.details.name, args, getFormulaProcessor());
		if (fc == null)
			throw new UnsupportedOperationException("copy");
		return fc;
	}

	public ItemType getItemType() {
		if (this.details == null)
			return AnyItemType.getInstance();
		ItemType t = this.details.itemType;
		// With SAME_AS_FIRST_ARGUMENT, the result type is the first argument's static type, or any
		// item when there are no arguments.
		if (t == XFIStandardFunction.SAME_AS_FIRST_ARGUMENT) {
			if (this.argument.length > 0)
				return this.argument[0].getItemType();
			return AnyItemType.getInstance();
		}
		return t;
	}

	public int computeSpecialProperties() {
		int props = super.computeSpecialProperties();
		if (this.details == null)
			return props;
		// The flag 4194304, the same bit as 0x400000, is set when the result type is atomic.
		// Otherwise it is set only when every argument has it, and one argument without it returns
		// the inherited properties unchanged.
		if (this.details.itemType.isAtomicType())
			props |= 4194304;
		else {
			for (int i = 0; i < this.argument.length; i++) {
				int p = this.argument[i].getSpecialProperties();
				if ((p & 0x400000) == 0) {
					return props;
				}
			}
			props |= 4194304;
		}
		return props;
	}

	protected final void useContextItemAsDefault() {
		// The context item is added as the sole argument only for a call with no arguments.
		// resetLocalStaticProperties then makes the static properties reflect the new argument.
		if (this.argument.length == 0) {
			this.argument = new Expression[1];
			this.argument[0] = new ContextItemExpression();
			ExpressionTool.copyLocationInfo(this, this.argument[0]);
			resetLocalStaticProperties();
		}
	}

	protected final void addContextDocumentArgument(int position, String functionName) throws XPathException {
		// The precondition is that the call has exactly position arguments: with more it returns
		// unchanged, and with fewer it fails. For example, position 1 with one argument appends a
		// root expression as the second argument and re-fetches the details for arity 2 from the
		// XFI table.
		if (this.argument.length > position) {
			return;
		}
		if (this.argument.length != position) {
			throw new XPathException("Too few arguments in call to " + functionName + "() function");
		}

		Expression[] newArgs = new Expression[position + 1];
		System.arraycopy(this.argument, 0, newArgs, 0, this.argument.length);
		RootExpression root = new RootExpression();
		ExpressionTool.copyLocationInfo(this, root);
		newArgs[position] = root;
		this.argument = newArgs;
		setDetails(XFIStandardFunction.getFunction(functionName, this.argument.length));
	}

	public PathMap.PathMapNodeSet addDocToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
		// Only the first argument's path is added, and the result starts a new path-map root at
		// this call.
		this.argument[0].addToPathMap(pathMap, pathMapNodeSet);
		return new PathMap.PathMapNodeSet(pathMap.makeNewRoot(this));
	}
}
