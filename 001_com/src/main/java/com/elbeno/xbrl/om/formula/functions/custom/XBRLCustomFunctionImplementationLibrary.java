/*
 * Registers custom function implementations under one namespace and resolves XPath calls to them
 * for Saxon. addEntry reads each implementation's declaration to build a StandardFunction.Entry
 * carrying the name, the arity and the return and parameter types. It stores that entry, together
 * with a factory for runtime instances, in functionTable under "localName#arity". getFunction and
 * bind both look names up through getFunctionEx. bind returns null for names in other namespaces,
 * creates a fresh function instance on a match, and otherwise raises the static error XPST0017. A
 * separate map keyed by FunctionId holds FunctionCode objects that package code sets and reads.
 */
package com.elbeno.xbrl.om.formula.functions.custom;

import com.elbeno.xbrl.om.formula.XBRLCustomFunction;
import com.elbeno.xbrl.om.formula.XBRLFPRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.functions.XFFunction;

import java.util.HashMap;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

public class XBRLCustomFunctionImplementationLibrary extends XBRLFPRSCustomFunctionLibraryAbstract {
	/**
	 * Pairs the Saxon signature entry with the object that creates the function instance bound to
	 * each call.
	 */
	private class ExtendedEntry {
		StandardFunction.Entry entry ;
		XBRLCustomFunctionImplementationFunction function ;
	}

	private static final long serialVersionUID = -8114454790966898329L;
	
	private QName functionLibraryQName ;
	/**
	 * Written only by putFunctionCode and read only by getFunctionCode; it is independent of
	 * functionTable.
	 */
	private HashMap<FunctionId, FunctionCode> functionsCodeByName = new HashMap<FunctionId, FunctionCode>() ;
	/**
	 * addEntry always writes keys of the form "localName#arity"; getFunctionEx also tries the bare
	 * local name as a second key.
	 */
	private HashMap<String, ExtendedEntry> functionTable = new HashMap<String, ExtendedEntry>();
	
	/**
	 * xp is not stored; only the namespace URI and prefix are kept, in a QName with an empty local
	 * part.
	 */
	public XBRLCustomFunctionImplementationLibrary(XBRLFormulaProcessor xp, final String URI, final String prefix) {
		functionLibraryQName = new QName(URI, "", prefix) ;
	}
	
	FunctionCode getFunctionCode(FunctionId fid) {
		return functionsCodeByName.get(fid) ;
	}
	
	void putFunctionCode(FunctionId fid, FunctionCode fc) {
		functionsCodeByName.put(fid, fc) ;
	}
	
	@Override
	public String getFunctionLibraryURI() {
		return functionLibraryQName.getNamespaceURI();
	}
	
	@Override
	public String getFunctionLibraryPrefix() {
		return functionLibraryQName.getPrefix();
	}

	@Override
	public StandardFunction.Entry getFunction(String name, int arity) {
		ExtendedEntry entry = getFunctionEx(name, arity) ;
		return (entry != null ? entry.entry : null);
	}
	
	private ExtendedEntry getFunctionEx(String name, int arity) {
		// For name "f" and arity 2 the key is "f#2"; if that is absent the lookup falls back to
		// the plain key "f".
		ExtendedEntry entry = functionTable.get(name + '#' + arity);
		return (entry != null ? entry : functionTable.get(name));
	}

	protected static String pluralArguments(int arity) {
		// The returned text starts with a space so it can follow the number directly: 1 gives "
		// argument", while 0 or 2 give " arguments".
		return arity == 1 ? " argument" : " arguments";
	}
	
