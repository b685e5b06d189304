/*
 * Loads XBRL facts into a relational database by running SQL templates read from an XML mapping
 * file. init validates that file strictly against the mapping schema, reads the JDBC connection
 * settings and groups the identifier elements by name. Each element holds one SQL template.
 * createNewResult opens the connection and an XPath processor, and startOfDocument switches off
 * autocommit. Each processFact call runs every template registered under the given identifier,
 * binding the results of its {XPath: ...} segments as statement parameters. endOfDocument commits
 * and closes the connection, so the calls must come in the order setConfigFile, init,
 * createNewResult, startOfDocument, processFact, endOfDocument.
 */
package com.elbeno.xbrl.dataloader.target;

import com.elbeno.xbrl.dataloader.LoaderConfigurationFileException;
import com.elbeno.xbrl.dataloader.LoaderContext;
import com.elbeno.xbrl.dataloader.LoaderException;
import com.elbeno.xbrl.dataloader.XBRLFilterContextImpl;
import com.elbeno.xbrl.dataloader.XBRLLoaderInterface;
import com.elbeno.xbrl.mapper.filters.XBRLFilterContext;
import com.elbeno.xbrl.mapper.source.XBRLDataSource;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.transform.XBRLTransformationResult;
import com.elbeno.xbrl.transform.target.FactHandlerException;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.linked.DocumentImpl;

/**
 * <p>SQL loader driver.</p>
 * <p>This driver maps XBRL to a relational database schema.</p>
 * <p>Each {XPath: ...} value is bound as a string parameter; PostgreSQL takes one into a
 * column of another type only with stringtype=unspecified on the connection.</p>
 */
public class SQLDriver implements XBRLLoaderInterface
{
	/**
	 * Created anew by each createNewResult call, with the name pool and document number allocator
	 * of the DTS configuration, so that nodes from the DTS can be bound as values of XPath
	 * variables.
	 */
	private Processor xpSqProc = null;
	private URI uriConfigFile = null;
	private static final String driverSchemaURI = "http://www.xbrl-loader.example/schemas/loader/XBRLDataTargetSQLMapSchema-2008.xsd";
	private static final String sqlNs = "http://www.reportingstandard.com/loader/driver/SQLDriver-2008";
	
	/**
	 * Filled by init from the configuration file. Which of these are non-null decides the
	 * DriverManager.getConnection overload used in createNewResult.
	 */
	private Properties dbConnProperties = null;
	private String dbConnUser = null;
	private String dbConnPassword = null;
	private String dbConnURL = null;
	/**
	 * Opened by createNewResult and set back to null by endOfDocument, which closes it.
	 */
	private Connection dbConnection = null;
	
	/**
	 * Names of the variables that SQL templates can use in their expressions: $context,
	 * $factValue, $unit and $concept.
	 */
	private static final QName contextVar = new QName("context");
	private static final QName factValueVar = new QName("factValue");
	private static final QName unitVar = new QName("unit");
	private static final QName conceptVar = new QName("concept");
	
	private XBRLFilterContextImpl filterContext = new XBRLFilterContextImpl();
	//-----------------------
	static public class SQLTransformationResult implements XBRLTransformationResult
	{
		/**
		 * Starts as true and is set to false by the outer processFact when an SQL statement fails.
		 */
		private Boolean result = true;

		public Object getResult() throws TransformerException
		{
			return new Boolean(result.booleanValue());
		}

		public void sendToResult(DTSContainer dts, Result ser) throws TransformerException
		{
			// This loader reports its outcome only as the boolean returned by getResult.
			throw new TransformerException("This method is not implemented for the SQL loader. Use getResult() instead.");
		}
		
		public void setValue(boolean res)
		{
			result = res;
		}
	}
	/**
	 * Created per createNewResult call and cleared by endOfDocument. processFact sets it to false
	 * on an SQL failure.
	 */
	private SQLTransformationResult currentResult = null;
	//-----------------------
	public static class SQLIdentifier
	{
		private String identifier;
		private String sql;
		/**
		 * Prefix and URI pairs declared to every XPath compiler this template creates. Stays null
		 * when the element has none in scope.
		 */
		private HashSet<Ns> namespaces = null;
		public SQLIdentifier(String id, String sql)
		{
			this.identifier = id;
			this.sql = sql;
		}
		public SQLIdentifier(XdmNode n)
		{
			// The name attribute is the key under which init groups templates, and the element
			// text is the SQL with its {XPath: ...} segments.
			identifier = n.getAttributeValue(new QName("name"));
			sql = n.getStringValue();
			
			// The namespace axis yields the namespaces in scope on the element, including those
			// declared on its ancestors.
			XdmSequenceIterator i1 = n.axisIterator(Axis.NAMESPACE);
			while (i1.hasNext())
			{
				XdmNode n1 = (XdmNode)i1.next();
				String uri = n1.getStringValue();
				// the prefix declared in the configuration file (the default namespace has no name)
				String prefix = n1.getNodeName() == null ? "" : n1.getNodeName().getLocalName();
				// The driver's own namespace is left out, so only the namespaces that the
				// configuration declares for expressions are passed to the compiler.
				if (!sqlNs.equals(uri))
				{
					addNamespace(prefix, uri);
				}
			}
		}

