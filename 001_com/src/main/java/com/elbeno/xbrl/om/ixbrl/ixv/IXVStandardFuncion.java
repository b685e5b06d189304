/*
 * Holds a static table of Saxon function entries for the inline XBRL validation functions, filled
 * once by the static initializer through register and arg. makeEntry builds an entry with its
 * arity range and result type, arg fills in the type of each argument, and getFunction resolves a
 * name and arity against the table, preferring an arity-specific key.
 */
package com.elbeno.xbrl.om.ixbrl.ixv;

import com.elbeno.xbrl.om.ixbrl.IXFunction;

import java.util.HashMap;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

/**
 * Table defining the inline XBRL validation functions: this is
 * essentially a map from function names to function entry details. 
 */

public abstract class IXVStandardFuncion {
    
    /**
     * Keys are the names passed to register exactly as given, so a name carrying a '#' suffix is
     * stored with it, while the entry's own name drops the suffix.
     */
    private static HashMap<String, StandardFunction.Entry> functionTable = new HashMap<String, StandardFunction.Entry>(200);
    
    private static StandardFunction.Entry register(String name,
            Class<? extends IXFunction> implementationClass, int opcode, int minArguments, int maxArguments,
            ItemType itemType, int cardinality) {
    	
        StandardFunction.Entry e = makeEntry(name, implementationClass, opcode, minArguments, maxArguments,
            itemType, cardinality);
        functionTable.put(name, e);
        return e;
    }
    
    public static StandardFunction.Entry makeEntry(String name,
    		Class<? extends IXFunction> implementationClass, 
            int opcode,
            int minArguments, int maxArguments,
            ItemType itemType,
            int cardinality) {
        
        StandardFunction.Entry e = new StandardFunction.Entry();
        // A '#' marks an arity-qualified key such as 'f#2'; the entry itself is named only 'f',
        // the part before the hash.
        int hash = name.indexOf('#');
        if (hash < 0) {
            e.name = name;
        } else {
            e.name = name.substring(0, hash);
        }
        e.implementationClass = implementationClass;
        e.opcode = opcode;
        e.minArguments = minArguments;
        e.maxArguments = maxArguments;
        e.itemType = itemType;
        e.cardinality = cardinality;
        
        // More than 100 maximum arguments is treated as open-ended, so only one argument slot is
        // allocated; otherwise there is one slot per possible argument, and arg indices run from 0
        // to maxArguments minus 1.
        if (maxArguments > 100) {
            e.argumentTypes = new SequenceType[1];
            e.resultIfEmpty = new Sequence[1];
        } else {
            e.argumentTypes = new SequenceType[maxArguments];
            e.resultIfEmpty = new Sequence[maxArguments];
        }
        return e;
    }
    
    public static void arg(StandardFunction.Entry entry, int number, ItemType itemType, int cardinality, Sequence defaultValue) {
        try {
            entry.argumentTypes[number] = SequenceType.makeSequenceType(itemType, cardinality);
            entry.resultIfEmpty[number] = defaultValue;
        } catch (ArrayIndexOutOfBoundsException e) {
            System.err.println("Internal Saxon error: Can't set argument " + number +
                    " of " + entry.name);
        }
    }
    
    public static StandardFunction.Entry getFunction(String name, int arity) {
        // Example: getFunction("isFormat", 1) first tries the key 'isFormat#1', finds nothing,
        // then falls back to 'isFormat'; a null result means the name is unknown.
        StandardFunction.Entry e = functionTable.get(name + '#' + arity);
        if (e != null) return e;
        return functionTable.get(name);
    }
    
    protected static ItemType SAME_AS_FIRST_ARGUMENT = NodeKindTest.NAMESPACE;
    
    static 
    {
      StandardFunction.Entry entry;
      
      // Each function registered here has equal minimum and maximum argument counts, so it accepts
      // exactly one arity, and all three use opcode 0.
      entry = register("validateFormattedValue",     IXV_validateFormattedValue.class,    
          0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE); 
      {
        arg(entry, 0, BuiltInAtomicType.QNAME,       StaticProperty.EXACTLY_ONE, null);
        arg(entry, 1, BuiltInAtomicType.ANY_ATOMIC,  StaticProperty.EXACTLY_ONE, null);
      }
      
      entry = register("formatDocumentation",        IXV_formatDocumentation.class,
          0, 1, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE); 
      arg(entry, 0, BuiltInAtomicType.QNAME,         StaticProperty.EXACTLY_ONE, null);
      
      entry = register("isFormat",                   IXV_isFormat.class,                  
          0, 1, 1, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE); 
      arg(entry, 0, BuiltInAtomicType.QNAME,         StaticProperty.EXACTLY_ONE, null);
      
    
    }

}
