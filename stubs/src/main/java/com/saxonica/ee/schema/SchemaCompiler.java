/*
 * Stand-in for Saxon-EE's class com.saxonica.ee.schema.SchemaCompiler, written from the project's callers.
 * Schema documents are compiled by Xerces-J (XMLSchemaLoader into the configuration's grammar pool); the
 * resulting XSModel is handed to the configuration's PreparedSchema. Imports and includes are resolved through
 * the configuration's SchemaURIResolver, then its URIResolver.
 */
package com.saxonica.ee.schema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.impl.xs.XSModelImpl;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.apache.xerces.xs.StringList;
import org.xml.sax.InputSource;

import com.saxonica.config.EnterpriseConfiguration;

import net.sf.saxon.expr.parser.ExpressionLocation;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

/**
 * Collects schema documents and compiles them into the configuration's schema.
 */
public class SchemaCompiler {

	private final EnterpriseConfiguration config;
	private ErrorListener errorListener;
	private final List<XMLInputSource> pending = new ArrayList<XMLInputSource>();

	public SchemaCompiler(EnterpriseConfiguration config) {
		this.config = config;
		this.errorListener = config.getErrorListener();
	}

	public ErrorListener getErrorListener() {
		return errorListener;
	}

	public void setErrorListener(ErrorListener listener) {
		this.errorListener = listener;
	}

	/** 10 for XSD 1.0, 11 for XSD 1.1; Xerces-J compiles XSD 1.0 only, so 11 is reported and treated as 1.0. */
	public void setLanguageVersion(int version) {
		if (version == 11) {
			warning(new XPathException("XSD 1.1 is not available; schemas are processed as XSD 1.0"));
		}
	}

	/** References are always resolved when compile() runs, so the setting is ignored. */
	public void setDeferredValidationMode(boolean deferred) {
	}

	/** The configuration's schema, into which compile() puts its components. */
	public PreparedSchema getPreparedSchema() {
		return config.getSuperSchema();
	}

