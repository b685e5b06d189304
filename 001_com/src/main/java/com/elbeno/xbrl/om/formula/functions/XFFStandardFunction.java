package com.elbeno.xbrl.om.formula.functions;

import java.util.HashMap;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.functions.StandardFunction.Entry;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

/**
 * Static registry of the xff functions, built once when the class loads. Entries are keyed by
 * local name, or by "name#arity" for per-arity variants.
 */
public abstract class XFFStandardFunction {
    /**
    * A table containing details of system functions. Each entry in the table contains:
    * <ul>
    * <li>the local name of the function
    * <li>the implementation class of the function
    * <li>an integer code which, if >=0, indicates that the function is one of a family
    * of functions that can be implemented by the same Java class, differentiated
    * by an integer code
    * <li>minimum number of arguments
    * <li>maximum number of arguments
    * <li>item type of the result
    * <li>cardinality of the result
    * </ul>
    */

   
    private static HashMap<String, Entry> functionTable = new HashMap<String, Entry>();
    protected static ItemType SAME_AS_FIRST_ARGUMENT  = NodeKindTest.NAMESPACE;

    static {
        Entry e;

        //
        // Uncovered aspect function
        //

        e = register("uncovered-aspect", XFF_uncovered_aspect.class,
                0, 1, 2,
                Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        // The second argument may be absent or empty, and no default result is supplied for it.
        arg(e, 0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
        arg(e, 1, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        //
        // Has fallback value function
        //

        e = register("has-fallback-value", XFF_has_fallback_value.class,
                0, 1, 1,
                BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
        arg(e, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

        //
        // Uncovered dimensional aspect function
        //

        e = register("uncovered-dimensional-aspects", XFF_uncovered_dimensional_aspects.class,
                0, 0, 0,
                BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_MORE);

        //
        // Uncovered non dimensional aspect function
        //

        e = register("uncovered-non-dimensional-aspects", XFF_uncovered_non_dimensional_aspects.class,
                0, 0, 0,
                BuiltInAtomicType.TOKEN, StaticProperty.ALLOWS_ZERO_OR_MORE);
    }

    /**
    * Register a standard function and return the corresponding entry.
    * @param name - The local name of the function
    * @param implClass - The class implementing the function
    * @param opcode - integer code allowing the same implementation class to be used for different functions
    * @param minArguments - minimum number of arguments required
    * @param maxArguments - maximum number of arguments required
    * @param itemType - The item type of the result of the function
    * @param cardinality - the cardinality of the result
    * @return the entry corresponding to the function that has been registered
    */

    private static Entry register(
        String name, Class<? extends XFFunction> implClass, int opcode,
        int minArguments, int maxArguments, 
        ItemType itemType, int cardinality) {

        Entry e = makeEntry(name, implClass, opcode, minArguments, maxArguments,
                itemType, cardinality);
        // Registering the same key again replaces the earlier entry.
        functionTable.put(name, e);
        return e;
    }

    /**
     * Construct a table entry describing a built-in function
     *
     * @param name          the function name
     * @param implClass     the class implementing the function
     * @param opcode        an integer code representing a function that can be implemented by the same Java class
     * @param minArguments  the minimum number of arguments allowed
     * @param maxArguments  the maximum number of arguments allowed
     * @param itemType      the item type of the result
     * @param cardinality   the cardinality of the result
     * @return the newly constructed table entry describing the function
     */

    public static Entry makeEntry(String name, Class<? extends XFFunction> implClass, int opcode,
                                  int minArguments, int maxArguments,
                                  ItemType itemType, int cardinality) {
        Entry e = new Entry();
        // For a key such as "f#2", the entry's name is "f" but the table key keeps the suffix, so
        // one local name can hold separate entries per arity.
        int sepPos = name.indexOf('#');
        if (sepPos < 0) {
            e.name = name;
        } else {
            e.name = name.substring(0, sepPos);
        }
        e.implementationClass = implClass;
        e.opcode = opcode;
        e.minArguments = minArguments;
        e.maxArguments = maxArguments;
        e.itemType = itemType;
        e.cardinality = cardinality;
        // A maximum above 100 is treated as unbounded. Only one argument slot is allocated, so
        // arg() can set index 0 only.
        if (maxArguments > 100) {
            e.argumentTypes = new SequenceType[1];
            e.resultIfEmpty = new Sequence[1];
        } else {
            // Argument indexes run from 0 to maxArguments - 1. A zero-argument function gets empty
            // arrays.
            e.argumentTypes = new SequenceType[maxArguments];
            e.resultIfEmpty = new Sequence[maxArguments];
        }
        return e;
    }

    /**
     * Set the type of a given argument of a standard function
     *
     * @param e            the function table entry describing the function
     * @param arg          the number of the argument
     * @param itemType     the item type of the argument
     * @param cardinality  the cardinality of the argument
     * @param resultIfEmpty  Default value to be used if this argument is an empty sequence
     */

    public static void arg(Entry e, int arg, ItemType itemType, int cardinality, Sequence resultIfEmpty) {
        try {
            e.argumentTypes[arg] = SequenceType.makeSequenceType(itemType, cardinality);
            e.resultIfEmpty[arg] = resultIfEmpty;
        } catch (ArrayIndexOutOfBoundsException err) {
            System.err.println("Internal Saxon error: Can't set argument " + arg + " of " + e.name);
        }
    }

    /**
     * Get a specific function identified by the function name and arity
     *
     * @param localName the local part of the function name
     * @param arity the number of arguments
     * @return the required function if it exists in this function library: or null otherwise
     */

    public static StandardFunction.Entry getFunction(String localName, int arity) {
        // An arity-specific entry wins. Otherwise the plain-name entry is returned whatever the
        // arity, and checking the argument count is left to the caller.
        Entry e = functionTable.get(localName + '#' + arity);
        if (e != null) {
            return e;
        }
        return functionTable.get(localName);
    }
}
