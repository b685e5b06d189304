/*
 * Either public constructor compiles a query with the processor's XQuery compiler and keeps the
 * imported function library of its main module. The URL form builds a query that imports the XBRL
 * and XML Schema schemas plus the module at that URL. The string form compiles the caller's query
 * text as given. Each lookup first checks the function's namespace URI against the bridged one.
 */
package com.elbeno.xbrl.formula;

import java.net.URL;

import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.query.ImportedFunctionLibrary;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

/**
 * A bridge to make XQuery functions available in XPath 
 * This is done by compiling a query which imports the
 * user's module, and delegating the bind and get methods
 * for the bridged namespace to the imported function library
 * of that query.
 *
 */

public class FlBridgeXQToFunctionLibrary implements FunctionLibrary
{
	private ImportedFunctionLibrary ifl=null;
	private String namespace=null;
	private XQueryCompiler sc=null;
	private FlBridgeXQToFunctionLibrary(Processor myProcessor,String namespace) 
	{
		this.namespace=namespace;
		this.sc =myProcessor.newXQueryCompiler();
	}
	
	public FlBridgeXQToFunctionLibrary(Processor pr, String ns,URL queryURL) throws SaxonApiException
	{
		this(pr,ns);
		StringBuffer 
			query = new StringBuffer(
			"import schema namespace xlink = \"http://www.w3.org/1999/xlink\" at \"http://www.xbrl.org/2003/xlink-2003-12-31.xsd\";\n");
				query.append(	"import schema namespace xl = \"http://www.xbrl.org/2003/XLink\" at \"http://www.xbrl.org/2003/xl-2003-12-31.xsd\";\n");
				query.append(	"import schema namespace link = \"http://www.xbrl.org/2003/linkbase\" at \"http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd\";\n");
				query.append(	"import schema namespace xbrli = \"http://www.xbrl.org/2003/instance\" at \"http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd\";\n");
				query.append(	"import schema namespace xs = \"http://www.w3.org/2001/XMLSchema\" at \"http://www.w3.org/2001/XMLSchema.xsd\";\n\n");
				// The module gets a fixed prefix and the body true() does no work; compiling the
				// query is what loads the module into the imported library.
				query.append(	"import module namespace xxx = \""+namespace+"\" at \""+queryURL.toString()+"\"; true()");	

		this.ifl=this.sc.compile(query.toString()).getUnderlyingCompiledQuery().getMainModule().getImportedFunctionLibrary();
		// Registering the namespace lets the imported library answer lookups for it.
		this.ifl.addImportedNamespace(namespace);
	}

	public FlBridgeXQToFunctionLibrary(Processor pr, String ns,String queryString) throws SaxonApiException
	{
		this(pr,ns);
		this.ifl=this.sc.compile(queryString).getUnderlyingCompiledQuery().getMainModule().getImportedFunctionLibrary();
		this.ifl.addImportedNamespace(namespace);
	}

	@Override
	public FunctionLibrary copy() 
	{
		// Returns this instance rather than a copy, so every copy shares the compiled library.
		return this;
	}

	@Override
	public Expression bind(SymbolicName functionName, Expression[] arguments,StaticContext env, Container container) throws XPathException 
	{
		// Names in other namespaces get null, which a FunctionLibraryList reads as not found
		// before trying its next library.
		if (!(this.namespace.equals(functionName.getComponentName().getURI()))) return null;
		return this.ifl.bind(functionName, arguments, env, container);
	}

	@Override
	public FunctionItem getFunctionItem(SymbolicName functionName, StaticContext env,Container container) throws XPathException 
	{
		if (!(this.namespace.equals(functionName.getComponentName().getURI()))) return null;
		return this.ifl.getFunctionItem(functionName, env, container);
	}

	@Override
	public boolean isAvailable(SymbolicName functionName) 
	{
		// Other namespaces report false without consulting the imported library.
		if (!(this.namespace.equals(functionName.getComponentName().getURI()))) return false;
		return this.ifl.isAvailable(functionName);
	}

}