	/** Adds a schema document to be compiled by the next compile(). */
	public void addSchemaSource(Source source) throws SchemaException {
		try {
			XMLInputSource in = toInputSource(source, null);
			if (in == null) {
				throw new SchemaException("Unsupported kind of schema source: " + source.getClass().getName());
			}
			synchronized (pending) {
				pending.add(in);
			}
		} catch (XPathException e) {
			throw new SchemaException("Failed to read schema document " + source.getSystemId() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the system id of the schema document if it has already been added (to this compiler or to the
	 * configuration's schema), otherwise null.
	 */
	public Object getExistingSchemaDocument(String systemId, String namespace) {
		if (systemId == null) {
			return null;
		}
		String key = normalize(systemId);
		synchronized (pending) {
			for (XMLInputSource in : pending) {
				if (in.getSystemId() != null && key.equals(normalize(in.getSystemId()))) {
					return systemId;
				}
			}
		}
		return config.getLoadedSchemaDocuments().contains(key) ? systemId : null;
	}

	/** A system id in one spelling: "file:///x" and "file:/x" name the same document. */
	static String normalize(String systemId) {
		if (systemId.startsWith("file:///")) {
			return "file:/" + systemId.substring("file:///".length());
		}
		if (systemId.startsWith("file://localhost/")) {
			return "file:/" + systemId.substring("file://localhost/".length());
		}
		return systemId;
	}

	/**
	 * Compiles the schema documents added so far, together with what the configuration already holds.
	 * @throws SchemaException if the schema has errors; the errors themselves go to the error listener
	 */
	public void compile() throws SchemaException {
		List<XMLInputSource> todo;
		synchronized (pending) {
			todo = new ArrayList<XMLInputSource>(pending);
			pending.clear();
		}
		synchronized (config) {
			final int[] counts = new int[2];
			XMLGrammarPoolImpl pool = config.getGrammarPool();
			XMLSchemaLoader loader = new XMLSchemaLoader();
			loader.setProperty("http://apache.org/xml/properties/internal/grammar-pool", pool);
			loader.setFeature("http://apache.org/xml/features/namespace-growth", true);
			loader.setFeature("http://apache.org/xml/features/internal/tolerate-duplicates", true);
			loader.setFeature("http://apache.org/xml/features/honour-all-schemaLocations", true);
			loader.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
			loader.setEntityResolver(new ResolverBridge());
			loader.setErrorHandler(new XMLErrorHandler() {
				@Override
				public void warning(String domain, String key, XMLParseException e) throws XNIException {
					SchemaCompiler.this.warning(toXPathException(e));
				}

				@Override
				public void error(String domain, String key, XMLParseException e) throws XNIException {
					// as Saxon-EE, a component of a namespace the configuration already holds is found without xs:import
					if ("src-resolve.4.1".equals(key) || "src-resolve.4.2".equals(key)) {
						SchemaCompiler.this.warning(toXPathException(e));
						return;
					}
					counts[0]++;
					SchemaCompiler.this.error(toXPathException(e));
				}

				@Override
				public void fatalError(String domain, String key, XMLParseException e) throws XNIException {
					counts[1]++;
					SchemaCompiler.this.fatalError(toXPathException(e));
					throw e;
				}
			});
			for (XMLInputSource in : todo) {
				try {
					loader.loadGrammar(in);
					if (in.getSystemId() != null) {
						config.getLoadedSchemaDocuments().add(normalize(in.getSystemId()));
					}
				} catch (XMLParseException e) {
					// already reported to the error listener
					if (counts[1] == 0) {
						counts[1]++;
						fatalError(toXPathException(e));
					}
				} catch (XNIException e) {
					counts[1]++;
					fatalError(new XPathException(e.getMessage(), e.getException() != null ? e.getException() : e));
				} catch (IOException e) {
					counts[1]++;
					fatalError(new XPathException("Cannot read schema document " + in.getSystemId() + ": " + e.getMessage(), e));
				}
			}
			for (String loc : documentLocations(pool)) {
				if (loc != null)
					config.getLoadedSchemaDocuments().add(normalize(loc));
			}
			Grammar[] gs = pool.retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA);
			SchemaGrammar[] sgs = new SchemaGrammar[gs.length];
			for (int i = 0; i < gs.length; i++) {
				sgs[i] = (SchemaGrammar) gs[i];
			}
			config.getSuperSchema().setModel(new XSModelImpl(sgs));
			config.schemaChanged();
			if (counts[1] > 0) {
				throw new SchemaException("Failed to parse schema document");
			}
			if (counts[0] == 1) {
				throw new SchemaException("One error was found while processing the schema");
			}
			if (counts[0] > 1) {
				throw new SchemaException(counts[0] + " errors were found while processing the schema");
			}
		}
	}

	private static Set<String> documentLocations(XMLGrammarPoolImpl pool) {
		Set<String> r = new LinkedHashSet<String>();
		for (Grammar g : pool.retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA)) {
			StringList l = ((SchemaGrammar) g).getDocumentLocations();
			for (int i = 0; i < l.getLength(); i++) {
				r.add(l.item(i));
			}
		}
		return r;
	}

	static XPathException toXPathException(XMLParseException e) {
		return new XPathException(e.getMessage(), new ExpressionLocation(e.getExpandedSystemId(), e.getLineNumber(), e.getColumnNumber()), e);
	}

	private void warning(XPathException e) {
		if (errorListener != null) {
			try {
				errorListener.warning(e);
			} catch (TransformerException ignored) {
				// warnings never stop the compilation
			}
		}
	}

	private void error(XPathException e) {
		if (errorListener != null) {
			try {
				errorListener.error(e);
			} catch (TransformerException ignored) {
				// the summary exception is thrown at the end of compile()
			}
		}
	}

	private void fatalError(XPathException e) {
		if (errorListener != null) {
			try {
				errorListener.fatalError(e);
			} catch (TransformerException ignored) {
				// the summary exception is thrown at the end of compile()
			}
		}
	}

	/** Turns a JAXP or Saxon source into a Xerces input source; tree sources are serialized. */
	public XMLInputSource toInputSource(Source source, String base) throws XPathException {
		String systemId = source.getSystemId();
		if (source instanceof StreamSource) {
			StreamSource ss = (StreamSource) source;
			XMLInputSource in = new XMLInputSource(ss.getPublicId(), systemId, base);
			if (ss.getInputStream() != null) {
				in.setByteStream(ss.getInputStream());
			} else if (ss.getReader() != null) {
				in.setCharacterStream(ss.getReader());
			}
			return in;
		}
		if (source instanceof SAXSource && ((SAXSource) source).getInputSource() != null) {
			InputSource is = ((SAXSource) source).getInputSource();
			XMLInputSource in = new XMLInputSource(is.getPublicId(), systemId != null ? systemId : is.getSystemId(), base);
			in.setByteStream(is.getByteStream());
			in.setCharacterStream(is.getCharacterStream());
			in.setEncoding(is.getEncoding());
			return in;
		}
		NodeInfo node;
		if (source instanceof NodeInfo) {
			node = (NodeInfo) source;
		} else {
			ParseOptions options = new ParseOptions(config.getParseOptions());
			options.setSchemaValidationMode(Validation.SKIP);
			node = config.buildNonValidated(source, options);
		}
		if (systemId == null || systemId.length() == 0) {
			systemId = node.getSystemId();
		}
		if (systemId == null || systemId.length() == 0) {
			systemId = node.getBaseURI();
		}
		NodeInfo root = node;
		if (node.getNodeKind() != Type.ELEMENT && node.getDocumentRoot() != null) {
			root = Navigator.getOutermostElement(node.getDocumentRoot());
			if (root == null) {
				root = node;
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Properties props = new Properties();
		props.setProperty(OutputKeys.METHOD, "xml");
		props.setProperty(OutputKeys.ENCODING, "UTF-8");
		props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		props.setProperty(OutputKeys.INDENT, "no");
		QueryResult.serialize(root, new StreamResult(bytes), props, config);
		XMLInputSource in = new XMLInputSource(null, systemId, base);
		in.setByteStream(new ByteArrayInputStream(bytes.toByteArray()));
		in.setEncoding("UTF-8");
		return in;
	}

	private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

	private static final String XML_NAMESPACE_SCHEMA = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
			+ " targetNamespace='http://www.w3.org/XML/1998/namespace'>"
			+ "<xs:attribute name='lang'><xs:simpleType><xs:union memberTypes='xs:language'><xs:simpleType>"
			+ "<xs:restriction base='xs:string'><xs:enumeration value=''/></xs:restriction></xs:simpleType></xs:union>"
			+ "</xs:simpleType></xs:attribute>"
			+ "<xs:attribute name='space'><xs:simpleType><xs:restriction base='xs:NCName'><xs:enumeration value='default'/>"
			+ "<xs:enumeration value='preserve'/></xs:restriction></xs:simpleType></xs:attribute>"
			+ "<xs:attribute name='base' type='xs:anyURI'/><xs:attribute name='id' type='xs:ID'/>"
			+ "<xs:attributeGroup name='specialAttrs'><xs:attribute ref='xml:base'/><xs:attribute ref='xml:lang'/>"
			+ "<xs:attribute ref='xml:space'/><xs:attribute ref='xml:id'/></xs:attributeGroup></xs:schema>";

	/** Resolves imports and includes through the configuration's resolvers. */
	private class ResolverBridge implements XMLEntityResolver {
		@Override
		public XMLInputSource resolveEntity(XMLResourceIdentifier id) throws XNIException, IOException {
			String base = id.getBaseSystemId();
			String literal = id.getLiteralSystemId();
			try {
				if (id instanceof XSDDescription) {
					XSDDescription d = (XSDDescription) id;
					SchemaURIResolver sr = config.getSchemaURIResolver();
					if (sr != null) {
						String[] hints = d.getLocationHints();
						if (hints != null && hints.length == 1 && hints[0] == null) {
							hints = null;
						}
						if ((hints == null || hints.length == 0) && literal != null) {
							hints = new String[] { literal };
						}
						Source[] found = sr.resolve(d.getTargetNamespace() == null ? "" : d.getTargetNamespace(), base,
								hints == null ? new String[0] : hints);
						if (found != null && found.length > 0 && found[0] != null) {
							return withSystemId(toInputSource(found[0], base), id);
						}
					}
				}
				// as in Saxon-EE, the schema for the XML namespace is built in
				if (id instanceof XSDDescription && XML_NAMESPACE.equals(((XSDDescription) id).getTargetNamespace())) {
					XMLInputSource in = new XMLInputSource(null, literal, base);
					in.setCharacterStream(new StringReader(XML_NAMESPACE_SCHEMA));
					return withSystemId(in, id);
				}
				URIResolver ur = config.getURIResolver();
				if (ur != null && literal != null) {
					Source s = ur.resolve(literal, base);
					if (s != null) {
						return withSystemId(toInputSource(s, base), id);
					}
				}
			} catch (XPathException e) {
				throw new XNIException(e);
			} catch (TransformerException e) {
				throw new XNIException(e);
			}
			return null;
		}

		private XMLInputSource withSystemId(XMLInputSource in, XMLResourceIdentifier id) {
			if (in != null && (in.getSystemId() == null || in.getSystemId().length() == 0)) {
				in.setSystemId(id.getExpandedSystemId() != null ? id.getExpandedSystemId() : id.getLiteralSystemId());
			}
			return in;
		}
	}
}
