/*
 * Holds a static table of the IXT2 transformation functions, mapping each name to a Saxon
 * StandardFunction.Entry that records its implementing class, argument count range, result type
 * and argument types. The static initializer fills the table through register and arg when the
 * class loads. IXT2FunctionLibrary resolves calls through getFunction, and getFunctions lists the
 * registered names as qualified names in the ixt2 namespace.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import com.elbeno.xbrl.om.ixbrl.IXFunction;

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

public abstract class IXT2StandardFuncion {

	/**
	 * Keyed by the exact name string passed to register; the static block registers 21 functions.
	 */
	private static HashMap<String, StandardFunction.Entry> functionTable = new HashMap<String, StandardFunction.Entry>(
			21);

	protected static ItemType SAME_AS_FIRST_ARGUMENT = NodeKindTest.NAMESPACE;

	static {

		// Each call registers one function and then declares argument 0 as exactly one item of any
		// type, with no empty-argument result. The register arguments are the name, the class,
		// opcode 0, the minimum and maximum argument counts, the result type and the result
		// cardinality. booleanfalse, booleantrue and nocontent accept zero or one argument; all
		// the others require exactly one.
		arg(register("booleanfalse", IXT2_booleanfalse.class, 0, 0, 1,
				BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("booleantrue", IXT2_booleantrue.class, 0, 0, 1,
				BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("datedaymonth", IXT2_datedaymonth.class, 0, 1, 1,
				BuiltInAtomicType.G_MONTH_DAY, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("datedaymonthen", IXT2_datedaymonthen.class, 0, 1, 1,
				BuiltInAtomicType.G_MONTH_DAY, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("datedaymonthyear", IXT2_datedaymonthyear.class, 0, 1, 1,
				BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("datedaymonthyearen", IXT2_datedaymonthyearen.class, 0, 1,
				1, BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("dateerayearmonthdayjp", IXT2_dateerayearmonthdayjp.class,
				0, 1, 1, BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE),
				0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("dateerayearmonthjp", IXT2_dateerayearmonthjp.class, 0, 1,
				1, BuiltInAtomicType.G_YEAR_MONTH,
				StaticProperty.EXACTLY_ONE), 0, Type.ITEM_TYPE,
				StaticProperty.EXACTLY_ONE, null);

		arg(register("datemonthday", IXT2_datemonthday.class, 0, 1, 1,
				BuiltInAtomicType.G_MONTH_DAY, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("datemonthdayen", IXT2_datemonthdayen.class, 0, 1, 1,
				BuiltInAtomicType.G_MONTH_DAY, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("datemonthdayyear", IXT2_datemonthdayyear.class, 0, 1, 1,
				BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("datemonthdayyearen", IXT2_datemonthdayyearen.class, 0, 1,
				1, BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("datemonthyearen", IXT2_datemonthyearen.class, 0, 1, 1,
				BuiltInAtomicType.G_YEAR_MONTH, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("dateyearmonthdaycjk", IXT2_dateyearmonthdaycjk.class, 0,
				1, 1, BuiltInAtomicType.DATE, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("dateyearmonthen", IXT2_dateyearmonthen.class, 0, 1, 1,
				BuiltInAtomicType.G_YEAR_MONTH, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("dateyearmonthcjk", IXT2_dateyearmonthcjk.class, 0, 1, 1,
				BuiltInAtomicType.G_YEAR_MONTH, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		// nocontent declares a result of any item type rather than a specific atomic type.
		arg(register("nocontent", IXT2_nocontent.class, 0, 0, 1,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("numcommadecimal", IXT2_numcommadecimal.class, 0, 1, 1,
				BuiltInAtomicType.DECIMAL, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("numdotdecimal", IXT2_numdotdecimal.class, 0, 1, 1,
				BuiltInAtomicType.DECIMAL, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("numunitdecimal", IXT2_numunitdecimal.class, 0, 1, 1,
				BuiltInAtomicType.DECIMAL, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		arg(register("zerodash", IXT2_zerodash.class, 0, 1, 1,
				BuiltInAtomicType.INTEGER, StaticProperty.EXACTLY_ONE), 0,
				Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);


	}

	/**
	 * Together with the abstract modifier, the private constructor keeps the class from being
	 * instantiated; all access goes through static members.
	 */
	private IXT2StandardFuncion() {

	}

	/**
	 * Builds an entry via makeEntry and stores it under the full name, including any "#arity"
	 * suffix, so getFunction can find arity-specific registrations. It returns the entry so that
	 * arg can be applied to it directly.
	 */
	private static StandardFunction.Entry register(String name,
			Class<? extends IXFunction> implementationClass, int opcode,
			int minArguments, int maxArguments, ItemType itemType,
			int cardinality) {
		StandardFunction.Entry e = makeEntry(name, implementationClass, opcode, minArguments,
				maxArguments, itemType, cardinality);
		functionTable.put(name, e);
		return e;
	}

	public static StandardFunction.Entry makeEntry(String name,
			Class<? extends IXFunction> implementationClass, int opcode,
			int minArguments, int maxArguments, ItemType itemType,
			int cardinality) {
		StandardFunction.Entry e = new StandardFunction.Entry();
		// A name such as "foo#2" gets the entry name "foo"; the text after '#' only separates
		// table keys by arity.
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
		// The argument arrays are sized by maxArguments so that arg can fill one slot per
		// position. A maximum above 100 is treated as a variable argument count and gets a single
		// slot.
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
	 * Sets the declared type and the empty-sequence result for one argument position; argnum must
	 * be below the array length that makeEntry set.
	 */
	public static void arg(StandardFunction.Entry entry, int argnum, ItemType itemType,
			int cardinality, Sequence emptyArgumentMeaning) {
		try {
			entry.argumentTypes[argnum] = SequenceType.makeSequenceType(
					itemType, cardinality);
			entry.resultIfEmpty[argnum] = emptyArgumentMeaning;
		} catch (ArrayIndexOutOfBoundsException err) {
			System.err.println("Internal Saxon error: Can't set argument "
					+ argnum + " of " + entry.name);
		}
	}

	/**
	 * Tries the arity-specific key "name#arity" first, then falls back to the plain name. A call
	 * to datedaymonth with arity 1 therefore resolves to the "datedaymonth" entry, and an unknown
	 * name returns null.
	 */
	public static StandardFunction.Entry getFunction(String localName, int arity) {
		StandardFunction.Entry entry = functionTable.get(localName + '#' + arity);
		if (entry != null) {
			return entry;
		}
		return functionTable.get(localName);
	}

	/**
	 * Builds a new set on each call, with one QName per table key in the library's namespace and
	 * prefix.
	 */
	public static Set<QName> getFunctions() {

		Set<QName> results = new HashSet<QName>();

		Iterator<String> iterator = functionTable.keySet().iterator();

		while (iterator.hasNext()) {

			results.add(new QName(IXT2FunctionLibrary.RSFUNCTIONLIBRARYURI,
					iterator.next(), IXT2FunctionLibrary.RSFUNCTIONLIBRARYPREFIX));

		}

		return results;

	}

}
