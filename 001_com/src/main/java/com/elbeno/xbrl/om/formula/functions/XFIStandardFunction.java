/*
 * Builds a static lookup table of function definitions for an XPath engine built on Saxon, mapping
 * each function name to a StandardFunction.Entry. The entry records the implementing class, the
 * allowed argument counts, the result type and cardinality, and per-argument types. The static
 * initializer fills the table once, when the class loads. For each function it calls register,
 * then calls arg once for each argument position. Callers read the table only through getFunction.
 * getFunction first tries an arity-specific key of the form name#count, then the bare name, so a
 * name can have one entry per argument count or one entry shared by all counts.
 */
package com.elbeno.xbrl.om.formula.functions;

import java.util.HashMap;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Holds only static members and is abstract, so it serves as a namespace for the table rather than
 * as a base for instances. The table is complete once the static block has finished, which the JVM
 * guarantees before any static method here can be called from outside.
 */
public abstract class XFIStandardFunction {

	/**
	 * Keys are exactly the strings passed to register, including any "#n" suffix, while the stored
	 * Entry.name has that suffix stripped. The key "concept-relationships#5" therefore maps to an
	 * entry whose name is "concept-relationships". The initial capacity of 200 is above the number
	 * of registrations made below, so the map does not resize while it is filled. The map is
	 * written only during class initialization and read afterwards.
	 */
	private static HashMap<String,StandardFunction.Entry> functionTable = new HashMap<String,StandardFunction.Entry>(200);

	public static ItemType SAME_AS_FIRST_ARGUMENT = NodeKindTest.NAMESPACE;

	/**
	 * Creates the entry with makeEntry and stores it under the unmodified name, so the "#n" suffix
	 * survives in the key. It returns the same entry object so the caller can fill in argument
	 * types with arg afterwards. Registering the same key twice replaces the earlier entry in the
	 * map.
	 */
	private static StandardFunction.Entry register(String name, Class<? extends com.elbeno.xbrl.om.formula.functions.XFFunction> implementationClass,
			int opcode, int minArguments, int maxArguments, ItemType itemType, int cardinality) {
		// makeEntry sizes the argument arrays from maxArguments, so every later arg call must use
		// an index below that size.
		StandardFunction.Entry e = makeEntry(name, implementationClass, opcode, minArguments, maxArguments, itemType, cardinality);
		// Storing by the raw name keeps arity-specific keys distinct. If the suffix were stripped
		// here, each "concept-relationships#n" registration would overwrite the previous one, and
		// only the last would remain.
		functionTable.put(name, e);
		return e;
	}


	/**
	 * Make an entry in the table of standard functions
	 * @param name the function name (without prefix)
	 */

	public static StandardFunction.Entry makeEntry(String name, Class<? extends com.elbeno.xbrl.om.formula.functions.XFFunction> implementationClass,
			int opcode, 
			int minArguments, int maxArguments, 
			ItemType itemType, int cardinality) {
		StandardFunction.Entry e = new StandardFunction.Entry();
		// Cuts the name at the first '#'. For "concept-relationships#3", indexOf returns 21, and
		// substring(0, 21) yields "concept-relationships". A name with no '#' is used unchanged.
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
		// With such a large maximum, arrays of length one hold a single description for every
		// argument. Only index 0 can then be set through arg. The largest maximum passed in the
		// static block below is 7, so this branch is not taken there.
		if (maxArguments>100) {     // a very large maximum means any number of arguments
			e.argumentTypes = new SequenceType[1];
			e.resultIfEmpty = new Sequence[1];
		} else {
			// Arrays are sized to the maximum, not the minimum, so optional trailing arguments
			// also get type slots. A maximum of 0, as for "taxonomy-refs", gives empty arrays, and
			// no arg call can succeed on that entry.
			e.argumentTypes = new SequenceType[maxArguments];
			e.resultIfEmpty = new Sequence[maxArguments];
		}
		return e;
	}