		public void addNamespace(String prefix, String uri)
		{
			if (namespaces == null)
				namespaces = new HashSet<Ns>();
			// Ns compares by prefix and URI, so declaring the same pair twice adds only one set
			// entry.
			Ns n = new Ns();
			n.prefix = prefix;
			n.uri = uri;
			namespaces.add(n);
		}
		
		//----
		private class Ns
		{
			String prefix;
			String uri;
			
			/**
			 * Combines the prefix and URI hashes with the usual 31 multiplier, treating null as 0,
			 * to stay consistent with equals.
			 */
			public int hashCode()
			{
				final int prime = 31;
				int result = 1;
				result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
				result = prime * result + ((uri == null) ? 0 : uri.hashCode());
				return result;
			}

			/**
			 * Two Ns are equal when both prefix and URI match, with two nulls counting as equal.
			 */
			public boolean equals(Object obj)
			{
				if (this == obj) return true;
				if (obj == null) return false;
				if (!(obj instanceof Ns)) return false;
				final Ns other = (Ns) obj;
				if (prefix == null)
				{
					if (other.prefix != null) return false;
				}
				else if (!prefix.equals(other.prefix)) return false;
				if (uri == null)
				{
					if (other.uri != null) return false;
				}
				else if (!uri.equals(other.uri)) return false;
				return true;
			}
			
		}
		//----
		public String getIdentifier()
		{
			return identifier;
		}
		
		/**
		 * Evaluates the expressions first, then prepares the rewritten SQL and binds the values in
		 * order. JDBC parameter indexes start at 1, so the first value goes to index 1. The
		 * statement is closed in the finally block whether or not execution fails.
		 */
		public void processFact(Connection con, XBRLFact fact, Processor xpSqProc) throws SQLException, FactHandlerException
		{
			Vector<String> values = new Vector<String>();
			String sql = parseSQL(fact, xpSqProc, values);
			PreparedStatement s1 = con.prepareStatement(sql);
			try
			{
				for (int i = 0; i < values.size(); i++)
					s1.setString(i + 1, values.get(i));
				s1.execute();
			}
			finally
			{
				s1.close();
			}
		}
		
		/**
		 * Rewrites the template so that each {XPath: ...} segment becomes a '?' and appends its
		 * evaluated value to values in the same order. For INSERT INTO t VALUES ('{XPath:
		 * $factValue}', 1), the text before the opening quote is kept, the expression "
		 * $factValue" is evaluated, and '?' is appended. The scan resumes after the closing quote,
		 * giving INSERT INTO t VALUES (?, 1).
		 */
		private String parseSQL(XBRLFact fact, Processor xpSqProc, Vector<String> values) throws SQLException, FactHandlerException
		{
			StringBuffer sb = new StringBuffer();
			int offset = 0;
			// The loop ends when no further "{XPath:" is found, which sets offset to -1.
			while (offset >= 0)
			{
				int idx = sql.indexOf("{XPath:", offset);
				if (idx >= 0)
				{
					// The first '}' after the marker closes the segment, so an expression cannot
					// itself contain '}'.
					int idxClose = sql.indexOf('}', idx);
					// an expression written inside quotes, '{XPath: ...}', gives the whole string literal
					boolean quoted = idx > offset && sql.charAt(idx-1) == '\'' && idxClose >= 0 && sql.startsWith("'", idxClose+1);
					sb.append(sql.substring(offset, quoted ? idx-1 : idx));
					if (idxClose < 0)
					{
						// A marker with no closing brace fails the whole statement before anything
						// is prepared.
						throw new SQLException("Invalid syntax in {XPath: expression}. Closing brackets were not found");
					}
					else
					{
						// evaluated values are bound to statement parameters, never written into the SQL text
						values.add(evaluate(sql.substring(idx+7, idxClose), fact, xpSqProc));
						sb.append('?');
					}
					// Skips the closing brace, and also the closing quote when the segment was
					// quoted.
					offset = idxClose + (quoted ? 2 : 1);
				}
				else
				{
					// Copies the text after the last segment. A template with no segments is
					// returned unchanged.
					sb.append(sql.substring(offset));
					offset = -1;
				}
			}
			
			return sb.toString();
		}
		
