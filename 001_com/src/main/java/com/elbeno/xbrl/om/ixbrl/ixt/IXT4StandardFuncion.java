package com.elbeno.xbrl.om.ixbrl.ixt;

import com.elbeno.xbrl.om.ixbrl.IXFunction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
 * This class manages the table of system-defined functions
 */

public abstract class IXT4StandardFuncion {

	/**
	 * Keys are the names exactly as passed to register, and getFunction also tries "name#arity"
	 * keys. Static blocks run in textual order, so a name registered twice keeps the later entry.
	 */
	private static HashMap<String, StandardFunction.Entry> functionTable = new HashMap<String, StandardFunction.Entry>(31);
	
    protected static ItemType SAME_AS_FIRST_ARGUMENT = NodeKindTest.NAMESPACE ;	//nonsense type

    // fixed-empty; fixed-false; fixed-true
    static {
    	// Each register call is followed by arg on the returned entry. maxArguments 1 gives one
    	// argument slot, so index 0 is the only valid argument number.
    	StandardFunction.Entry e = register("fixed-empty", IXT2_nocontent	    .class, 0, 0,  1, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE);
        // A null resultIfEmpty asks for no special result when the argument is an empty sequence.
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("fixed-false", IXT2_booleanfalse 	.class, 0, 0,  1, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("fixed-true",  IXT2_booleantrue    .class, 0, 0,  1, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
    }
    static {
    	StandardFunction.Entry e = register("num-comma-decimal", 	IXT4_numcommadecimal	.class, 0, 1, 1, Type.ITEM_TYPE, 		StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("num-dot-decimal", 	IXT4_numdotdecimal		.class, 0, 1, 1, Type.ITEM_TYPE, 		StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("num-unit-decimal", 	IXT4_numunitdecimal		.class, 0, 1, 1, Type.ITEM_TYPE, 		StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
    }
    static {
    	StandardFunction.Entry e = register("date-day-month", 			IXT2_datedaymonth		.class, 0, 1,  1, BuiltInAtomicType.G_MONTH_DAY, 	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-day-monthname-da", 	IXT3_datedaymonthdk		.class, 0, 1,  1, BuiltInAtomicType.G_MONTH_DAY, 	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-day-monthname-en", 	IXT2_datedaymonthen		.class, 0, 1,  1, BuiltInAtomicType.G_MONTH_DAY, 	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);

        e = register("date-day-month-year", 				IXT4_datedaymonthyear	.class, 0, 1,  1, BuiltInAtomicType.DATE, 	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-day-monthname-year-da", 			IXT3_datedaymonthyeardk	.class, 0, 1,  1, BuiltInAtomicType.DATE, 	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-day-monthname-year-en", 			IXT2_datedaymonthyearen	.class, 0, 1,  1, BuiltInAtomicType.DATE, 	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-jpn-era-year-month-day", 		IXT2_dateerayearmonthdayjp	.class, 0, 1,  1, BuiltInAtomicType.DATE, 	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-jpn-era-year-month",         IXT2_dateerayearmonthjp   .class, 0, 1,  1, BuiltInAtomicType.G_YEAR_MONTH,   StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-month-day", 			IXT2_datemonthday		.class, 0, 1,  1, BuiltInAtomicType.G_MONTH_DAY, 	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-monthname-day-en", 	IXT2_datemonthdayen		.class, 0, 1,  1, BuiltInAtomicType.G_MONTH_DAY, 	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-month-day-year", 			IXT2_datemonthdayyear		.class, 0, 1,  1, BuiltInAtomicType.DATE, 	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-monthname-day-year-en", 		IXT2_datemonthdayyearen		.class, 0, 1,  1, BuiltInAtomicType.DATE, 	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-monthname-year-da", 			IXT3_datemonthyeardk		.class, 0, 1,  1, BuiltInAtomicType.G_YEAR_MONTH, 	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-monthname-year-en", 			IXT2_datemonthyearen        .class, 0, 1,  1, BuiltInAtomicType.G_YEAR_MONTH,   StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-year-monthname-en", 			IXT2_dateyearmonthen        .class, 0, 1,  1, BuiltInAtomicType.G_YEAR_MONTH,   StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-month-year", 				IXT3_datemonthyear			.class, 0, 1,  1, BuiltInAtomicType.G_YEAR_MONTH, 	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-day-monthname-year-hi", 	IXT3_datedaymonthyearin	.class, 0, 1,  1, BuiltInAtomicType.DATE, 	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-monthname-year-hi", 			IXT3_datemonthyearin		.class, 0, 1,  1, BuiltInAtomicType.G_YEAR_MONTH, 	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
    }
    static {
    	StandardFunction.Entry e = register("date-ind-day-monthname-year-hi", 	IXT3_calindaymonthyear	.class, 0, 1,  1, BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e = register("date-year-month-day", IXT4_dateyearmonthday.class, 0, 1,  1, BuiltInAtomicType.DATE,  	StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
        e =register("date-year-month", 		IXT4_dateyearmonth.class, 0, 1,  1, BuiltInAtomicType.G_YEAR_MONTH, StaticProperty.EXACTLY_ONE);
        arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
    }

    // date-day-monthroman; date-day-monthroman-year; date-monthroman-year
    static {
	 	// The language loops below pass each language's position in the class's IXT4_langs as the
	 	// opcode and skip "roman", so the roman variants are registered here with fixed opcodes.
	 	StandardFunction.Entry e = register("date-day-monthroman", 	IXT4FunctionDayMonthDateLangImpl.class, 21, 1,  1, BuiltInAtomicType.G_MONTH_DAY, 	StaticProperty.EXACTLY_ONE);
	 	arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
	 
	 	e = register("date-day-monthroman-year", 	IXT4FunctionFullDateLangImpl.class, 20, 1,  1, BuiltInAtomicType.DATE, 	StaticProperty.EXACTLY_ONE);
	 	arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
	 
	 	e = register("date-monthroman-year", 	IXT4FunctionMonthYearDateLangImpl.class, 21, 1,  1, BuiltInAtomicType.G_YEAR_MONTH, 	StaticProperty.EXACTLY_ONE);
	 	arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
    }

    // fixed-zero and the language dependent date functions
    static {
		StandardFunction.Entry e = register("fixed-zero", 			IXT4_fixedzero		.class, 0, 0,  1, BuiltInAtomicType.DECIMAL, 	StaticProperty.EXACTLY_ONE);
		arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);

		// Languages listed in IXT4_inverseOrderlangs get a year-first name, others a day-first
		// name, and "roman" gets none. A name produced here replaces any entry of the same name
		// registered by an earlier block.
		for(int i=0; i < IXT4FunctionFullDateLangImpl.IXT4_langs.length; i++) {
			String lang = IXT4FunctionFullDateLangImpl.IXT4_langs[i];
			if (Arrays.asList(IXT4FunctionFullDateLangImpl.IXT4_inverseOrderlangs).contains(lang)) {
				e = register("date-year-monthname-day-"+lang, 	IXT4FunctionFullDateLangImpl.class, i, 1,  1, BuiltInAtomicType.DATE, 	StaticProperty.EXACTLY_ONE);
			} else if (!"roman".equals(lang)) {
				e = register("date-day-monthname-year-"+lang, 	IXT4FunctionFullDateLangImpl.class, i, 1,  1, BuiltInAtomicType.DATE, 	StaticProperty.EXACTLY_ONE);
			}
			// For "roman" nothing is registered in this pass, so e still refers to the previous
			// entry (fixed-zero when roman is first), and its slot 0 is set again with the same
			// values.
			arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
		}

		e = register("date-year-day-monthname-lv", 	IXT4_dateyeardaymonthnamelv.class, 0, 1,  1, BuiltInAtomicType.DATE, 	StaticProperty.EXACTLY_ONE);
		arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);

		// Same naming scheme for year-month functions: year-first for inverse-order languages,
		// otherwise month-first, and nothing for roman.
		for(int i=0; i < IXT4FunctionMonthYearDateLangImpl.IXT4_langs.length; i++) {
			String lang = IXT4FunctionMonthYearDateLangImpl.IXT4_langs[i];
			if (Arrays.asList(IXT4FunctionMonthYearDateLangImpl.IXT4_inverseOrderlangs).contains(lang)) {
				e = register("date-year-monthname-"+lang, 	IXT4FunctionMonthYearDateLangImpl.class, i, 1,  1, BuiltInAtomicType.G_YEAR_MONTH, 	StaticProperty.EXACTLY_ONE);
			} else if (!"roman".equals(lang)) {
				e = register("date-monthname-year-"+lang, 	IXT4FunctionMonthYearDateLangImpl.class, i, 1,  1, BuiltInAtomicType.G_YEAR_MONTH, 	StaticProperty.EXACTLY_ONE);
			}
			arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
		}

		// Same naming scheme for month-day functions: month-first for inverse-order languages,
		// otherwise day-first, and nothing for roman.
		for(int i=0; i < IXT4FunctionDayMonthDateLangImpl.IXT4_langs.length; i++) {
			String lang = IXT4FunctionDayMonthDateLangImpl.IXT4_langs[i];
			if (Arrays.asList(IXT4FunctionDayMonthDateLangImpl.IXT4_inverseOrderlangs).contains(lang)) {
				e = register("date-monthname-day-"+lang, 	IXT4FunctionDayMonthDateLangImpl.class, i, 1,  1, BuiltInAtomicType.G_MONTH_DAY, 	StaticProperty.EXACTLY_ONE);
			} else if (!"roman".equals(lang)) {
				e = register("date-day-monthname-"+lang, 	IXT4FunctionDayMonthDateLangImpl.class, i, 1,  1, BuiltInAtomicType.G_MONTH_DAY, 	StaticProperty.EXACTLY_ONE);
			}
			arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
		}
    }
 
 // fixedEmptyType; fixedTrueType; fixedFalseType; fixedZeroType
 static {
     StandardFunction.Entry e = register("fixedEmptyType", 	IXT4_fixedEmptyType		.class, 0, 0, 1, BuiltInAtomicType.STRING, 		StaticProperty.EXACTLY_ONE);
     arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
     // ---
     e = register("fixedTrueType", 	IXT4_fixedTrueType		.class, 0, 0, 1, BuiltInAtomicType.BOOLEAN, 		StaticProperty.EXACTLY_ONE);
     arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
     // ---
     e = register("fixedFalseType", 	IXT4_fixedFalseType		.class, 0, 0, 1, BuiltInAtomicType.BOOLEAN, 		StaticProperty.EXACTLY_ONE);
     arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
     // ---
     e = register("fixedZeroType", 	IXT4_fixedZeroType		.class, 0, 0, 1, BuiltInAtomicType.DECIMAL, 		StaticProperty.EXACTLY_ONE);
     arg(e, 0, Type.ITEM_TYPE,   StaticProperty.EXACTLY_ONE, (Sequence)null);
 }
 
    /**
     * Set the argument types and the return type of a function
     *
     * @param entry            function name and type information
     * @param arg              argument number of the assigned type
     * @param type             type for the argument
     * @param cardinality      cardinality for the argument
     * @param resultIfEmpty    value to be returned if an argument is an empty sequence, or null
     *                         if no special action is required
     */

    public static void arg(StandardFunction.Entry entry, int arg, ItemType type, int cardinality, Sequence resultIfEmpty) {
        // An index at or beyond the entry's array length (maxArguments, or 1 when maxArguments
        // exceeds 100) lands in the catch. A message is printed and the entry stays registered
        // with that slot unset.
        try {
            entry.argumentTypes[arg] = SequenceType.makeSequenceType(type, cardinality);
            entry.resultIfEmpty[arg] = resultIfEmpty;
        } catch (ArrayIndexOutOfBoundsException err) {
            System.err.println("Internal Saxon error: Can't set argument " + arg + " of " + entry.name);
        }
    }

    /**
     * Get the function descriptor for a system-defined function
     * @param local local part of the function name
     * @param arity number of arguments that the function takes
     * @return the entry registered for name and arity, otherwise the entry registered
     * for the name alone; null if unknown
     */

    public static StandardFunction.Entry getFunction(String local, int arity) {
    	// The arity-qualified key matches only an entry registered under "name#arity". On fallback
    	// the arity is not checked, so getFunction("fixed-zero", 5) returns the fixed-zero entry
    	// although its maxArguments is 1.
    	StandardFunction.Entry e = functionTable.get(local + '#' + arity);
        if (e != null) {
            return e;
        }
        return functionTable.get(local);
    }

    /**
     * Get the names of all registered functions.
     * @return a set of QNames holding the name of each function that is recognized
     */

    public static Set<QName> getFunctions() {
        
    	HashSet<QName> result = new HashSet<QName>();
        Iterator<String> iter = functionTable.keySet().iterator();
        while (iter.hasNext()) {
            String localName = iter.next();
            // Each table key becomes the local name, and all share the one ixt4 namespace. QName
            // equality ignores the prefix, so the set holds one QName per key.
            QName qName = new QName("http://www.xbrl.org/inlineXBRL/transformation/2020-02-12", localName, "ixt4");      
            result.add(qName);
           }
        return result;
    }

    /**
     * Make a function table entry for a system function
     * @param name name of the function
     * @param implementationClass the name of the class that implements the function
     * @param opcode integer that is used to identify the function when it is called
     * @param minArguments minimum number of arguments required
     * @param maxArguments maximum number of arguments allowed
     * @param itemType item type of the result
     * @param cardinality cardinality of the result
     *
     */

    public static StandardFunction.Entry makeEntry( String name, Class<? extends IXFunction> implementationClass, int opcode,
                                int minArguments, int maxArguments, ItemType itemType, int cardinality) {

        StandardFunction.Entry e = new StandardFunction.Entry();
        // "f#2" gives e.name "f", while register still stores the entry under the key "f#2".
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
        // Above 100 arguments only one slot is allocated, so only argument 0 can carry a declared
        // type and an empty-result value. With maxArguments 0 both arrays are empty, and any arg
        // call on the entry hits the catch in arg.
        if(maxArguments > 100){
        	e.argumentTypes = new SequenceType[1];
            e.resultIfEmpty = new Sequence[1];
        }else{
           e.argumentTypes = new SequenceType[maxArguments];
           e.resultIfEmpty = new Sequence[maxArguments];
        }
        
        return e;
    }

    /**
     * Register a system function
     */

    private static StandardFunction.Entry register(String name, Class<? extends IXFunction> implementationClass, int opcode,
                                   int minArguments, int maxArguments,
                                   ItemType itemType, int cardinality) {
        StandardFunction.Entry e = makeEntry(name, implementationClass, opcode, minArguments, maxArguments, itemType, cardinality);
    	// HashMap.put silently replaces an earlier entry under the same key, and the previous
    	// entry is dropped.
    	functionTable.put(name, e);
        return e;
    }
    
}
