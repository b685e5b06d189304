/*
 * Evaluates XPath expressions against one XML fragment, which serves as the context item of every
 * evaluation. The Saxon compiler is built lazily on first use. Namespace bindings and schema
 * imports requested before that point are queued and applied when the compiler is built; requests
 * made afterwards go straight to the compiler. A variable resolver, if set, has its variables
 * declared once on the first compile and its values bound on every selector. The evaluate methods
 * turn checked Saxon failures into RuntimeExceptions that carry the expression text.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.util.JoinedIterator;
import com.saxonica.config.EnterpriseConfiguration;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.trans.XPathException;

public class XPathOnXMLFragment {
	private XMLFragment fragment;
	/**
	 * Stays null until getXPathEvaluator builds it; declareNamespace and importSchemaNamespace use
	 * this to choose between applying a request now or queuing it.
	 */
	private XPathCompiler xpath = null;
	private XBRLVariableResolver xVar = null;
	/**
	 * Set once the resolver's variables have been declared on the compiler, so they are not
	 * declared a second time.
	 */
	private boolean bVariablesDeclared = false;
	/**
	 * Bindings queued before the compiler exists; once it is built, they are looked up ahead of
	 * the fragment's own prefixes.
	 */
	private LinkedList<NamespaceBinding> pendingNamespaces = null;
	private LinkedList<String> pendingImportNamespace = null;

	public XPathOnXMLFragment(XMLFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Builds the compiler only once. A fragment inside a container uses the container's fast
	 * configuration, and its schema namespaces come from the container's underlying configuration.
	 * A fragment with no container gets a new Processor over its physical root's configuration.
	 */
	private XPathCompiler getXPathEvaluator() {
		if (xpath == null) {
			DTSContainer dtsc = fragment.getContainer();
			Configuration config = null;
			if (dtsc != null) {
				xpath = dtsc.getFastConfiguration().newXPathCompiler();
				config = dtsc.getConfiguration().getUnderlyingConfiguration();
			} else {
				config = fragment.getPhysicalRoot().getConfiguration();
				xpath = (new Processor(config)).newXPathCompiler();
			}
			StaticContext c = xpath.getUnderlyingStaticContext();
			if (c instanceof IndependentContext) {
				IndependentContext ind = (IndependentContext) c;
				try {
					// A non-enterprise configuration fails this cast and is caught below. Schema
					// namespaces are imported only when the static context's own configuration is
					// also an enterprise one.
					EnterpriseConfiguration ec = (EnterpriseConfiguration) config;
					Set<String> ns = ec.getSuperSchema().getTargetNamespaces();
					if (ind.getConfiguration() instanceof EnterpriseConfiguration) {
						ind.setImportedSchemaNamespaces(ns);
					}
				} catch (ClassCastException e) {
					// Not an enterprise configuration: no schema namespaces to import
				}
			}
			if (c instanceof XPathStaticContext) {
				final NamespaceResolver internalNsr;
				NamespaceResolver nsr = fragment.getXPathNamespaceContext();
				// Only a resolver of this type is wrapped. Pending bindings are searched first, in
				// the order they were declared, so the first binding for a duplicate prefix wins.
				if (nsr instanceof XMLFragmentNamespaceResolver) {
					internalNsr = (XMLFragmentNamespaceResolver) nsr;
					if (pendingNamespaces != null) {
						// Namespaces declared before the compiler existed take precedence
						nsr = new NamespaceResolver() {

							@Override
							public String getURIForPrefix(String prefix, boolean searchAncestors) {
								for (NamespaceBinding nb : pendingNamespaces) {
									if (nb.getPrefix().equals(prefix))
										return nb.getURI();
								}
								// A prefix with no pending binding falls back to the fragment's
								// resolver, which may search ancestors.
								return internalNsr.getURIForPrefix(prefix, searchAncestors);
							}

							@Override
							public Iterator<String> iteratePrefixes() {
								// Lists prefixes by joining the prefixes of the pending bindings
								// with the fragment's prefixes.
								return new JoinedIterator<String>(new Iterator<String>() {
									Iterator<NamespaceBinding> internalIter = pendingNamespaces.iterator();

									@Override
									public boolean hasNext() {
										return internalIter.hasNext();
									}

									@Override
									public String next() {
										return internalIter.next().getPrefix();
									}

									@Override
									public void remove() {
										// Removing through this iterator deletes the binding from
										// pendingNamespaces itself.
										internalIter.remove();
									}
								}, internalNsr.iteratePrefixes());
							}

						};
					}
				}
				((XPathStaticContext) c).setNamespaceResolver(nsr);
				
				// Queued imports are applied only on this path, inside the XPathStaticContext
				// branch. The queue is kept after they are applied.
				if (pendingImportNamespace != null) {
					for (String pink : pendingImportNamespace)
						xpath.importSchemaNamespace(pink);
				}
			}
		}
		return xpath;
	}

	public StaticContext getStaticContext() {
		return getXPathEvaluator().getUnderlyingStaticContext();
	}

	/**
	 * Compiling forces the compiler into existence. Variables are declared before the first
	 * compile so expressions that reference them resolve.
	 */
	public XPathExecutable getXPathExecutable(String expression) throws SaxonApiException {
		XPathCompiler evaluator = getXPathEvaluator();
		if (xVar != null) {
			if (!bVariablesDeclared) {
				bVariablesDeclared = true;
				xVar.declareVariables(evaluator);
			}
		}
		return evaluator.compile(expression);
	}

	/**
	 * Each call loads a fresh selector, sets the fragment as context item and binds the current
	 * variable values, so selectors share no dynamic state.
	 */
	private XPathSelector getSelector(String expression) throws SaxonApiException {
		XPathSelector xem = getXPathExecutable(expression).load();
		XPathDynamicContext sxcon = xem.getUnderlyingXPathContext();
		try {
			sxcon.setContextItem(fragment);
		} catch (XPathException e) {
			throw new SaxonApiException(e);
		}
		if (xVar != null)
			xVar.bindVariableValues(xem);
		return xem;
	}

	/**
	 * The first resolver is kept. Any later resolver is passed to checkVariablesFrom on the first
	 * one and never replaces it.
	 */
	public void setVariablesDefined(XBRLVariableResolver x) {
		if (xVar == null)
			xVar = x;
		else
			xVar.checkVariablesFrom(x);
	}

	/**
	 * Creates the compiler if needed and then replaces its resolver outright, including any
	 * wrapper built over pending bindings.
	 */
	public void setNamespaceContext(NamespaceResolver nc) {
		StaticContext c = getXPathEvaluator().getUnderlyingStaticContext();
		if (c instanceof XPathStaticContext)
			((XPathStaticContext) c).setNamespaceResolver(nc);
	}

	public XdmValue evaluateList(String expression) {
		try {
			return getSelector(expression).evaluate();
		} catch (SaxonApiException e) {
			throw new RuntimeException("Internal error on evaluateList: XPathExpressionException(" + expression + ") is ", e);
		}
	}

	/**
	 * Returns null when the expression yields an empty sequence; otherwise returns the item's
	 * string value.
	 */
	public String evaluateString(String expression) {
		XdmItem nd = evaluateNode(expression);
		if (nd == null)
			return null;
		return nd.getStringValue();
	}

	public XdmItem evaluateNode(String expression) {
		try {
			return getSelector(expression).evaluateSingle();
		} catch (SaxonApiException e) {
			throw new RuntimeException("Internal error on evaluateNode: XPathExpressionException(" + expression + ") is ", e);
		}
	}

	/**
	 * Uses XPath effective boolean value, so an empty sequence gives false and a non-empty node
	 * sequence gives true.
	 */
	public Boolean evaluateBoolean(String expression) {
		try {
			return getSelector(expression).effectiveBooleanValue();
		} catch (SaxonApiException e) {
			throw new RuntimeException("Internal error on evaluateBoolean: XPathExpressionException(" + expression + ") is ", e);
		}
	}

	/**
	 * Reads the first typed value of the result node and parses its string. Typed content "12.5"
	 * gives 12.5, and text such as "abc" gives a wrapped NumberFormatException.
	 */
	public Double evaluateNumber(String expression) {
		try {
			XdmItem nd = evaluateNode(expression);
			if (nd == null)
				return null;
			XdmValue ret = ((XdmNode) nd).getTypedValue();
			return new Double(ret.getUnderlyingValue().head().getStringValue());
		} catch (SaxonApiException e) {
			throw new RuntimeException("Internal error: SaxonApiException is ", e);
		} catch (NumberFormatException e) {
			throw new RuntimeException("Internal error: NumberFormatException is ", e);
		} catch (XPathException e) {
			throw new RuntimeException("Internal error: XPathException is ", e);
		}
	}

	/**
	 * Drops the fragment, compiler, resolver and queued bindings, so the object holds no
	 * references to them afterwards.
	 */
	public void clear() {
		fragment = null;
		xpath = null;
		xVar = null;
		if (pendingNamespaces != null) {
			pendingNamespaces.clear();
			pendingNamespaces = null;
		}
	}

	/**
	 * Returns this so calls can be chained. A binding declared before the compiler exists takes
	 * effect when getXPathEvaluator builds it.
	 */
	public XPathOnXMLFragment declareNamespace(NamespaceBinding nsb) {
		if (xpath != null) {
			xpath.declareNamespace(nsb.getPrefix(), nsb.getURI());
		} else {
			if (pendingNamespaces == null)
				pendingNamespaces = new LinkedList<NamespaceBinding>();
			pendingNamespaces.add(nsb);
		}
		return this;
	}

	/**
	 * Returns this for chaining. Before the compiler exists, the namespace is queued and imported
	 * when the compiler is built.
	 */
	public XPathOnXMLFragment importSchemaNamespace(String namespace) {
		if (xpath != null) {
			xpath.importSchemaNamespace(namespace);
		} else {
			if (pendingImportNamespace == null)
				pendingImportNamespace = new LinkedList<String>();
			pendingImportNamespace.add(namespace);
		}
		return this;
	}
}
