package com.elbeno.xbrl.om.formula.functions;

import java.util.HashMap;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.StandardFunction.Entry;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

/**
 * Describes the math functions available to formulas, how to call them,
 * their arguments, result cardinality, and so on. Primarily used to bind
 * function names and arguments to actually usable functions.
 */

public abstract class XFMStandardFunction {
    
  /**
   * Keyed by the name given to register, so a key may carry a "#arity" suffix. Only the static
   * block below writes to it, so the table is fixed once the class is initialised.
   */
  private static HashMap<String, Entry> functionTable = new HashMap<String, Entry>();


  /**
   * used to indicate result of function is same type as the type of the first argument
   */
  protected static ItemType SAME_AS_FIRST_ARGUMENT = NodeKindTest.NAMESPACE;   // any kind other than a possible context node
  
  /**
   * Stores the entry under the full name, suffix included, while makeEntry strips the suffix from
   * the entry's own name. For example, "pow#2" is stored under "pow#2" with the name "pow".
   */
  private static Entry register(String name, Class<? extends XFFunction> implementationClass, int opcode,
                            int minArguments, int maxArguments, ItemType itemType, int cardinality) {
    Entry e = makeEntry(name, implementationClass, opcode, minArguments, maxArguments, itemType, cardinality);
    functionTable.put(name, e);
    return e;
  }
  
  
	public static Entry makeEntry(String name, Class<? extends XFFunction> implementationClass, int opcode,
          int minArguments, int maxArguments, ItemType itemType, int cardinality) {
    Entry e = new Entry();
    // Anything from the first '#' on is dropped, so "atan#1" yields the name "atan".
    int sep = name.indexOf('#');
    if (sep < 0) {
      e.name = name;
    } else {
      e.name = name.substring(0, sep);
    }
    e.implementationClass = implementationClass;
    e.opcode = opcode;
    e.minArguments = minArguments;
    e.maxArguments = maxArguments;
    e.itemType = itemType;
    e.cardinality = cardinality;
    // A maximum above 100 means any number of arguments. One type slot and one empty-result slot
    // then serve every argument, so only index 0 can be set with arg().
    if (maxArguments > 100) {
      e.argumentTypes = new SequenceType[1];
      e.resultIfEmpty = new Sequence[1];
    } else {
      // The arrays are sized to maxArguments, so valid argument indexes run from 0 to maxArguments
      // - 1. A function with no arguments gets empty arrays.
      e.argumentTypes = new SequenceType[maxArguments];
      e.resultIfEmpty = new Sequence[maxArguments];
    }
    return e;
  }

  /**
   * Indicate the required type of an argument to a function
   *
   * @param e                 the Entry for the function in the function table
   * @param arg               The argument number (counting from zero)
   * @param itemType          The item type required for this argument
   * @param cardinality       The cardinality required for this argument
   * @param resultIfEmpty     the result to return if this argument is an empty sequence.
   */

  public static void arg(Entry e, int arg,
                         ItemType itemType, int cardinality,
                         Sequence resultIfEmpty) {
    // An index outside the arrays is only reported on stderr. The slot stays unset and the entry
    // is still used.
    try {
      e.argumentTypes[arg] = SequenceType.makeSequenceType(itemType, cardinality);
      e.resultIfEmpty[arg] = resultIfEmpty;
    } catch (ArrayIndexOutOfBoundsException err) {
      System.err.println("Internal Saxon error: Can't set argument " + arg + " of " + e.name);
    }
  }
  
  /**
   * Get a function from the function table, given its name
   *
   * @param name      The function name (the local part, without any prefix).
   * @param arity     Number of arguments supplied in the function call. An entry registered
   *                  under "name#arity" takes precedence over one registered under the plain name.
   * @return  null if the name is not a recognised function name.
   */

  public static Entry getFunction(String name, int arity) {
    // With name "pow" and arity 2, "pow#2" is tried first and "pow" second. An entry under the
    // plain name therefore serves every arity without its own suffixed entry.
    Entry e = functionTable.get(name + '#' + arity);
    if (e != null) {
      return e;
    }
    return functionTable.get(name);
  }

  static {
		Entry e;

		// pi takes no arguments, so there is no arg() call and its argument arrays are empty.
		register("pi", XFM_pi.class, 0, 0, 0, BuiltInAtomicType.DOUBLE, StaticProperty.EXACTLY_ONE);

		e = register("exp", XFM_exp.class, 0, 0, 1, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e, 0, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

		e = register("exp10", XFM_exp10.class, 0, 0, 1, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e, 0, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

		e = register("log", XFM_log.class, 0, 0, 1, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e, 0, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

		e = register("log10", XFM_log10.class, 0, 0, 1, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e, 0, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

		e = register("pow", XFM_pow.class, 0, 1, 2, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e, 0, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e, 1, BuiltInAtomicType.NUMERIC, StaticProperty.ALLOWS_ONE, null);

		e = register("sqrt", XFM_sqrt.class, 0, 0, 1, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e, 0, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

		e = register("sin", XFM_sin.class, 0, 0, 1, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e, 0, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

		e = register("cos", XFM_cos.class, 0, 0, 1, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e, 0, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

		e = register("tan", XFM_tan.class, 0, 0, 1, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e, 0, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

		e = register("asin", XFM_asin.class, 0, 0, 1, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e, 0, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

		e = register("acos", XFM_acos.class, 0, 0, 1, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e, 0, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

		e = register("atan", XFM_atan.class, 0, 0, 1, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e, 0, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

		// Both atan2 arguments are declared exactly-one, unlike the single-argument functions,
		// which accept an empty argument.
		e = register("atan2", XFM_atan2.class, 0, 2, 2, BuiltInAtomicType.DOUBLE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e, 0, BuiltInAtomicType.DOUBLE, StaticProperty.EXACTLY_ONE, null);
		arg(e, 1, BuiltInAtomicType.DOUBLE, StaticProperty.EXACTLY_ONE, null);

	}
	
}
