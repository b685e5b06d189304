/*
 * Stand-in for Saxon-EE's class com.saxonica.config.EnterpriseConfiguration, written from the project's
 * callers and the Saxon-HE 9.6 Configuration hooks. It is the hub of the schema-aware stand-in: schemas are
 * compiled by Xerces-J into its PreparedSchema, the Saxon-HE lookups of types and declarations are answered
 * from there, and documents built with STRICT or LAX validation go through a Xerces-J validator that
 * annotates the nodes with their types.
 */
package com.saxonica.config;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ArrayList;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.util.XMLGrammarPoolImpl;

import com.saxonica.ee.s9api.SchemaManagerImpl;
import com.saxonica.ee.schema.PreparedSchema;
import com.saxonica.ee.schema.SchemaCompiler;
import com.saxonica.ee.schema.UserDefinedType;
import com.saxonica.ee.validate.ValidatingFilter;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.FilterFactory;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A schema-aware configuration.
 */
public class EnterpriseConfiguration extends Configuration {

	private PreparedSchema superSchema;
	private XMLGrammarPoolImpl grammarPool;
	private final Set<String> loadedSchemaDocuments = Collections.synchronizedSet(new HashSet<String>());
	private SchemaURIResolver schemaURIResolver;
	private javax.xml.validation.Schema validatorSchema;

	public EnterpriseConfiguration() {
		super();
		superSchema = new PreparedSchema(this);
		grammarPool = new XMLGrammarPoolImpl();
	}

	// ------------------------------------------------------------------ edition

	@Override
	public String getEditionCode() {
		return "EE";
	}

	/** Schema validation is available; the other EE features (schema-aware XSLT and XQuery) are not. */
	@Override
	public boolean isLicensedFeature(int feature) {
		return feature == LicenseFeature.SCHEMA_VALIDATION || super.isLicensedFeature(feature);
	}

	@Override
	public void checkLicensedFeature(int feature, String name) throws LicenseException {
		if (feature == LicenseFeature.SCHEMA_VALIDATION) {
			return;
		}
		// EE includes PE's serialization keys (saxon:indent-spaces, saxon:line-length); HE's serializer takes them
		if (feature == LicenseFeature.PROFESSIONAL_EDITION && name != null && name.startsWith("custom serialization")) {
			return;
		}
		super.checkLicensedFeature(feature, name);
	}

	/** Besides recording the processor, gives it the SchemaManager that Saxon-HE does not make. */
	@Override
	public void setProcessor(Object processor) {
		super.setProcessor(processor);
		if (processor instanceof Processor) {
			Processor p = (Processor) processor;
			if (p.getSchemaManager() == null) {
				try {
					Field f = Processor.class.getDeclaredField("schemaManager");
					f.setAccessible(true);
					f.set(p, new SchemaManagerImpl(this));
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot attach a schema manager to the processor", e);
				}
			}
		}
	}

	// ------------------------------------------------------------------ schema store

	/** The schema holding every component compiled into this configuration. */
	public PreparedSchema getSuperSchema() {
		return superSchema;
	}

	public SchemaCompiler newSchemaCompiler() {
		return new SchemaCompiler(this);
	}

	/** The Xerces grammar pool holding the compiled schema documents. */
	public XMLGrammarPoolImpl getGrammarPool() {
		return grammarPool;
	}

	/** System ids of the schema documents compiled so far. */
	public Set<String> getLoadedSchemaDocuments() {
		return loadedSchemaDocuments;
	}

	/** Called after each compilation: validators are built afresh from the grammar pool. */
	public synchronized void schemaChanged() {
		validatorSchema = null;
	}

	/** The JAXP schema over the grammar pool, used to validate documents. */
	public synchronized javax.xml.validation.Schema getValidatorSchema() throws XPathException {
		if (validatorSchema == null) {
			try {
				org.apache.xerces.jaxp.validation.XMLSchemaFactory factory = new org.apache.xerces.jaxp.validation.XMLSchemaFactory();
				// validators may then read the schemas a document names in xsi:schemaLocation
				factory.setFeature("http://apache.org/xml/features/internal/validation/schema/use-grammar-pool-only", false);
				validatorSchema = factory.newSchema(grammarPool);
			} catch (org.xml.sax.SAXException e) {
				throw new XPathException(e);
			}
		}
		return validatorSchema;
	}

	public SchemaURIResolver getSchemaURIResolver() {
		return schemaURIResolver;
	}

	public void setSchemaURIResolver(SchemaURIResolver resolver) {
		this.schemaURIResolver = resolver;
		if (resolver != null) {
			resolver.setConfiguration(this);
		}
	}

	/** Takes the status of a namespace; the stand-in does not keep it, as nothing asks for it. */
	public void setNamespaceStatus(String namespace, int status) {
	}

	/** The target namespaces of the compiled schema. */
	public Set<String> getImportedNamespaces() {
		Set<String> r = new LinkedHashSet<String>(superSchema.getTargetNamespaces());
		r.remove(PreparedSchema.ANONYMOUS_TYPE_NS);
		return r;
	}

	@Override
	public boolean isSchemaAvailable(String targetNamespace) {
		return superSchema != null && getImportedNamespaces().contains(targetNamespace == null ? "" : targetNamespace);
	}

	@Override
	public void setNamePool(NamePool targetNamePool) {
		super.setNamePool(targetNamePool);
		if (superSchema != null) {
			superSchema.reindex();
		}
	}

