package com.rs.xbrl.conformance.formula;

import com.elbeno.xbrl.om.formula.XBRLFPRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.formula.functions.XFFunction;

import java.util.ArrayList;
import java.util.HashMap;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.SequenceType;

/**
 * This custom formula function library exposes PDxEV under prefix my-fn in the FUNCTIONLIBRARYURI
 * namespace.
 */
public class CorepPDxEVFunctionLibrary
  extends XBRLFPRSCustomFunctionLibraryAbstract {

  private final static String FUNCTIONLIBRARYURI = "http://www.example.com/wgt-avg/function";
  private final static String FUNCTIONLIBRARYPREFIX = "my-fn";

  public String getFunctionLibraryURI() {
    return FUNCTIONLIBRARYURI;
  }

  public String getFunctionLibraryPrefix() {
    return FUNCTIONLIBRARYPREFIX;
  }

  /**
   * Lookup goes to the registry. The result is null when no entry matches.
   */
  public StandardFunction.Entry getFunction(String local, int arity) 
  {
    return CorepPDxEVFunctionsRegistry.getFunction(local, arity);
  }

  /**
   * Returns the pairwise products of the typed values of two node sequences.
   */
  public static class PDxEV extends XFFunction {

    @Override
    public SequenceIterator iterate(XPathContext context)
      throws XPathException {

      SequenceIterator iterPdKids
        = argument[0].iterate(context);
      SequenceIterator iterEvKids
        = argument[1].iterate(context);

      Item pdI;
      Item evI;

      ArrayList<AtomicValue> ret
        = new ArrayList<AtomicValue>();

      // Items are paired by position. Iteration stops at the end of the shorter sequence, and the
      // second sequence is not advanced once the first is exhausted.
      while ((pdI = iterPdKids.next()) != null
             && (evI = iterEvKids.next()) != null) {
        XdmNode xnpd = new XdmNode((NodeInfo)pdI);
        XdmNode xnev = new XdmNode((NodeInfo)evI);
        XdmValue xpd = null;
        XdmValue xev = null;
        try {
          xpd = xnpd.getTypedValue();
          xev = xnev.getTypedValue();
        } catch (SaxonApiException e) {
          throw new XPathException(e);
        }
        AtomicValue pd = (AtomicValue)xpd.getUnderlyingValue();
        AtomicValue ev = (AtomicValue)xev.getUnderlyingValue();
        // Pairs where either value is not a DecimalValue are skipped, so the result can be shorter
        // than the inputs. For example, 0.5 and 3.0 give 1.50.
        if (pd instanceof DecimalValue
            && ev instanceof DecimalValue) {
          ret.add(new DecimalValue(
                    ((DecimalValue)pd).getDecimalValue()
                    .multiply(((DecimalValue)ev).getDecimalValue())
                  ));
        }
      }

      return new ListIterator(ret);
    }
  }

  /**
   * Entries are built once in the static initializer and keyed by registration name.
   */
  private static abstract class CorepPDxEVFunctionsRegistry {
    // Maps function names to their entries
    private static HashMap<String,StandardFunction.Entry> functionTable =
      new HashMap<String,StandardFunction.Entry>(2);

    static {
      StandardFunction.Entry e;

      // PDxEV takes exactly two node arguments and returns decimals. It is registered under its
      // plain name, so getFunction returns it for any requested arity.
      e = register("PDxEV", PDxEV.class, 0, 2, 2,
                   BuiltInAtomicType.DECIMAL, 49152);
      arg(e,0, Type.NODE_TYPE, 49152, null);
      arg(e,1, Type.NODE_TYPE, 49152, null);

    }

    // Register one function: add its name and details to the hash table so it can be used via the
    // standard name in a query module.

    private static StandardFunction.Entry register(String name,
                                                   Class<? extends XFFunction> implementationClass,
                                                   int opcode,
                                                   int minArguments,
                                                   int maxArguments,
                                                   ItemType itemType, int cardinality) {
      StandardFunction.Entry e = makeEntry(name, implementationClass, opcode, minArguments, maxArguments,
                                           itemType, cardinality);
      functionTable.put(name, e);
      return e;
    }

    /**
     * Define an entry in the table of functions
     *
     * @param name               the local name of the function
     * @param implementationClass The Java implementation class
     * @param opcode             the function code stored in the entry
     * @param minArguments       the minimum number of arguments
     * @param maxArguments       the maximum number of arguments
     * @param itemType           the item type of the result of the function
     * @param cardinality        the cardinality of the result of the function
     * @return the populated entry in the function table
     */

    public static StandardFunction.Entry makeEntry(String name,
                                                   Class<? extends XFFunction> implementationClass,
                                                   int opcode,
                                                   int minArguments,
                                                   int maxArguments,
                                                   ItemType itemType, int cardinality) {
      StandardFunction.Entry e = new StandardFunction.Entry();
      // Any "#arity" suffix is removed from the entry name only. register() still stores the table
      // key under the full name.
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
      // Entries with more than 100 arguments get a single argument slot. Each index passed to
      // arg() must fit these arrays.
      if (maxArguments > 100) {
        e.argumentTypes = new SequenceType[1];
        e.resultIfEmpty = new Sequence[1];
      } else {
        e.argumentTypes = new SequenceType[maxArguments];
        e.resultIfEmpty = new Sequence[maxArguments];
      }
      return e;
    }

    public static void arg(StandardFunction.Entry e, int index, ItemType type, int cardinality, Sequence resultIfEmpty) {
      try {
        e.argumentTypes[index] = SequenceType.makeSequenceType(type, cardinality);
        e.resultIfEmpty[index] = resultIfEmpty;
      } catch (ArrayIndexOutOfBoundsException err) {
        System.err.println("Internal Saxon error: Can't set argument " + index + " of " + e.name);
      }
    }

    public static StandardFunction.Entry getFunction(String name, int arity) {
        // first try to match a function that accepts this number of arguments
        StandardFunction.Entry e = functionTable.get(name + '#' + arity);
        if (e != null) {
            return e;
        }
        // then try one registered under the plain name
        return functionTable.get(name);
    }

  }

}
