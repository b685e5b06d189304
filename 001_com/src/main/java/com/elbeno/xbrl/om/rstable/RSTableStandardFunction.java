/*
 * Keeps a static table of Saxon function entries for the rstable functions c and v. Each takes a
 * string and an optional atomic value and returns any number of items. makeEntry builds an entry,
 * arg fills in one argument type, and getFunction looks an entry up by name and arity.
 */
package com.elbeno.xbrl.om.rstable;

import java.util.HashMap;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.StandardFunction.Entry;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

/**
 * Registry of the rstable function entries
 */
public abstract class RSTableStandardFunction
{

	private static HashMap<String,Entry> functionTable;
    protected static ItemType SAME_AS_FIRST_ARGUMENT;
    
    static {
    	SAME_AS_FIRST_ARGUMENT = NodeKindTest.NAMESPACE;
    	functionTable = new HashMap<String,Entry>();

		// Both functions use opcode 0, so only their implementation classes tell them apart.
		Entry entry_c = register("c", GetCellValueFuncion.class, 0, 1, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE | StaticProperty.ALLOWS_ONE);
		arg(entry_c, 0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
		arg(entry_c, 1, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE, null);

		Entry entry_v = register("v", GetVariableValueFunction.class, 0, 1, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE | StaticProperty.ALLOWS_ONE);
		arg(entry_v, 0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
		arg(entry_v, 1, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE, null);
	}
	


	/**
	 * Stores the entry under the name exactly as given, including any '#arity' suffix, while the
	 * entry itself gets only the part before '#'.
	 */
	private static Entry register(
            String name,
            Class<? extends RSTableFunction> implClass,
            int functionCode,
            int minArguments, int maxArguments,
            ItemType itemType, int cardinality) {
        Entry e = makeEntry(name, implClass, functionCode, minArguments, maxArguments, itemType, cardinality);
        functionTable.put(name, e);
        return e;
    }


	public static Entry makeEntry(
            String name,
            Class<? extends RSTableFunction> implClass,
            int functionCode,
            int minArguments, int maxArguments,
            ItemType itemType, int cardinality) {
        Entry e = new Entry();
        int hash = name.indexOf('#');
        if (hash < 0) {
            e.name = name;
        } else {
            e.name = name.substring(0, hash);
        }
        e.implementationClass = implClass;
        e.opcode = functionCode;
        e.minArguments = minArguments;
        e.maxArguments = maxArguments;
        e.itemType = itemType;
        e.cardinality = cardinality;
        // When the maximum exceeds 100 arguments, only one argument type slot is allocated.
        if (maxArguments > 100) {
            e.argumentTypes = new SequenceType[1];
            e.resultIfEmpty = new Sequence[1];
        } else {
            e.argumentTypes = new SequenceType[maxArguments];
            e.resultIfEmpty = new Sequence[maxArguments];
        }
        return e;
    }	
	
	
	/**
	 * An index outside the entry's argument array is reported on standard error and otherwise
	 * ignored, which leaves no type set for that argument.
	 */
	public static void arg(Entry entry, int arg, ItemType type, int card, Sequence resultIfEmpty) {
        try {
            entry.argumentTypes[arg] = SequenceType.makeSequenceType(type, card);
            entry.resultIfEmpty[arg] = resultIfEmpty;
        } catch (ArrayIndexOutOfBoundsException e) {
            System.err.println("Internal Saxon error: Can't set argument " + arg + " of " + entry.name);
        }
    }


	public static Entry getFunction(String name, int arity)
	{
		// Tries the arity-specific key first and then the plain name. c and v are stored without a
		// suffix, so c#1 misses and c is returned for any arity, even one outside one to two.
		Entry f = functionTable.get(name + '#' + arity);
        if (f != null) {
            return f;
        }
		return functionTable.get(name);

	}

}