	private Expression bind(StructuredQName functionName, Expression[] staticArgs, StaticContext env, Container container) throws XPathException {
		final String namespace = functionName.getURI();

		// Only calls in this library's namespace are handled; the null returned for any other
		// namespace means the name is not found here.
		if (namespace.equals(getFunctionLibraryURI())) {
			final String localName = functionName.getLocalPart();
			final int arity = staticArgs.length;
			ExtendedEntry entry = getFunctionEx(localName, arity);
			// Each successful bind creates a new instance through newInstance, so separate call
			// sites do not share one function object.
			if (entry != null)
				return entry.function.newInstance(env, container) ;

			// is the function name defined with a different arity?
			entry = null;
			// Any key starting with "f#" shows that f exists with some other arity; if several
			// match, the last one iterated is kept, but only its presence matters.
			for (String key : functionTable.keySet())
				if (key.startsWith(localName + '#'))
					entry = functionTable.get(key);
			// Both branches raise the static error XPST0017. Only the message differs, depending
			// on whether an entry with another arity is found.
			if (entry != null) {
				// With "f#2" registered and a call f(a, b, c), the message reads "custom function
				// f() cannot be called with 3 arguments".
				XPathException err = new XPathException("custom function " + localName + "() cannot be called with " + arity + XBRLCustomFunctionImplementationLibrary.pluralArguments(arity));
				err.setErrorCode("XPST0017");
				err.setIsStaticError(true);
				throw err;
			} else {
				XPathException err = new XPathException("Unknown custom function " + localName + "()");
				err.setErrorCode("XPST0017");
				err.setIsStaticError(true);
				throw err;
			}
		} else
			return null;		
	}

	public void addEntry(XBRLCustomFunctionImplementation fc) throws XPathException {
		try {
			XBRLCustomFunction fd = fc.getFunctionDeclaration() ;
			String localName = fd.getFunctionName().getLocalPart() ;
			SequenceType returnType = fd.getOutputType() ;
			
			ExtendedEntry entry = new ExtendedEntry() ;
			// Minimum and maximum arguments are both the declared arity, so calls to the entry
			// take exactly that many arguments.
			entry.entry = XBRLCustomFunctionImplementationLibrary.makeEntry(localName, null, 0, fd.getArity(), fd.getArity(), returnType.getPrimaryType(), returnType.getCardinality()) ;
			entry.function = new XBRLCustomFunctionImplementationFunction(fc) ;
			
			// Parameter i's declared item type and cardinality fill slot i of the entry; no
			// parameter gets a result-if-empty value.
			for(int i = 0 ; i < fd.getArity() ; i++) {
				SequenceType argType = fd.getParameterType(i) ; 
				XBRLCustomFunctionImplementationLibrary.arg(entry.entry, i, argType.getPrimaryType(), argType.getCardinality(), null) ;
			}

			// Adding a second implementation with the same name and arity replaces the earlier
			// one.
			functionTable.put(localName + "#" + fd.getArity(), entry) ;
		} catch(XFValidationException xe) {
			// a function without a valid declaration is not registered
		}
	}

    private static void arg(StandardFunction.Entry entry, int arg, ItemType itemType, int cardinality, Sequence resultIfEmpty) {
        try {
            // An index outside the arrays sized by makeEntry is caught below and reported on
            // standard error instead of being thrown.
            entry.argumentTypes[arg] = SequenceType.makeSequenceType(itemType, cardinality);
            entry.resultIfEmpty[arg] = resultIfEmpty;
        } catch (ArrayIndexOutOfBoundsException e) {
            // the entry hasn't been sized according to the arity of the function
            System.err.println("Internal Saxon error: Can't set argument " + arg + " of " + entry.name);
        }
    }

    private static StandardFunction.Entry makeEntry(
            String name, Class<? extends XFFunction> implementationClass, int opcode, int minArguments, int maxArguments, ItemType itemType, int cardinality) {
        StandardFunction.Entry e = new StandardFunction.Entry();
        // Any "#arity" suffix is removed from the stored name, so "f#2" becomes "f".
        if (name.indexOf('#') < 0) {
        	e.name = name;
        } else {
        	e.name = name.substring(0, name.indexOf('#'));
        }
        e.implementationClass = implementationClass;
        e.opcode = opcode;
        e.minArguments = minArguments;
        e.maxArguments = maxArguments;
        e.itemType = itemType;
        e.cardinality = cardinality;
        // Above 100 arguments only one slot is allocated, so arg can fill only slot 0 and reports
        // every other index on standard error.
        if (maxArguments > 100) {
            // entries with more than 100 arguments get a single argument slot
            e.argumentTypes = new SequenceType[1];
            e.resultIfEmpty = new Sequence[1];
        } else {
            e.argumentTypes = new SequenceType[maxArguments];
            e.resultIfEmpty = new Sequence[maxArguments];
        }
        return e;
    }

    @Override
	public Expression bind(SymbolicName functionName, Expression[] staticArgs, StaticContext env, Container container) throws XPathException {
    	// Unwraps the component name from the SymbolicName and delegates to the private bind.
    	return bind(functionName.getComponentName(), staticArgs, env, container) ;
    }
}
