/*
 * Stand-in for the SchemaManager that Saxon-EE's s9api Processor hands out (com.saxonica.ee.s9api), written
 * from the project's callers and the Saxon-HE 9.6 s9api SchemaManager class. Schemas are compiled by Xerces-J
 * through the configuration's SchemaCompiler.
 */
package com.saxonica.ee.s9api;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;

import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.schema.SchemaCompiler;

import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaManager;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.type.SchemaException;

/**
 * Loads schemas into the processor's configuration and makes schema validators.
 */
public class SchemaManagerImpl extends SchemaManager {

	private final EnterpriseConfiguration config;
	private ErrorListener errorListener;
	private String xsdVersion = "1.0";

	public SchemaManagerImpl(EnterpriseConfiguration config) {
		this.config = config;
	}

	@Override
	public void setXsdVersion(String version) {
		this.xsdVersion = version;
	}

	@Override
	public String getXsdVersion() {
		return xsdVersion;
	}

	@Override
	public void setErrorListener(ErrorListener listener) {
		this.errorListener = listener;
	}

	@Override
	public ErrorListener getErrorListener() {
		return errorListener;
	}

	@Override
	public void setSchemaURIResolver(SchemaURIResolver resolver) {
		config.setSchemaURIResolver(resolver);
	}

	@Override
	public SchemaURIResolver getSchemaURIResolver() {
		return config.getSchemaURIResolver();
	}

	/** Compiles the schema document (with what it imports and includes) into the configuration. */
	@Override
	public void load(Source source) throws SaxonApiException {
		SchemaCompiler compiler = config.newSchemaCompiler();
		if (errorListener != null) {
			compiler.setErrorListener(errorListener);
		}
		if ("1.1".equals(xsdVersion)) {
			compiler.setLanguageVersion(11);
		}
		try {
			compiler.addSchemaSource(source);
			compiler.compile();
		} catch (SchemaException e) {
			throw new SaxonApiException(e);
		}
	}

	/** Exported schema component models cannot be read: Xerces-J has no such format. */
	@Override
	public void importComponents(Source source) throws SaxonApiException {
		throw new UnsupportedOperationException("Importing schema component models is not available");
	}

	/** Schema component models cannot be written: Xerces-J has no such format. */
	@Override
	public void exportComponents(Destination destination) throws SaxonApiException {
		throw new UnsupportedOperationException("Exporting schema component models is not available");
	}

	@Override
	public SchemaValidator newSchemaValidator() {
		SchemaValidatorImpl v = new SchemaValidatorImpl(config);
		if (errorListener != null) {
			v.setErrorListener(errorListener);
		}
		return v;
	}
}