	/**
	 * For a named function, record details of the type of one of the arguments.
	 */

	public static void arg(StandardFunction.Entry e, int n, ItemType itemType, int cardinality, Sequence resultIfEmpty) {
		try {
			// The two assignments run in this order, so an out-of-range n fails on the first one.
			// Neither array is changed in that case.
			e.argumentTypes[n] = SequenceType.makeSequenceType(itemType, cardinality);
			e.resultIfEmpty[n] = resultIfEmpty;
		} catch (ArrayIndexOutOfBoundsException ture) {
			System.err.println("Internal Saxon error: Can't set argument " + n + " of " + e.name);
		}
	}



	/**
	 * Resolves a call by name and actual argument count. It looks up name + '#' + nArgs first,
	 * then falls back to the bare name. It returns null when neither key exists. The fallback
	 * entry is returned whatever nArgs is, so checking the count against minArguments and
	 * maxArguments is left to the caller.
	 */
	public static StandardFunction.Entry getFunction(String name, int nArgs) {
		// For example, ("concept-relationships", 5) builds the key "concept-relationships#5" and
		// finds the entry with minimum 5 and maximum 7. ("context", 1) builds "context#1", which
		// is absent here, and so falls through to the bare key.
		StandardFunction.Entry e = functionTable.get(name + '#' + nArgs);
		if (e != null) {
			return e;
		}
		// Names registered only with a suffix have no bare key. As a result, ("format-number", 3)
		// misses both lookups and yields null, as does ("concept-relationships", 2).
		return functionTable.get(name);
	}