		/**
		 * A new compiler is built for every expression, with this template's namespaces. The same
		 * instanceof tests decide which variables are declared and which are bound. Fact items get
		 * $context and $factValue, numeric items also get $unit, and every fact gets $concept.
		 */
		private String evaluate(String path, XBRLFact fact, Processor xpSqProc) throws FactHandlerException
		{
			XPathCompiler xpc = xpSqProc.newXPathCompiler();
			if (namespaces != null)
			{
				for (Ns ns: namespaces)
				{
					xpc.declareNamespace(ns.prefix, ns.uri);
				}
			}
			
			if (fact instanceof XBRLFactItem)
			{
				xpc.declareVariable(contextVar);
				xpc.declareVariable(factValueVar);
				if (fact instanceof XBRLFactNumeric)
				{
					xpc.declareVariable(unitVar);
				}
			}
			xpc.declareVariable(conceptVar);
			
			XPathSelector xpsel;
			try
			{
				xpsel = xpc.compile(path).load();
				if (fact instanceof XBRLFactItem)
				{
					XBRLFactItem fi = (XBRLFactItem)fact;
					xpsel.setVariable(contextVar, fi.getContext().getDocument());

					if (fact instanceof XBRLFactNumeric)
					{
						XBRLFactNumeric fn = (XBRLFactNumeric)fact;
						XdmValue val = fn.getValue();
						// A numeric fact with no XDM value cannot be bound as $factValue, so
						// evaluation stops with a FactHandlerException.
						if (val == null)
							throw new FactHandlerException("Error conversion of: " + fn.getClass() + " to an XML type is not implemented.");
						else
							xpsel.setVariable(factValueVar, val);
						//---
						xpsel.setVariable(unitVar, fn.getUnit().getDocument());
					}
					else
					{
						xpsel.setVariable(factValueVar, fact.getValue());
					}
				}
				xpsel.setVariable(conceptVar, fact.getElementDefinition().getDocument());
				XdmItem xi = xpsel.evaluateSingle();
				// Only the first item of the result is used, and an empty sequence is bound as the
				// empty string.
				return xi == null ? "" : xi.getStringValue();
			}
			catch (SaxonApiException e)
			{
				// Compile errors and evaluation errors are both reported as FactHandlerException
				// with the expression text.
				throw new FactHandlerException("Cannot execure XPath Expression: " + path, e);
			}
		}
	}
	/**
	 * Maps an identifier name to all templates that share it, in the order they appear in the
	 * configuration file. processFact runs each one in turn.
	 */
	private Hashtable<String, Vector<SQLIdentifier>> htIdentifiers = new Hashtable<String,Vector<SQLIdentifier>>();
	//-----------------------	
	public void init() throws LoaderConfigurationFileException
	{
		// init needs setConfigFile to have been called first.
		if (uriConfigFile == null)
			throw new LoaderConfigurationFileException("SQL Driver requires a configuration file. Configuration file has not been set.");
		
		Processor p = XMLTools.newProcessor(true);
		InputStream is;
		
		// Looks for the mapping schema on the classpath, using the system class loader when the
		// thread has no context loader.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
			cl = ClassLoader.getSystemClassLoader();

		is = cl.getResourceAsStream("XBRLDataTargetSQLMapSchema-2008.xsd");
		if (is == null)
		{
			// With no classpath copy, the schema is read from its published URI. Any failure to
			// open it stops init.
			System.err.println("WARNING! the schema for XBRLDataTargetSQLMapSchema-2008.xsd couldn't be found as a resource. The official URL will be used instead");
			//hope for a network connection:
			try
			{
				is = URI.create(driverSchemaURI).toURL().openStream();
			}
			catch (MalformedURLException e)
			{
				throw new LoaderConfigurationFileException("MalformedURLException is", e);
			}
			catch (IOException e)
			{
				throw new LoaderConfigurationFileException("IOException is", e);
			}
		}
		if (is == null)
			throw new LoaderConfigurationFileException("Cannot find the schema for the SQL mapping file.");

		Source ss = new StreamSource(is);
		// Setting the system id gives relative references inside the schema a base to resolve
		// against.
		ss.setSystemId(driverSchemaURI);
		try
		{
			p.getSchemaManager().load(ss);
		}
		catch (SaxonApiException e)
		{
			throw new LoaderConfigurationFileException("Schema error in mapper schema " + driverSchemaURI, e);
		}
		finally
		{
			// The schema stream is closed whether loading succeeds or fails.
			try { is.close(); } catch (IOException e) { }
		}
		
		SchemaValidator val = p.getSchemaManager().newSchemaValidator();
		// Strict validation: the configuration file must conform to the loaded schema, or building
		// it fails with a SaxonApiException.
		val.setLax(false);
		
		InputStream cis = null;
		try
		{
			URI abstractConfig = URITools.makeAbsolute(null, uriConfigFile);
			cis = abstractConfig.toURL().openStream();
			ss = new StreamSource(cis);
			ss.setSystemId(abstractConfig.toString());
			
			DocumentBuilder db = XMLTools.newDocumentBuilder(p, TreeModel.TINY_TREE, val);
			XdmNode doc = db.build(ss);
			NodeInfo docNodeInfo = doc.getUnderlyingNode();
			if (docNodeInfo instanceof DocumentImpl)
			{
				XMLTools.removeLineNumbering((DocumentImpl)docNodeInfo);
			}
			
			XPathCompiler xpc = p.newXPathCompiler();
			// Schema-aware compilation lets the paths run against the validated, typed document.
			xpc.setSchemaAware(true);
			xpc.declareNamespace("s", sqlNs);
			XPathSelector xpConUrl = xpc.compile("/s:sqlDriver/s:connection/s:url").load();
			XPathSelector xpConUser = xpc.compile("/s:sqlDriver/s:connection/s:user").load();
			XPathSelector xpConPass = xpc.compile("/s:sqlDriver/s:connection/s:password").load();
			XPathSelector xpConProp = xpc.compile("/s:sqlDriver/s:connection/s:property").load();
			XPathSelector xpIdentifiers = xpc.compile("/s:sqlDriver/s:identifier").load();
			
			//--
			xpConUrl.setContextItem(doc);
			dbConnURL = xpConUrl.evaluateSingle().getStringValue();
			
			xpConUser.setContextItem(doc);
			// User and password are optional. When several elements match, only the first is used.
			XdmValue xv = xpConUser.evaluate();
			if (xv != null && xv.size() > 0)
				dbConnUser = xv.itemAt(0).getStringValue();
			
			xpConPass.setContextItem(doc);
			xv = xpConPass.evaluate();
			if (xv != null && xv.size() > 0)
				dbConnPassword = xv.itemAt(0).getStringValue();

			xpConProp.setContextItem(doc);
			xv = xpConProp.evaluate();
			if (xv != null)
			{
				XdmSequenceIterator it = xv.iterator();
				while (it.hasNext())
				{
					XdmNode xn = (XdmNode)it.next();
					// Each property element contributes a name and value pair. A later element
					// with the same name replaces the earlier value.
					String conName = xn.getAttributeValue(new QName("name"));
					String conValue = xn.getAttributeValue(new QName("value"));
					if (dbConnProperties == null)
						dbConnProperties = new Properties();
					dbConnProperties.setProperty(conName, conValue);
				}
			}
			//---
			
			xpIdentifiers.setContextItem(doc);
			xv = xpIdentifiers.evaluate();
			if (xv != null && xv.size() > 0)
			{
				XdmSequenceIterator it = xv.iterator();
				while (it.hasNext())
				{
					XdmNode xn = (XdmNode)it.next();
					// Identifiers are grouped by name, so two elements with the same name both run
					// for that identifier.
					SQLIdentifier id = new SQLIdentifier(xn);
					Vector<SQLIdentifier> vecIds = htIdentifiers.get(id.getIdentifier());
					if (vecIds == null)
					{
						vecIds = new Vector<SQLIdentifier>();
						htIdentifiers.put(id.getIdentifier(), vecIds);
					}
					vecIds.add(id);
				}
			}
		}
		catch (MalformedURLException e)
		{
			throw new LoaderConfigurationFileException("MalformedURLException is", e);
		}
		catch (IOException e)
		{
			throw new LoaderConfigurationFileException("IOException is", e);
		}
		catch (SaxonApiException e)
		{
			throw new LoaderConfigurationFileException("SaxonApiException is", e);
		}
		finally
		{
			if (cis != null)
				try { cis.close(); } catch (IOException e) { }
		}
	}

