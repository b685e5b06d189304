/*
 * Defines a custom XPath function library for the formula tests, bound to the tf prefix and URI,
 * with a single function, twice. A static Entry describes the function's signature to Saxon: one
 * xs:decimal argument, exactly one, and one xs:decimal result. getFunction hands out that shared
 * entry when asked by name and arity. The entry's implementation class, Twice, evaluates the
 * argument and returns it multiplied by two as a decimal; for example, 21.5 gives 43.0.
 */
package com.elbeno.xbrl.om.formula;

import java.math.BigDecimal;

import com.elbeno.xbrl.om.formula.functions.XFFunction;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceType;

/**
 * Test custom function library: tf:twice(xs:decimal) returns its argument times two.
 */
public class DoublingFunctionLibrary extends XBRLFPRSCustomFunctionLibraryAbstract {

	private static final long serialVersionUID = 1L;

	public static final String URI = "http://example.com/formula-test-functions";

	/**
	 * One entry is built once in the static block and returned on every lookup, so it must not be
	 * changed after class loading.
	 */
	private static final StandardFunction.Entry twice = new StandardFunction.Entry();
	static {
		twice.name = "twice";
		twice.implementationClass = Twice.class;
		twice.minArguments = 1;
		twice.maxArguments = 1;
		twice.itemType = BuiltInAtomicType.DECIMAL;
		twice.cardinality = StaticProperty.EXACTLY_ONE;
		twice.argumentTypes = new SequenceType[] { SequenceType.makeSequenceType(BuiltInAtomicType.DECIMAL, StaticProperty.EXACTLY_ONE) };
		twice.resultIfEmpty = new net.sf.saxon.om.Sequence[1];
	}

	@Override
	public String getFunctionLibraryURI() {
		return URI;
	}

	@Override
	public String getFunctionLibraryPrefix() {
		return "tf";
	}

	@Override
	public StandardFunction.Entry getFunction(String local, int arity) {
		// A requested arity of -1 is answered like arity 1; any other name or arity gets null.
		return "twice".equals(local) && (arity == 1 || arity == -1) ? twice : null;
	}

	public static class Twice extends XFFunction {

		private static final long serialVersionUID = 1L;

		@Override
		public Item evaluateItem(XPathContext c) throws XPathException {
			// The cast relies on the declared xs:decimal argument type, so the evaluated item is
			// always a number.
			NumericValue v = (NumericValue) argument[0].evaluateItem(c);
			// BigDecimal keeps the exact decimal value, so doubling adds no binary rounding error.
			return new DecimalValue(v.getDecimalValue().multiply(BigDecimal.valueOf(2)));
		}
	}
}