	@Override
	public void clearSchemaCache() {
		synchronized (this) {
			superSchema = new PreparedSchema(this);
			grammarPool = new XMLGrammarPoolImpl();
			loadedSchemaDocuments.clear();
			validatorSchema = null;
		}
	}

	@Override
	public void sealNamespace(String namespace) {
		// namespaces are not sealed: later compilations may add to them
	}

	// ------------------------------------------------------------------ schema loading

	@Override
	public void addSchemaSource(Source schemaSource) throws SchemaException {
		addSchemaSource(schemaSource, getErrorListener());
	}

	@Override
	public void addSchemaSource(Source schemaSource, ErrorListener errorListener) throws SchemaException {
		SchemaCompiler compiler = newSchemaCompiler();
		if (errorListener != null) {
			compiler.setErrorListener(errorListener);
		}
		compiler.addSchemaSource(schemaSource);
		compiler.compile();
	}

	@Override
	public void loadSchema(String absoluteURI) throws SchemaException {
		addSchemaSource(new StreamSource(absoluteURI));
	}

	@Override
	public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected) throws SchemaException {
		List<String> one = new ArrayList<String>();
		one.add(schemaLocation);
		readMultipleSchemas(pipe, baseURI, one, expected);
		return expected;
	}

	@Override
	public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection<String> schemaLocations, String expected) throws SchemaException {
		SchemaCompiler compiler = newSchemaCompiler();
		if (pipe != null && pipe.getErrorListener() != null) {
			compiler.setErrorListener(pipe.getErrorListener());
		}
		for (String loc : schemaLocations) {
			Source s = null;
			try {
				if (schemaURIResolver != null) {
					Source[] found = schemaURIResolver.resolve(expected == null ? "" : expected, baseURI, new String[] { loc });
					if (found != null && found.length > 0) {
						s = found[0];
					}
				}
				if (s == null) {
					String abs = baseURI == null ? loc : new URI(baseURI).resolve(loc).toString();
					s = new StreamSource(abs);
				}
			} catch (Exception e) {
				throw new SchemaException("Cannot resolve schema location " + loc, e);
			}
			compiler.addSchemaSource(s);
		}
		compiler.compile();
	}

	@Override
	public String readInlineSchema(NodeInfo root, String expected, ErrorListener errorListener) throws SchemaException {
		addSchemaSource(root, errorListener);
		String tns = root.getAttributeValue("", "targetNamespace");
		return tns == null ? "" : tns;
	}

	// ------------------------------------------------------------------ lookups used by Saxon and the project

	@Override
	public SchemaType getSchemaType(int fingerprint) {
		SchemaType t = superSchema == null ? null : superSchema.getType(fingerprint);
		return t != null ? t : super.getSchemaType(fingerprint);
	}

	@Override
	public SchemaDeclaration getElementDeclaration(int fingerprint) {
		return superSchema == null ? null : superSchema.getElementDecl(fingerprint);
	}

	@Override
	public SchemaDeclaration getElementDeclaration(StructuredQName qName) {
		int fp = getNamePool().getFingerprint(qName.getURI(), qName.getLocalPart());
		return fp < 0 || superSchema == null ? null : superSchema.getElementDecl(fp);
	}

	@Override
	public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
		return superSchema == null ? null : superSchema.getAttributeDecl(fingerprint);
	}

	@Override
	public Iterator<? extends SchemaType> getExtensionsOfType(SchemaType type) {
		List<SchemaType> r = new ArrayList<SchemaType>();
		for (SchemaType t : superSchema.getTypes()) {
			SchemaType b = t.getBaseType();
			if (b != null && b.isSameType(type) && t.getDerivationMethod() == SchemaType.DERIVATION_EXTENSION) {
				r.add(t);
			}
		}
		return r.iterator();
	}

	@Override
	public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block) throws SchemaException {
		if (derived instanceof UserDefinedType) {
			derived.checkTypeDerivationIsOK(base, block);
		} else {
			super.checkTypeDerivationIsOK(derived, base, block);
		}
	}

	@Override
	public boolean isDeclaredNotation(String uri, String local) {
		return superSchema.getXSModel() != null
				&& superSchema.getXSModel().getNotationDeclaration(local, uri == null || uri.length() == 0 ? null : uri) != null;
	}

	// ------------------------------------------------------------------ validation

	/** Builds a document; with STRICT or LAX validation the events pass through a Xerces validator first. */
	@Override
	public DocumentInfo buildDocument(Source source, ParseOptions parseOptions) throws XPathException {
		ParseOptions options = new ParseOptions(parseOptions);
		options.applyDefaults(this);
		int mode = options.getSchemaValidationMode() & 0xF;
		if (mode == Validation.STRICT || mode == Validation.LAX) {
			final ParseOptions validationOptions = new ParseOptions(options);
			options.addFilter(new FilterFactory() {
				@Override
				public ProxyReceiver makeFilter(Receiver next) {
					return new ValidatingFilter(next, EnterpriseConfiguration.this, validationOptions);
				}
			});
		}
		return super.buildDocument(source, options);
	}

	/** Builds a document without any schema validation. */
	public DocumentInfo buildNonValidated(Source source, ParseOptions parseOptions) throws XPathException {
		ParseOptions options = new ParseOptions(parseOptions);
		options.setSchemaValidationMode(Validation.SKIP);
		return super.buildDocument(source, options);
	}
}