	//-----------------------
	public void setConfigFile(URI configFileUri)
	{
		uriConfigFile = configFileUri;
	}
	//-----------------------
	public void setLoaderContext(LoaderContext context)	{	}	
	//-----------------------
	public void writeConfigFile(DTSContainer dts) throws LoaderException
	{
		throw new LoaderException("Unimplemented!");
	}	
	//-----------------------	
	public void addMap(String xpath, Object map, XBRLDataSource dataSource)	{	}
	
	//-----------------------
	public XBRLTransformationResult createNewResult(DTSContainer dts) throws FactHandlerException
	{
		// Sharing the DTS name pool and document number allocator lets nodes from the DTS
		// documents be used as variable values in this processor.
		xpSqProc = XMLTools.newProcessor(true);
		xpSqProc.getUnderlyingConfiguration().setNamePool(dts.getConfiguration().getUnderlyingConfiguration().getNamePool());
		xpSqProc.getUnderlyingConfiguration().setDocumentNumberAllocator(dts.getConfiguration().getUnderlyingConfiguration().getDocumentNumberAllocator());

		try
		{
			// Properties take precedence over user and password. If both a user and properties are
			// configured, only the properties overload is called and the user and password are not
			// passed.
			if (dbConnUser == null && dbConnProperties == null)
				dbConnection = DriverManager.getConnection(dbConnURL);
			else if (dbConnProperties != null)
				dbConnection = DriverManager.getConnection(dbConnURL, dbConnProperties);
			else
				dbConnection = DriverManager.getConnection(dbConnURL, dbConnUser, dbConnPassword);
		}
		catch (SQLException e)
		{
			throw new FactHandlerException("Cannot connect to the database. SQLException is ", e);
		}
		currentResult = new SQLTransformationResult();
		return currentResult;
	}
	
