package com.elbeno.xbrl.om.ixbrl.ixt;

import com.elbeno.xbrl.om.ixbrl.IXFunction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

/**
 * Acts as a repository of known transformations.
 *
 */
public abstract class IXT3StandardFuncion {

    /**
     * Keyed by the name exactly as given to register, so a name carrying a "#arity" suffix keeps
     * that suffix here even though the entry's own name drops it. Only register writes to this
     * map, and register is called only from the static block below.
     */
    private static HashMap<String, StandardFunction.Entry> functionTable = new HashMap<String, StandardFunction.Entry>(31);

    protected static ItemType SAME_AS_FIRST_ARGUMENT = NodeKindTest.NAMESPACE;


    static {
        // Every transformation is registered with opcode 0 and a single argument slot. That
        // argument is set to one item of any type, with no special result for an empty sequence.
        // The boolean functions declare minArguments 0, while all the others require exactly one
        // argument. A name registered twice would replace the earlier entry.
        arg(
        		register("booleanfalse", IXT2_booleanfalse.class, 0, 0, 1, 
                BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE),
                0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);            		
        
        arg(
        		register("booleantrue", IXT2_booleantrue.class, 0, 0, 1, 
                BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE),
                0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("calindaymonthyear", IXT3_calindaymonthyear.class, 0, 1, 1, 
            BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);
        
        arg(
    		register("datedaymonth", IXT2_datedaymonth.class, 0, 1, 1, 
            BuiltInAtomicType.G_MONTH_DAY, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("datedaymonthdk", IXT3_datedaymonthdk.class, 0, 1, 1, 
            BuiltInAtomicType.G_MONTH_DAY, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("datedaymonthen", IXT2_datedaymonthen.class, 0, 1, 1, 
            BuiltInAtomicType.G_MONTH_DAY, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("datedaymonthyear", IXT2_datedaymonthyear.class, 0, 1, 1, 
            BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("datedaymonthyeardk", IXT3_datedaymonthyeardk.class, 0, 1, 1, 
            BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("datedaymonthyearen", IXT2_datedaymonthyearen.class, 0, 1, 1, 
            BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("datedaymonthyearin", IXT3_datedaymonthyearin.class, 0, 1, 1, 
            BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("dateerayearmonthdayjp", IXT2_dateerayearmonthdayjp.class, 0, 1, 1, 
            BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("dateerayearmonthjp", IXT2_dateerayearmonthjp.class, 0, 1, 1, 
            BuiltInAtomicType.G_YEAR_MONTH, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("datemonthday", IXT2_datemonthday.class, 0, 1, 1, 
            BuiltInAtomicType.G_MONTH_DAY, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("datemonthdayen", IXT2_datemonthdayen.class, 0, 1, 1, 
            BuiltInAtomicType.G_MONTH_DAY, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("datemonthdayyear", IXT2_datemonthdayyear.class, 0, 1, 1, 
            BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);
        
        arg(
    		register("datemonthdayyearen", IXT2_datemonthdayyearen.class, 0, 1, 1, 
            BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("datemonthyear", IXT3_datemonthyear.class, 0, 1, 1, 
            BuiltInAtomicType.G_YEAR_MONTH, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("datemonthyeardk", IXT3_datemonthyeardk.class, 0, 1, 1, 
            BuiltInAtomicType.G_YEAR_MONTH, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("datemonthyearen", IXT2_datemonthyearen.class, 0, 1, 1, 
            BuiltInAtomicType.G_YEAR_MONTH, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("datemonthyearin", IXT3_datemonthyearin.class, 0, 1, 1, 
            BuiltInAtomicType.G_YEAR_MONTH, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("dateyearmonthday", IXT3_dateyearmonthday.class, 0, 1, 1, 
            BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("dateyearmonthdaycjk", IXT2_dateyearmonthdaycjk.class, 0, 1, 1, 
            BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("dateyearmonthcjk", IXT2_dateyearmonthcjk.class, 0, 1, 1, 
            BuiltInAtomicType.G_YEAR_MONTH, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("dateyearmonthen", IXT2_dateyearmonthen.class, 0, 1, 1, 
            BuiltInAtomicType.G_YEAR_MONTH, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        // This function and the num* functions after it declare a generic item result rather than
        // a specific atomic type, so their result type is not known statically.
        arg(
    		register("nocontent", IXT2_nocontent.class, 0, 1, 1, 
            Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("numcommadecimal", IXT2_numcommadecimal.class, 0, 1, 1, 
            Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("numdotdecimal", IXT2_numdotdecimal.class, 0, 1, 1, 
            Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("numdotdecimalin", IXT3_numdotdecimalin.class, 0, 1, 1, 
            Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("numunitdecimal", IXT2_numunitdecimal.class, 0, 1, 1, 
            Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("numunitdecimalin", IXT3_numunitdecimalin.class, 0, 1, 1, 
            Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        arg(
    		register("zerodash", IXT2_zerodash.class, 0, 1, 1, 
            Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE),
            0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);
    }
	
    /**
     * Private and abstract, so the class is never instantiated and is used only through its static
     * members.
     */
    private IXT3StandardFuncion() {};
	
   /**
     * Register a function in the table of known functions for this platform.
     *
     * @param name the function name
     * @param implementationClass the implementation class for the function
     * @param opcode identifies the function when the implementation class is reused
     * @param minArguments the minimum number of arguments
     * @param maxArguments the maximum number of arguments
     * @param itemType the item type of the function result
     * @param cardinality the cardinality of the function result
     * @return the entry representing the function
     */

    private static StandardFunction.Entry register(String name,
                                    Class<? extends IXFunction> implementationClass,
                                    int opcode,
                                    int minArguments,
                                    int maxArguments,
                                    ItemType itemType,
                                    int cardinality) {
        // Building the entry is kept separate from storing it, so makeEntry can be called publicly
        // without touching the table.
        StandardFunction.Entry e = makeEntry(name, implementationClass, opcode, minArguments,
                                                  maxArguments, itemType, cardinality);
        // The key is the full name, including any "#arity" suffix, and put silently replaces an
        // existing entry under the same key.
        functionTable.put(name, e);
        return e;
    }

    /**
     * Create an entry in the table of known functions for this patform
     *
     * @param name the function name
     * @param implementationClass the implementation class for the function
     * @param opcode identifies the function when the implementation class is reused
     * @param minArguments the minimum number of arguments
     * @param maxArguments the maximum number of arguments
     * @param itemType the item type of the function result
     * @param cardinality the cardinality of the function result
     * @return the entry representing the function
     */

    public static StandardFunction.Entry makeEntry(String name,
                                    Class<? extends IXFunction> implementationClass,
                                    int opcode,
                                    int minArguments,
                                    int maxArguments,
                                    ItemType itemType,
                                    int cardinality) {
        StandardFunction.Entry e = new StandardFunction.Entry();
        // Only the part before '#' becomes the entry name. For example, "foo#2" gives e.name
        // "foo", while the table key stays "foo#2".
        int used = name.indexOf('#');
        if (used < 0) {
            e.name = name;
        } else {
            e.name = name.substring(0, used);
        }
        e.implementationClass = implementationClass;
        e.opcode = opcode;
        e.minArguments = minArguments;
        e.maxArguments = maxArguments;
        e.itemType = itemType;
        e.cardinality = cardinality;
        // A maxArguments above 100 is treated as an unbounded argument list. Only one slot is
        // allocated, so arg can then describe argument 0 only.
        if (maxArguments > 100) {
            e.argumentTypes = new SequenceType[1];
            e.resultIfEmpty = new Sequence[1];
        } else {
            // Arrays are sized by maxArguments, so valid argument indexes run from 0 to
            // maxArguments - 1. With maxArguments 0 the arrays are empty.
            e.argumentTypes = new SequenceType[maxArguments];
            e.resultIfEmpty = new Sequence[maxArguments];
        }

        return e;
    }

    /**
     * Set an argument type for a function
     *
     * @param arg the argument number
     * @param itemType the itemType of the argument
     * @param cardinality the cardinality of the argument
     * @param resultIfEmpty specifies what result should be returned if this argument is
     *                      an empty sequence. May be null to indicate no special action.
     */

    public static void arg(StandardFunction.Entry e, int arg, ItemType itemType, int cardinality, Sequence resultIfEmpty) {
        // An index outside the arrays is reported on standard error and not rethrown, so
        // registration continues and that argument has no type set.
        try {
            e.argumentTypes[arg] = SequenceType.makeSequenceType(itemType, cardinality);
            e.resultIfEmpty[arg] = resultIfEmpty;
        } catch (ArrayIndexOutOfBoundsException err) {
            System.err.println("Internal Saxon error: Can't set argument " + arg + " of " + e.name);
        }
    }
    
    /**
     * Get the entry for a given function
     *
     * @param name The function name
     * @param arity the arity; an entry registered as name#arity is preferred,
     * otherwise the entry registered under the plain name is returned.
     * @return StandardFunction.Entry the Entry for this function or null
     * if there is no function with this name.
     */

    public static StandardFunction.Entry getFunction(String name, int arity) {
        // Tries "name#arity" first, then the plain name. For example, getFunction("zerodash", 1)
        // looks up "zerodash#1", finds nothing, and returns the "zerodash" entry. No shown
        // registration uses '#', so arity does not affect the result. The lookup is case-sensitive
        // and returns null for unknown names.
        StandardFunction.Entry e = functionTable.get(name+'#'+arity);
        
        if (e != null) return e;
        
        e = functionTable.get(name);
        
        return e;
    }
    
    /**
     * Builds a new set on every call. Every table key gets the same ixt3 namespace and prefix,
     * including the functions implemented by IXT2_ classes.
     */
    public static Set<QName> getFunctions() {
        HashSet<QName> fs = new HashSet<>();
                
        for (String n : functionTable.keySet())
            fs.add(new QName("http://www.xbrl.org/inlineXBRL/transformation/2015-02-26",n,"ixt3"));
        
        return fs;
    }
}
