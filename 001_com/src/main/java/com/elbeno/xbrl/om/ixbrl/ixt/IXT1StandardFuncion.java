/*
 * Holds a static table of inline XBRL transformation functions, filled once when the class loads.
 * Each function is registered by name with its implementing class, result type and cardinality,
 * then its one argument is typed through arg. IXT1FunctionLibrary resolves calls through
 * getFunction, and getFunctions lists the table as qualified names in the ixt1 namespace. Date
 * functions return xs:date, gMonthDay or gYearMonth values and the num functions return
 * xs:decimal; every entry takes exactly one argument of any item type and returns exactly one
 * item.
 */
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
 * Abstract with a private constructor, so it cannot be instantiated or subclassed from outside;
 * only its static members are used.
 */
public abstract class IXT1StandardFuncion 
{
	/**
	 * Keyed by the name passed to register; the static block below is the only writer and stores
	 * 26 names.
	 */
	private static HashMap<String, StandardFunction.Entry> functionTable = new HashMap<String, StandardFunction.Entry>(24);
	protected static ItemType SAME_AS_FIRST_ARGUMENT = NodeKindTest.NAMESPACE;
	
	private IXT1StandardFuncion()
	{
	}
	
    static {
        // Every entry uses opcode 0 with minimum and maximum arity both 1, so makeEntry sizes its
        // argument arrays to length 1 and arg fills slot 0.
        StandardFunction.Entry e;

        // Pattern for every pair below: register creates and stores the entry, then arg types slot
        // 0 as any item, exactly one, with null as the result for empty input.
        e = register("datedoteu", IXT1_datedoteu.class, 0, 1, 1, BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("datedotus", IXT1_datedotus.class, 0, 1, 1, BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("datelongeu", IXT1_datelongeu.class, 0, 1, 1, BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("dateshorteu", IXT1_datelongeu.class, 0, 1, 1, BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("datelonguk", IXT1_datelongeu.class, 0, 1, 1, BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("dateshortuk", IXT1_datelongeu.class, 0, 1, 1, BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("datelongus", IXT1_datelongus.class, 0, 1, 1, BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("dateshortus", IXT1_datelongus.class, 0, 1, 1, BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("dateslasheu", IXT1_dateslasheu.class, 0, 1, 1, BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("dateslashus", IXT1_dateslashus.class, 0, 1, 1, BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        // From here the date functions return gMonthDay values instead of full dates.
        e = register("datelongdaymonthuk", IXT1_datelongdaymonthuk.class, 0, 1, 1, BuiltInAtomicType.G_MONTH_DAY, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);
         
        e = register("datelongmonthdayus", IXT1_datelongmonthdayus.class, 0, 1, 1, BuiltInAtomicType.G_MONTH_DAY, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("dateshortdaymonthuk", IXT1_dateshortdaymonthuk.class, 0, 1, 1, BuiltInAtomicType.G_MONTH_DAY, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("dateshortmonthdayus", IXT1_dateshortmonthdayus.class, 0, 1, 1, BuiltInAtomicType.G_MONTH_DAY, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("dateslashdaymontheu", IXT1_dateslashdaymontheu.class, 0, 1, 1, BuiltInAtomicType.G_MONTH_DAY, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("dateslashmonthdayus", IXT1_dateslashmonthdayus.class, 0, 1, 1, BuiltInAtomicType.G_MONTH_DAY, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        // These four return gYearMonth values.
        e = register("datelongyearmonth", IXT1_datelongyearmonth.class, 0, 1, 1, BuiltInAtomicType.G_YEAR_MONTH, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("dateshortyearmonth", IXT1_dateshortyearmonth.class, 0, 1, 1, BuiltInAtomicType.G_YEAR_MONTH, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("datelongmonthyear", IXT1_datelongmonthyear.class, 0, 1, 1, BuiltInAtomicType.G_YEAR_MONTH, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("dateshortmonthyear", IXT1_dateshortmonthyear.class, 0, 1, 1, BuiltInAtomicType.G_YEAR_MONTH, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        // The numeric transformations return xs:decimal values.
        e = register("numcomma", IXT1_numcomma.class, 0, 1, 1, BuiltInAtomicType.DECIMAL, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("numcommadot", IXT1_numcommadot.class, 0, 1, 1, BuiltInAtomicType.DECIMAL, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("numdash", IXT1_numdash.class, 0, 1, 1, BuiltInAtomicType.DECIMAL, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("numdotcomma", IXT1_numdotcomma.class, 0, 1, 1, BuiltInAtomicType.DECIMAL, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("numspacecomma", IXT1_numspacecomma.class, 0, 1, 1, BuiltInAtomicType.DECIMAL, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        e = register("numspacedot", IXT1_numspacedot.class, 0, 1, 1, BuiltInAtomicType.DECIMAL, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);
    }
    
    /**
     * Stores the entry under the name exactly as passed, any '#' suffix included, so a key such as
     * "f#2" would be found only by the arity-specific lookup in getFunction.
     */
    private static StandardFunction.Entry register(String name, Class<? extends IXFunction> implClass, int opcode, int minArguments, int maxArguments, ItemType itemType, int cardinality) 
    {
    	StandardFunction.Entry e = makeEntry( name, implClass, opcode, minArguments, maxArguments, itemType, cardinality );
        functionTable.put(name, e);
        return e;
    }
    
    /**
     * Public so entries can also be built without being stored in the table.
     */
    public static StandardFunction.Entry makeEntry( String name, Class<? extends IXFunction> implClass, int opcode, int minArguments, int maxArguments, ItemType itemType, int cardinality )
    {
    	StandardFunction.Entry e = new StandardFunction.Entry();
        // A '#' marks an arity suffix in the name; the entry keeps only the text before it, e.g.
        // "numdash#1" gives the name "numdash".
        int hash = name.indexOf('#');
        if (hash < 0) {
            e.name = name;
        } else {
            e.name = name.substring(0, hash);
        }
        e.implementationClass = implClass;
        e.opcode = opcode;
        e.minArguments = minArguments;
        e.maxArguments = maxArguments;
        e.itemType = itemType;
        e.cardinality = cardinality;
        // A maxArguments above 100 gets arrays of length 1 instead of one slot per argument; with
        // the value 1 used by every entry here, the arrays have length 1 either way.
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
     * Register the types of the arguments of a function
     *
     * @param e            the Entry to be modified
     * @param argNr        the argument number to be modified
     * @param argType      the type of the argument
     * @param cardinality  the cardinality of the argument
     * @param resultIfEmpty the value to be used for the function result if this argument is an empty sequence
     */

    public static void arg(StandardFunction.Entry e, int argNr, ItemType argType, int cardinality, Sequence resultIfEmpty) 
    {
    	// An argNr beyond the arrays sized by makeEntry is reported on standard error and
    	// otherwise ignored, leaving that entry unchanged.
    	try {
            e.argumentTypes[argNr] = SequenceType.makeSequenceType( argType, cardinality );
            e.resultIfEmpty[argNr] = resultIfEmpty;
        } catch (ArrayIndexOutOfBoundsException ai) {
        	System.err.println("Internal Saxon error: Can't set argument " + argNr + " of " + e.name);
        }
        
    }
    
    /**
     * get the standard function entry with a given name (and arity)
     * return null if not found
     */

    public static StandardFunction.Entry getFunction( String name, int arity ) {
        // Tries the arity-specific key "name#arity" first, then the bare name; since every key
        // registered here is bare, lookups resolve through the second step and return the same
        // entry whatever arity is asked for.
        StandardFunction.Entry entry = functionTable.get(name + '#' + arity);
        if (entry != null) return entry;
        return functionTable.get(name);
    }
    
    public static Set<QName> getFunctions()
    {
		// Builds a new set on each call, one QName per table key, in the ixt1 namespace with the
		// ixt1 prefix; changing the set does not touch the table.
		HashSet<QName> keys = new HashSet<QName>();
		
		for( String temp : functionTable.keySet() )
			keys.add( new QName( IXT1FunctionLibrary.RSFUNCTIONLIBRARYURI, temp, IXT1FunctionLibrary.RSFUNCTIONLIBRARYPREFIX ));
		
    	return keys;
    }
    

}