	//-----------------------	
	public void processFact(String identifier, XBRLFact fact) throws FactHandlerException
	{
		// An identifier with no matching templates is ignored without error.
		Vector<SQLIdentifier> vec = htIdentifiers.get(identifier);
		if (vec != null)
		{
			Iterator<SQLIdentifier> it = vec.iterator();
			while (it.hasNext())
			{
				SQLIdentifier si = it.next();
				try
				{
					// The first SQLException stops the remaining templates for this fact, marks
					// the current result false and is rethrown with the fact's XPointer location.
					si.processFact(dbConnection, fact, xpSqProc);
				}
				catch (SQLException e)
				{
					StringBuffer sb = new StringBuffer();
					sb.append("Processing fact at ");
					sb.append(fact.getXPointerXPath2Scheme());
					sb.append("SQLException is: ");
					currentResult.setValue(false);
					throw new FactHandlerException(sb.toString(), e);
				}
			}
		}
	}
	
	//-----------------------
	public void processContexts(Iterator<XBRLContext> contexts)
	{
		filterContext.processContexts(contexts);
	}
	
	//-----------------------
	public void startOfDocument(XBRLInstance doc) throws FactHandlerException
	{
		//set auto commit to false:
		try
		{
			// With autocommit off, all statements run for one instance stay in one transaction
			// until endOfDocument commits it.
			dbConnection.setAutoCommit(false);
		}
		catch (SQLException e)
		{
			throw new FactHandlerException("Cannot set autocommit to false. SQLException is ", e);
		}
		
		// Resets filter state so contexts from a previous document do not carry over.
		filterContext.clear();
	}
	//-----------------------
	public void endOfDocument() throws FactHandlerException
	{
	   try
	   {
		   // The field is cleared before committing. The connection is closed even if the commit
		   // fails, and a commit failure is rethrown as FactHandlerException. A new
		   // createNewResult call is needed to process another document.
		   Connection con = dbConnection;
		   dbConnection = null;
		   try
		   {
			   con.commit();
		   }
		   finally
		   {
			   con.close();
		   }
	   }
	   catch (SQLException e)
	   {
		   throw new FactHandlerException("SQLException is", e);
	   }
		
		// Clearing the result and the filter state ends this document's run.
		currentResult = null;
		filterContext.clear();
	}
	//-----------------------
	public URI getConfigFile()
	{
		return uriConfigFile;
	}
	//-----------------------
	public XBRLFilterContext getFilterContext()
	{
		return filterContext;
	}
}
