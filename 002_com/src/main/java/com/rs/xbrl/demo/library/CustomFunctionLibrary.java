package com.rs.xbrl.demo.library;

import com.elbeno.xbrl.om.formula.XBRLFPRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.formula.functions.XFFunction;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import java.util.HashMap;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.om.Sequence;

public class CustomFunctionLibrary extends XBRLFPRSCustomFunctionLibraryAbstract {
	private static final long serialVersionUID = -7530912698796257651L;
	/**
	 * Namespace URI and prefix returned to the processor for this library's functions.
	 */
	private static final String FUNCTIONLIBRARYURI="http://www.reportingstandarc.com/custom-library/2011";
	private static final String FUNCTIONLIBRARYPREFIX="rs-lib";
	public CustomFunctionLibrary() {
		super();
	}
	@Override
	public String getFunctionLibraryURI() {
		return FUNCTIONLIBRARYURI;
	}

	@Override
	public String getFunctionLibraryPrefix() {
		return FUNCTIONLIBRARYPREFIX;
	}
	/**
	 * Delegates to the registry, so it returns null when neither the "name#arity" key nor the
	 * plain name is registered.
	 */
	public StandardFunction.Entry getFunction(String functionName, int arity) {
		return ConformanceFormulasCustomFunctionsRegistry.getFunction(functionName, arity);
	}

	/**
	 * Holds the function entries, filled once by the static initializer. Being private and
	 * abstract, it is never instantiated.
	 */
	private static abstract class ConformanceFormulasCustomFunctionsRegistry {
		/**
		 * Registered functions, keyed by name or by name#arity
		 */
		private static HashMap<String, StandardFunction.Entry> functionTable = new HashMap<String, StandardFunction.Entry>(200);
		static {
			// result cardinality: exactly one; argument cardinality: one or more
			arg(register("EqualContexts", sEqualTwoContexts.class, 0, 1, 1,
					BuiltInAtomicType.BOOLEAN, 16384), 0,
					Type.NODE_TYPE, 49152, null);
		}
		/**
		 * The key is the name as given. "f#2" is found only for arity 2, while a plain name such
		 * as "EqualContexts" matches any arity through the fallback in getFunction.
		 */
		private static StandardFunction.Entry register(String name, Class<? extends XFFunction> implementationClass,
				int opcode, int minArguments, int maxArguments,
				ItemType itemType, int cardinality) {
			StandardFunction.Entry e = makeEntry(name, implementationClass, opcode, minArguments, maxArguments,
					itemType, cardinality);
			functionTable.put(name, e);
			return e;
		}
		public static StandardFunction.Entry makeEntry(String name,
				Class<? extends XFFunction> eclass, int opcode, int minArguments,
				int maxArguments, ItemType itemType, int cardinality) {

			StandardFunction.Entry entry = new StandardFunction.Entry();

			// An "#arity" suffix is dropped from the entry name, e.g. "EqualContexts#1" gives
			// "EqualContexts".
			int hash = name.indexOf('#');
			if (hash < 0) {
				entry.name = name;
			} else {
				entry.name = name.substring(0, hash);
			}
			entry.implementationClass = eclass;
			entry.opcode = opcode;
			entry.minArguments = minArguments;
			entry.maxArguments = maxArguments;
			entry.itemType = itemType;
			entry.cardinality = cardinality;
			// Above 100 arguments only one slot is allocated, so arg can set index 0 and no other.
			if (maxArguments > 100) {
				entry.argumentTypes = new SequenceType[1];
				entry.resultIfEmpty = new Sequence[1];
			} else {
				entry.argumentTypes = new SequenceType[maxArguments];
				entry.resultIfEmpty = new Sequence[maxArguments];
			}
			return entry;
		}
		/**
		 * Define the argument types of a function
		 * 
		 * @param entry
		 *            the Entry describing the function
		 * @param arg
		 *            the number of the argument, counting from zero
		 * @param type
		 *            the type of the argument
		 * @param cardinality
		 *            the required cardinality of the argument
		 * @param resultIfEmpty
		 *            the value that should be returned if an empty sequence
		 *            is supplied as the value of this argument
		 */
		public static void arg(StandardFunction.Entry entry, int arg, ItemType type, int cardinality, Sequence resultIfEmpty) {
		    // An index beyond the arrays sized in makeEntry is reported on standard error, and
		    // that argument stays unset.
		    try {
			entry.argumentTypes[arg] = SequenceType.makeSequenceType(type, cardinality);
			entry.resultIfEmpty[arg] = resultIfEmpty;
		    } catch (ArrayIndexOutOfBoundsException e) {
		    	System.err.println("Internal Saxon error: Can't set argument " + arg + " of " + entry.name);
		    }
		}
		public static StandardFunction.Entry getFunction(String name, int arity) {
			// An arity-specific key takes precedence over the plain name.
			StandardFunction.Entry entry = functionTable.get(name+'#'+arity);
			if (entry != null) {
				return entry;
			}
			return functionTable.get(name);
		}
	}
	/**
	 * Implementation class registered for EqualContexts: true when every node given is an item
	 * fact and all their contexts are s-equal to the context of the first one.
	 */
	public static class sEqualTwoContexts extends XFFunction {
		private static final long serialVersionUID = -4012827660453069997L;
		@Override
		public Item evaluateItem(XPathContext c) throws XPathException {
			XBRLContext first = null;
			Item item;
			for (SequenceIterator it = argument[0].iterate(c); (item = it.next()) != null;) {
				if (!(item instanceof XBRLFactItem)) {
					return BooleanValue.FALSE;
				}
				XBRLContext context = ((XBRLFactItem) item).getContext();
				if (context == null) {
					return BooleanValue.FALSE;
				}
				if (first == null) {
					first = context;
				} else if (!first.s_equal2(context)) {
					return BooleanValue.FALSE;
				}
			}
			return BooleanValue.TRUE;
		}
	}
}
