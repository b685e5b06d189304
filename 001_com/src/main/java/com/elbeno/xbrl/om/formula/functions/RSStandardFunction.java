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
 * Registry of the support functions used by the formula processor,
 * with their signatures
 */
@SuppressWarnings({"ALL"})
public abstract class RSStandardFunction {

    // Entries are keyed by the exact name passed to register. A name like "f#2" keeps the suffix
    // in the key, while makeEntry strips it from entry.name.
    private static HashMap<String, StandardFunction.Entry> functionTable = new HashMap<String, StandardFunction.Entry>(6);

    static {
    	
    	// Takes exactly three arguments: one node, an optional QName and an optional numeric.
    	Entry tmpfe = register("relativeFilterCallback", RS_RelativeFilter.class, 0, 3, 3,
                BuiltInAtomicType.BOOLEAN, StaticProperty.ALLOWS_ONE );
    	arg(tmpfe, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null); // $f fact
    	arg(tmpfe, 1, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ONE, null); // dimension resource
    	arg(tmpfe, 2, BuiltInAtomicType.NUMERIC, StaticProperty.ALLOWS_ONE, null);
        
    	Entry tmpf = register("is-fact", RS_IsFact.class, 0, 1, 1,
                BuiltInAtomicType.BOOLEAN, StaticProperty.ALLOWS_ONE );
    	arg(tmpf, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
    	
    	Entry tmpnps = register("nonXDTScenarioSegmentAspectTestHelper", RS_NonXDTScenarioSegmentAspectTestHelper.class, 0, 2, 2,
                BuiltInAtomicType.BOOLEAN, StaticProperty.ALLOWS_ONE );
    	arg(tmpnps, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
    	arg(tmpnps, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
    	
    	// Accepts three or four arguments. The fourth, a dimension QName, is read only when the
    	// aspect code is DIMENSION.
    	Entry tmpl = register("is-matched", RS_IsMatched.class, 0, 3, 4,
    			BuiltInAtomicType.BOOLEAN, StaticProperty.ALLOWS_ONE );
    	arg(tmpl, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
    	arg(tmpl, 1, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ONE, null); //aspect 
    	arg(tmpl, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.ALLOWS_ONE, null); // only match flag
    	arg(tmpl, 3, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ONE, null); // if aspect is dimension then which one

    	// These two take no arguments and return node sequences, possibly empty.
    	register("env-periods", RS_Periods.class, 0, 0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
    	register("env-entities", RS_Entities.class, 0, 0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
    	    	
    }

    
    /**
     *
     * @param name  local name of the function 
     * @param implementationClass the Java class implementing the function
     * @param op  an opcode that distinguishes the function when the same class implements several functions
     * @param minArguments  the minimum number of arguments allowed
     * @param maxArguments  the maximum number of arguments allowed
     * @param itemType      the result type of the function
     * @param cardinality   the cardinality of the result
     */
    private static Entry register(String name, Class<? extends XFFunction> implementationClass, int op,
                           int minArguments, int maxArguments,
                           ItemType itemType, int cardinality) {
        Entry entry = makeEntry(name, implementationClass, op, minArguments, maxArguments, itemType, cardinality);
        functionTable.put(name, entry);  // Put the function in the table by local name
        return entry;
    }

    public static Entry makeEntry(String name, Class<? extends XFFunction> implementationClass, int op,
                                   int minArguments, int maxArguments,
                                   ItemType itemType, int cardinality) {
        Entry entry = new Entry();
        // For example, "is-matched#4" gives entry.name "is-matched".
        int nameEnd = name.indexOf('#');
        if (nameEnd < 0) {
            entry.name = name;
        } else {
            entry.name = name.substring(0, nameEnd);
        }
        entry.implementationClass = implementationClass;
        entry.opcode = op;
        entry.minArguments = minArguments;
        entry.maxArguments = maxArguments;
        entry.itemType = itemType;
        entry.cardinality = cardinality;
        // More than 100 arguments is treated as variadic: one slot describes every argument.
        if (maxArguments > 100) {
            entry.argumentTypes = new SequenceType[1];   // for variable-length arg list
            entry.resultIfEmpty = new Sequence[1];
        } else {
            entry.argumentTypes = new SequenceType[maxArguments];
            entry.resultIfEmpty = new Sequence[maxArguments];
        }
        return entry;
    }
    
    // The index n must be below maxArguments. An out-of-range index is only reported on stderr,
    // and the entry is left unchanged.
    public static void arg(Entry entry, int n, ItemType type, int cardinality, Sequence resultIfEmpty) {
        try {
            entry.argumentTypes[n] = SequenceType.makeSequenceType(type, cardinality);
            entry.resultIfEmpty[n] = resultIfEmpty;
        } catch (ArrayIndexOutOfBoundsException err) {
            System.err.println("Internal Saxon error: Can't set argument " + n + " of " + entry.name);
        }
    }    
    
    protected static ItemType SAME_AS_FIRST_ARGUMENT = NodeKindTest.NAMESPACE;    

	public static Entry getFunction(String name, int arity) {
		// getFunction("is-matched", 3) looks up "is-matched#3" and then "is-matched". The current
		// keys have no suffix, so arity is not checked here.
		Entry tmpE = functionTable.get(name+'#'+arity);
		if (tmpE != null)
			return tmpE;		
		return functionTable.get(name);
	}
	
}