	static {

		// Each block below follows the same order: register the function, keep the returned entry
		// in e0, then call arg once for each position from 0 up to the maximum count. Reusing e0
		// is safe because each entry is already in the table by the time e0 is reassigned.
		StandardFunction.Entry e0;
		// Takes exactly one node and returns exactly one node. Most single-argument functions
		// below follow this same node-in pattern and differ only in their result type or
		// cardinality.
		e0 = register("context", XFI_context.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		// The result cardinality allows an empty sequence, unlike "context", so callers must
		// handle zero results.
		e0 = register("unit", XFI_unit.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		// The numerator result requires at least one node, while the denominator result registered
		// next may be empty.
		e0 = register("unit-numerator", XFI_unit_numerator.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ONE_OR_MORE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("unit-denominator", XFI_unit_denominator.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		// Returns a QName atomic value rather than a node, from a node argument.
		e0 = register("measure-name", XFI_measure_name.class, 0, 1, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("period", XFI_period.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("context-period", XFI_context_period.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		// The four "is-...-period" tests share one shape: a single node in, exactly one boolean
		// out.
		e0 = register("is-start-end-period", XFI_is_start_end_period.class, 0, 1, 1, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("is-forever-period", XFI_is_forever_period.class, 0, 1, 1, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("is-duration-period", XFI_is_duration_period.class, 0, 1, 1, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("is-instant-period", XFI_is_instant_period.class, 0, 1, 1, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		// The start, end and instant accessors each declare a single dateTime result.
		e0 = register("period-start", XFI_period_start.class, 0, 1, 1, BuiltInAtomicType.DATE_TIME, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("period-end", XFI_period_end.class, 0, 1, 1, BuiltInAtomicType.DATE_TIME, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("period-instant", XFI_period_instant.class, 0, 1, 1, BuiltInAtomicType.DATE_TIME, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("entity", XFI_entity.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("context-entity", XFI_context_entity.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("identifier", XFI_identifier.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("context-identifier", XFI_context_identifier.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("entity-identifier", XFI_entity_identifier.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		// Identifier value and scheme return atomic values (token and anyURI) instead of the
		// identifier node itself.
		e0 = register("identifier-value", XFI_identifier_value.class, 0, 1, 1, BuiltInAtomicType.TOKEN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("identifier-scheme", XFI_identifier_scheme.class, 0, 1, 1, BuiltInAtomicType.ANY_URI, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		// The segment and scenario accessors may return no node, so their result cardinality is
		// zero-or-one.
		e0 = register("segment", XFI_segment.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("entity-segment", XFI_entity_segment.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("context-segment", XFI_context_segment.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("scenario", XFI_scenario.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("context-scenario", XFI_context_scenario.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("fact-identifier-value", XFI_fact_identifier_value.class, 0, 1, 1, BuiltInAtomicType.TOKEN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("fact-identifier-scheme", XFI_fact_identifier_scheme.class, 0, 1, 1, BuiltInAtomicType.ANY_URI, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		// The numeric classification tests take a QName argument, not a fact node.
		e0 = register("is-non-numeric", XFI_is_non_numeric.class, 0, 1, 1, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		e0 = register("is-numeric", XFI_is_numeric.class, 0, 1, 1, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		e0 = register("is-fraction", XFI_is_fraction.class, 0, 1, 1, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		// "precision" and "decimals" declare any atomic type as their result, so the concrete type
		// is chosen by the implementing class at run time.
		e0 = register("precision", XFI_precision.class, 0, 1, 1, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("decimals", XFI_decimals.class, 0, 1, 1, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		// The equality and identity comparisons that follow take two node sequences, each of which
		// may be empty, and always declare exactly one boolean result. Empty-argument behaviour is
		// left to each implementation, since resultIfEmpty is null.
		e0 = register("identical-nodes", XFI_identical_nodes.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

		e0 = register("s-equal", XFI_s_equal.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

		e0 = register("u-equal", XFI_u_equal.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

		e0 = register("v-equal", XFI_v_equal.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

		e0 = register("c-equal", XFI_c_equal.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

		e0 = register("identical-node-set", XFI_identical_node_set.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

		e0 = register("s-equal-set", XFI_s_equal_set.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

		e0 = register("v-equal-set", XFI_v_equal_set.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

		e0 = register("c-equal-set", XFI_c_equal_set.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

		e0 = register("u-equal-set", XFI_u_equal_set.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

		e0 = register("x-equal", XFI_x_equal.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

		// Unlike the comparisons above, the duplicate tests require exactly one node in each
		// position.
		e0 = register("duplicate-item", XFI_duplicate_item.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("duplicate-tuple", XFI_duplicate_tuple.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("p-equal", XFI_p_equal.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

		e0 = register("cu-equal", XFI_cu_equal.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

		e0 = register("pc-equal", XFI_pc_equal.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

		e0 = register("pcu-equal", XFI_pcu_equal.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

		// Start and end comparisons accept any atomic value in both positions, not nodes.
		e0 = register("start-equal", XFI_start_equal.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE, null);

		e0 = register("end-equal", XFI_end_equal.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE, null);

		// Requires one node per side, as the duplicate tests do.
		e0 = register("nodes-correspond", XFI_nodes_correspond.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		// The collection functions below take one node and return a possibly empty node sequence.
		e0 = register("facts-in-instance", XFI_facts_in_instance.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("items-in-instance", XFI_items_in_instance.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("tuples-in-instance", XFI_tuples_in_instance.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("items-in-tuple", XFI_items_in_tuple.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("tuples-in-tuple", XFI_tuples_in_tuple.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("non-nil-facts-in-instance", XFI_non_nil_facts_in_instance.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		// The concept property lookups take a concept QName. "concept-balance" and
		// "concept-period-type" declare a single string result.
		e0 = register("concept-balance", XFI_concept_balance.class, 0, 1, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		e0 = register("concept-period-type", XFI_concept_period_type.class, 0, 1, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		// Takes two QNames and may return no value, so its result cardinality is zero-or-one.
		e0 = register("concept-custom-attribute", XFI_concept_custom_attribute.class, 0, 2, 2, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		e0 = register("concept-data-type", XFI_concept_data_type.class, 0, 1, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		e0 = register("concept-data-type-derived-from", XFI_concept_data_type_derived_from.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		// Declares a result of one or more QNames, so an empty result would not match the declared
		// cardinality.
		e0 = register("concept-substitutions", XFI_concept_substitutions.class, 0, 1, 1, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ONE_OR_MORE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		// Fixes the argument count at exactly five: two QNames followed by three strings. All five
		// positions are required.
		e0 = register("filter-member-network-selection", XFI_filter_member_network_selection.class, 0, 5, 5, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 2, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 3, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 4, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

		e0 = register("fact-segment-remainder", XFI_fact_segment_remainder.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("fact-scenario-remainder", XFI_fact_scenario_remainder.class, 0, 1, 1, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		// The dimension functions pair a fact node in position 0 with a dimension QName in
		// position 1. "fact-has-explicit-dimension-value" adds a member QName as a third argument.
		e0 = register("fact-has-explicit-dimension", XFI_fact_has_explicit_dimension.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		e0 = register("fact-has-typed-dimension", XFI_fact_has_typed_dimension.class, 0, 2, 2, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		e0 = register("fact-has-explicit-dimension-value", XFI_fact_has_explicit_dimension_value.class, 0, 3, 3, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 2, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		// The value lookups may find nothing, so their results are zero-or-one QNames, or a node
		// for the typed form.
		e0 = register("fact-explicit-dimension-value", XFI_fact_explicit_dimension_value.class, 0, 2, 2, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		e0 = register("fact-explicit-dimensions", XFI_fact_explicit_dimensions.class, 0, 1, 1, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("fact-typed-dimensions", XFI_fact_typed_dimensions.class, 0, 1, 1, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("fact-explicit-segment-dimension-value", XFI_fact_explicit_segment_dimension_value.class, 0, 2, 2, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		e0 = register("fact-explicit-scenario-dimension-value", XFI_fact_explicit_scenario_dimension_value.class, 0, 2, 2, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		e0 = register("fact-typed-dimension-value", XFI_fact_typed_dimension_value.class, 0, 2, 2, Type.NODE_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		// Compares two fact nodes with respect to one dimension QName.
		e0 = register("fact-dimension-s-equal2", XFI_fact_dimension_s_equal2.class, 0, 3, 3, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 2, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		// Maps one string to zero or more anyURI values.
		e0 = register("linkbase-link-roles", XFI_linkbase_link_roles.class, 0, 1, 1, BuiltInAtomicType.ANY_URI, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

		// Accepts two to four arguments. All four slots are typed, because makeEntry sized the
		// arrays by the maximum of four. Positions 1 and 2 may be empty, while position 3 must be
		// a single string.
		e0 = register("concept-label", XFI_concept_label.class, 0, 2, 4, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 3, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

		e0 = register("arcrole-definition", XFI_arcrole_definition.class, 0, 1, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

		e0 = register("role-definition", XFI_role_definition.class, 0, 1, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

		// Accepts two to five arguments, with a fact node first. Positions 1 to 3 may be empty,
		// and position 4 is a required string.
		e0 = register("fact-footnotes", XFI_fact_footnotes.class, 0, 2, 5, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, Type.NODE_TYPE, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 4, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

		// Five entries are registered for this function under keys suffixed #3 to #7. Each has the
		// same seven argument types and a maximum of 7, and each has a minimum equal to its own
		// suffix. getFunction selects one by exact argument count, because no bare
		// "concept-relationships" key exists. Position 1 is the only argument in this file given a
		// non-null value for the empty case, a StringValue.
		e0 = register("concept-relationships#3", XFI_concept_relationships.class, 0, 3, 7, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);
		// This StringValue is stored in resultIfEmpty[1] for the entry. It is repeated in each of
		// the five registrations because each entry has its own arrays.
		arg(e0, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, new StringValue("http://www.xbrl.org/2003/role/link"));
		arg(e0, 2, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 3, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
		// Position 4 declares a non-negative integer, and it alone among the seven is neither a
		// QName nor a string.
		arg(e0, 4, BuiltInAtomicType.NON_NEGATIVE_INTEGER, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 5, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 6, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

		// Same argument table as #3; only the minimum count rises to 4.
		e0 = register("concept-relationships#4", XFI_concept_relationships.class, 0, 4, 7, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, new StringValue("http://www.xbrl.org/2003/role/link"));
		arg(e0, 2, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 3, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 4, BuiltInAtomicType.NON_NEGATIVE_INTEGER, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 5, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 6, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

		// Same argument table again, with a minimum of 5.
		e0 = register("concept-relationships#5", XFI_concept_relationships.class, 0, 5, 7,  Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, new StringValue("http://www.xbrl.org/2003/role/link"));
		arg(e0, 2, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 3, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 4, BuiltInAtomicType.NON_NEGATIVE_INTEGER, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 5, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 6, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

		// Same argument table again, with a minimum of 6.
		e0 = register("concept-relationships#6", XFI_concept_relationships.class, 0, 6, 7,  Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, new StringValue("http://www.xbrl.org/2003/role/link"));
		arg(e0, 2, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 3, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 4, BuiltInAtomicType.NON_NEGATIVE_INTEGER, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 5, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 6, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);


		// The minimum equals the maximum here, so all seven arguments are required.
		e0 = register("concept-relationships#7", XFI_concept_relationships.class, 0, 7, 7,  Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, new StringValue("http://www.xbrl.org/2003/role/link"));
		arg(e0, 2, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 3, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 4, BuiltInAtomicType.NON_NEGATIVE_INTEGER, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 5, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 6, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

		// The relationship accessors take any single item, not only a node. This matches the
		// ITEM_TYPE result declared by "concept-relationships".
		e0 = register("relationship-name", XFI_relationship_name.class, 0, 1, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("relationship-to-concept", XFI_relationship_to_concept.class, 0, 1, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		e0 = register("relationship-from-concept", XFI_relationship_from_concept.class, 0, 1, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		// Returns at most one item of any type for the given attribute QName.
		e0 = register("relationship-attribute", XFI_relationship_attribute.class, 0, 2, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		// Registered under #1 and #2 and selected by argument count. The #1 entry still allows up
		// to two arguments and types both positions, because the arrays are sized by the maximum
		// of 2.
		e0 = register("distinct-nonAbstract-parent-concepts#1", XFI_distinct_nonAbstract_parent_concepts.class, 0, 1, 2, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

		e0 = register("distinct-nonAbstract-parent-concepts#2", XFI_distinct_nonAbstract_parent_concepts.class, 0, 2, 2, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_MORE);
		arg(e0, 0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

		// Same shape as "relationship-attribute", applied to the enclosing link instead of the
		// arc.
		e0 = register("relationship-link-attribute", XFI_relationship_link_attribute.class, 0, 2, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
		arg(e0, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);
		arg(e0, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

		e0 = register("relationship-link-name", XFI_relationship_link_name.class, 0, 1, 1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

		// Also registered per arity. The #1 entry has a maximum of 2, so index 1 gets a string
		// type as it does in #2.
		e0 = register("format-number#1", XFI_format_number.class, 0, 1, 2, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, BuiltInAtomicType.NUMERIC, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

		e0 = register("format-number#2", XFI_format_number.class, 0, 2, 2, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, BuiltInAtomicType.NUMERIC, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
		arg(e0, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);


		// Takes no arguments, so makeEntry creates empty arrays and no arg call follows.
		// getFunction("taxonomy-refs", 0) misses "taxonomy-refs#0" and then finds the bare key.
		e0 = register("taxonomy-refs", XFI_taxonomy_refs.class, 0, 0, 0, BuiltInAtomicType.ANY_URI, StaticProperty.ALLOWS_ONE_OR_MORE);

		// Takes exactly one string and returns exactly one boolean. This is the last registration,
		// and the table is complete after this block.
		e0 = register("positive-filing-indicator", XFI_positive_filing_indicator.class, 0, 1, 1, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
		arg(e0, 0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
	}

}
