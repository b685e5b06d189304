/*
 * Supplies a formula custom function library with one registered function, PDxEV. It multiplies
 * pairs of numeric facts that agree on one fixed explicit dimension. Saxon resolves calls through
 * isAvailable and getFunction, and both read the static registry table, which is filled once when
 * the registry class loads. At call time iterate pairs every node of the first argument with every
 * node of the second. It checks dimension agreement with fact_dimension_sEqual2, using an
 * XDTProcessor built from the DTS container, and returns the products as a sequence of decimals.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.XBRLFPRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.formula.functions.XFFunction;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidExplicitDimensionQName;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;

public class ConformanceFormulasCustomFunctions extends XBRLFPRSCustomFunctionLibraryAbstract {
	/**
	 * Namespace that isAvailable compares each call's URI against; a call in any other namespace
	 * is reported unavailable.
	 */
	private static final String FUNCTIONLIBRARYURI = "http://www.example.com/wgt-avg/function";

	/**
	 * Delegates to the registry, where an entry keyed "name#arity" wins when present and the
	 * plain-name entry is the fallback.
	 */
	public StandardFunction.Entry getFunction(final String name, final int arity) {
		return ConformanceFormulasCustomFunctionsRegistry.getFunction(name,arity);
	}

	/**
	 * Implements PDxEV(a, b). The result holds one decimal for each node pair in which both facts
	 * are numeric, agree on the dimension and both have numbers. Items that are not nodes are
	 * skipped silently in either argument.
	 */
	public static class FUNCTIONLIBRARYURI_PDxEV extends XFFunction {

		@Override
		public SequenceIterator iterate(final XPathContext context) throws XPathException {
			// The dimension is fixed here, so the facts are compared on this one dimension only
			// and any other dimensions they carry are ignored.
			final QNameValue qDimension = XMLTools.qnameValue(new QName("http://www.example.com/wgt-avg", "ExposuresDimension"));
			XDTProcessor xdtProc = null;
			try {
				// A new processor is built on every call from the function's DTS container; it
				// supplies both the dimension definition and each fact's dimension data.
				xdtProc = XDTProcessor.create(getDTSContainer());
			} catch (final LicenseVerificationException e) {
				e.printStackTrace();
				xdtProc = null;
			} catch (final XBRLValidationException e) {
				e.printStackTrace();
				xdtProc = null;
			}
			final XDTDimension dim = xdtProc.getDimension(XMLTools.javaxQName(qDimension));
			// An unknown dimension stops evaluation with the explicit-dimension error instead of
			// yielding an empty sequence.
			if (dim == null) {
				throw new XFIEInvalidExplicitDimensionQName(XMLTools.javaxQName(qDimension));
			}

			// The dimension's own QName is the key looked up in each fact's dimension-data maps.
			final QName dq = dim.getItem().getQName();
			final ArrayList<Item> al = new ArrayList<Item>();
			Item itemPD = null;
			Item itemEV = null;
			for (final SequenceIterator iter1 = argument[0].iterate(context); (itemPD = iter1.next()) != null;) {
				if (itemPD instanceof NodeInfo) {
					final XMLFragment xNodePD = (XMLFragment) itemPD;
					final XBRLFact xFactPD = (XBRLFact) xNodePD;
					// The second argument is re-iterated from its start for each outer item, so
					// products come out in outer-major order: first args [p1,p2] and second args
					// [e1,e2] are tried as (p1,e1), (p1,e2), (p2,e1), (p2,e2).
					for (final SequenceIterator iter2 = argument[1].iterate(context); (itemEV = iter2.next()) != null;) {
						if (itemEV instanceof NodeInfo) {
							final XMLFragment xNodeEV = (XMLFragment) itemEV;
							final XBRLFact xFactEV = (XBRLFact) xNodeEV;
							// Both facts must be numeric; otherwise the call fails with XPTY0004,
							// naming the second-argument fact when it is the non-numeric one and
							// the first-argument fact otherwise.
							if ((xFactEV instanceof XBRLFactNumeric) && (xFactPD instanceof XBRLFactNumeric)) {
								final XBRLFactNumeric xFactNumEV = (XBRLFactNumeric) xFactEV;
								final XBRLFactNumeric xFactNumPD = (XBRLFactNumeric) xFactPD;
								if (this.fact_dimension_sEqual2(xFactNumEV, xFactNumPD, dq, dim, xdtProc)) {
									// Matching facts whose isNumber is false are passed over
									// without error and add nothing to the result.
									if (xFactNumEV.isNumber() && xFactNumPD.isNumber()) {
										final BigDecimal bdEV = xFactNumEV.getBigDecimal();
										final BigDecimal bdPD = xFactNumPD.getBigDecimal();
										final BigDecimal result = bdEV.multiply(bdPD);
										al.add(new DecimalValue(result));
									}
								}
							} else {
								if (!(xFactEV instanceof XBRLFactNumeric)) {
									final String pfx = xFactEV.getTaxonomy().getPrefix(xFactEV.getTaxonomy().getTargetNamespace());
									// The taxonomy prefix of the target namespace is prepended
									// only when non-empty, giving "ex:Foo" or plain "Foo".
									final String name = ((pfx == null) || (pfx.length() == 0) ? "" : pfx + ":")
											+ xFactEV.getElementDefinition().getName();
									throw new XPathException("The node '" + name + "' is not an XBRL Fact item!",
											"XPTY0004");
								} else {
									final String pfx = xFactPD.getTaxonomy().getPrefix(xFactPD.getTaxonomy().getTargetNamespace());
									final String name = ((pfx == null) || (pfx.length() == 0) ? "" : pfx + ":")
											+ xFactPD.getElementDefinition().getName();
									throw new XPathException("The node '" + name + "' is not an XBRL Fact item!",
											"XPTY0004");
								}
							}
						}
					}
				}
			}
			return new ListIterator(al);
		}

		/**
		 * Resolves each fact's value for the dimension, from the first of the two dimension-data
		 * maps that holds dq. When neither map holds dq, the dimension default is taken as the
		 * QName value. For dimension type 1 the member QNames are compared with equals; other
		 * types compare the XMLFragment values with s_equal2.
		 */
		private boolean fact_dimension_sEqual2(final XBRLFactNumeric fact1, final XBRLFactNumeric fact2, final QName dq, final XDTDimension dim, final XDTProcessor xdtProc) {
			QName qVal1 = null;
			XMLFragment xVal1 = null;
			final Map<QName, XMLFragment> htSeg1 = xdtProc.getDimData(fact1, 3, false);
			if (htSeg1.containsKey(dq)) {
				if (dim.getDimensionType() == 1) {
					qVal1 = htSeg1.get(dq).getQNameValue();
				} else {
					xVal1 = htSeg1.get(dq);
				}
			} else {
				final Map<QName, XMLFragment> htScen = xdtProc.getDimData(fact1, 4, false);
				if (htScen.containsKey(dq)) {
					if (dim.getDimensionType() == 1) {
						qVal1 = htScen.get(dq).getQNameValue();
					} else {
						xVal1 = htScen.get(dq);
					}
				} else {
					qVal1 = (dim.getDefault() == null) ? null : dim.getDefault();
				}
			}

			QName qVal2 = null;
			XMLFragment xVal2 = null;
			final Map<QName, XMLFragment> htSeg = xdtProc.getDimData(fact2, 3, false);
			if (htSeg.containsKey(dq)) {
				if (dim.getDimensionType() == 1) {
					qVal2 = htSeg.get(dq).getQNameValue();
				} else {
					xVal2 = htSeg.get(dq);
				}
			} else {
				final Map<QName, XMLFragment> htScen = xdtProc.getDimData(fact2, 4, false);
				if (htScen.containsKey(dq)) {
					if (dim.getDimensionType() == 1) {
						qVal2 = htScen.get(dq).getQNameValue();
					} else {
						xVal2 = htScen.get(dq);
					}
				} else {
					qVal2 = (dim.getDefault() == null) ? null : dim.getDefault();
				}
			}

			// Two absent values count as a match, for example when neither fact carries the
			// dimension and there is no default; exactly one absent value counts as a mismatch.
			if (dim.getDimensionType() == 1) {
				if ((qVal1 == null) && (qVal2 == null)) {
					return true;
				} else if ((qVal1 == null) || (qVal2 == null)) {
					return false;
				} else {
					return qVal1.equals(qVal2);
				}
			} else {
				if ((xVal1 == null) && (xVal2 == null)) {
					return true;
				} else if ((xVal1 == null) || (xVal2 == null)) {
					return false;
				} else {
					return xVal1.s_equal2(xVal2);
				}
			}
		}
	}

	/**
	 * The static block runs once, on first use of the registry, so every lookup sees PDxEV already
	 * registered.
	 */
	private abstract static class ConformanceFormulasCustomFunctionsRegistry {
		/**
		 * Keyed by the exact string passed to register, including any "#arity" suffix, while the
		 * entry's own name field drops that suffix.
		 */
		private static HashMap<String, StandardFunction.Entry> functionTable = new HashMap<String, StandardFunction.Entry>(200);

		static {
			StandardFunction.Entry e;

			// PDxEV is registered under its plain name with exactly two arguments, because minimum
			// and maximum are both 2, and a decimal item type. The two arg calls then type both
			// arguments as nodes.
			e = register("PDxEV", FUNCTIONLIBRARYURI_PDxEV.class, 0, 2, 2, BuiltInAtomicType.DECIMAL, 49152);
			arg(e, 0, Type.NODE_TYPE, 49152, null);
			arg(e, 1, Type.NODE_TYPE, 49152, null);
		}

		private static StandardFunction.Entry register(final String name, final Class<? extends XFFunction> implementationClass, final int opcode, final int minArguments, final int maxArguments,
				final ItemType itemType, final int cardinality) {
			final StandardFunction.Entry e = makeEntry(name, implementationClass, opcode, minArguments, maxArguments, itemType, cardinality);
			functionTable.put(name, e);
			return e;
		}

		/**
		 * Builds an entry whose name drops any "#..." suffix, so "f#3" becomes "f". The argument
		 * arrays are sized by maxArguments, or given a single slot when maxArguments is above 100;
		 * here PDxEV's two slots take arg indexes 0 and 1.
		 */
		public static StandardFunction.Entry makeEntry(final String name, final Class<? extends XFFunction> implementationClass, final int opcode, final int minArguments, final int maxArguments,
				final ItemType itemType, final int cardinality) {
			final StandardFunction.Entry e = new StandardFunction.Entry();
			final int hash = name.indexOf('#');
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
		 * An index beyond the arrays is reported on standard error and not thrown, so the entry
		 * simply lacks that argument type.
		 */
		public static void arg(final StandardFunction.Entry e, final int argIndex, final ItemType type, final int cardinality, final Sequence resultIfEmpty) {
			try {
				e.argumentTypes[argIndex] = SequenceType.makeSequenceType(type, cardinality);
				e.resultIfEmpty[argIndex] = resultIfEmpty;
			} catch (final ArrayIndexOutOfBoundsException err) {
				System.err.println("Internal Saxon error: Can't set argument " + argIndex + " of " + e.name);
			}
		}

		public static StandardFunction.Entry getFunction(final String name, final int arity) {
			StandardFunction.Entry e;
			// PDxEV has only a plain key, so it is found for any arity through the fallback; the
			// arity range is then checked by isAvailable.
			e = functionTable.get(name + '#' + arity);
			if (e != null) {
				return e;
			}
			return functionTable.get(name);
		}
	}

	public String getFunctionLibraryURI() {
		return FUNCTIONLIBRARYURI;
	}

	public String getFunctionLibraryPrefix() {
		return "my-fn";
	}

	public FunctionItem getFunctionItem(final SymbolicName symbolicName, final StaticContext staticContext, final Container container) throws XPathException {
		return null;
	}

	/**
	 * Available only for this library's URI, a registered name, and an arity inside the entry's
	 * range, where arity -1 skips the range check. For example, PDxEV with arity 3 finds its entry
	 * but fails because 3 > 2.
	 */
	public boolean isAvailable(final SymbolicName symName) {
		final String uri = symName.getComponentName().getURI();
		final String local = symName.getComponentName().getLocalPart();
		final int arity = symName.getArity();
		if (uri.equals(getFunctionLibraryURI())) {
			final StandardFunction.Entry entry = getFunction(local, arity);
			if (entry == null) {
				return false;
			}
			if (arity != -1) {
				if (arity < entry.minArguments) {
					return false;
				}
				if (arity > entry.maxArguments) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
