/*
 * Stand-in for the SchemaValidator of Saxon-EE's s9api (com.saxonica.ee.s9api), written from the project's
 * callers and the Saxon-HE 9.6 s9api SchemaValidator class. Validation itself is done by Xerces-J inside the
 * configuration's buildDocument (see ValidatingFilter).
 */
package com.saxonica.ee.s9api;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;

import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.validate.ValidatingFilter;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * Validates documents against the schema of the configuration.
 */
public class SchemaValidatorImpl extends SchemaValidator {

	private final EnterpriseConfiguration config;
	private boolean lax = false;
	private ErrorListener errorListener;
	private boolean collectStatistics = false;
	private boolean useXsiSchemaLocation = true;
	private Destination destination;
	private QName documentElementName;
	private QName documentElementTypeName;
	private boolean expandAttributeDefaults = true;
	private final Map<QName, XdmValue> parameters = new HashMap<QName, XdmValue>();

	public SchemaValidatorImpl(EnterpriseConfiguration config) {
		this.config = config;
	}

	@Override
	public void setLax(boolean lax) {
		this.lax = lax;
	}

	@Override
	public boolean isLax() {
		return lax;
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
	public void setCollectStatistics(boolean collect) {
		this.collectStatistics = collect;
	}

	@Override
	public boolean isCollectStatistics() {
		return collectStatistics;
	}

	/** No statistics are gathered by the stand-in; nothing is written. */
	@Override
	public void reportValidationStatistics(Destination destination) throws SaxonApiException {
		// no statistics are kept
	}

	@Override
	public void setUseXsiSchemaLocation(boolean recognize) {
		this.useXsiSchemaLocation = recognize;
	}

	@Override
	public boolean isUseXsiSchemaLocation() {
		return useXsiSchemaLocation;
	}

	@Override
	public void setDestination(Destination destination) {
		this.destination = destination;
	}

	@Override
	public Destination getDestination() {
		return destination;
	}

	@Override
	public void setDocumentElementName(QName name) {
		this.documentElementName = name;
	}

	@Override
	public QName getDocumentElementName() {
		return documentElementName;
	}

	@Override
	public void setDocumentElementTypeName(QName name) throws SaxonApiException {
		if (name != null && getType(name) == null) {
			throw new SaxonApiException("Unknown type " + name.getClarkName());
		}
		this.documentElementTypeName = name;
	}

	@Override
	public QName getDocumentElementTypeName() {
		return documentElementTypeName;
	}

	private SchemaType getType(QName name) {
		NamePool pool = config.getNamePool();
		int fp = pool.getFingerprint(name.getNamespaceURI(), name.getLocalName());
		return fp < 0 ? null : config.getSchemaType(fp);
	}

	@Override
	protected SchemaType getDocumentElementType() {
		return documentElementTypeName == null ? null : getType(documentElementTypeName);
	}

	@Override
	public void setExpandAttributeDefaults(boolean expand) {
		this.expandAttributeDefaults = expand;
	}

	@Override
	public boolean isExpandAttributeDefaults() {
		return expandAttributeDefaults;
	}

	@Override
	public void setParameter(QName name, XdmValue value) {
		parameters.put(name, value);
	}

	@Override
	public XdmValue getParameter(QName name) {
		return parameters.get(name);
	}

	private ParseOptions makeOptions() {
		ParseOptions options = new ParseOptions(config.getParseOptions());
		options.setSchemaValidationMode(lax ? Validation.LAX : Validation.STRICT);
		options.setExpandAttributeDefaults(expandAttributeDefaults);
		options.setUseXsiSchemaLocation(useXsiSchemaLocation);
		if (errorListener != null) {
			options.setErrorListener(errorListener);
		}
		return options;
	}

	/** Validates the document; the result goes to the destination, if one was set. */
	@Override
	public void validate(Source source) throws SaxonApiException {
		try {
			if (destination == null) {
				config.buildDocument(source, makeOptions());
			} else {
				Receiver r = getReceiver(config);
				net.sf.saxon.event.Sender.send(source, r, new ParseOptions());
			}
		} catch (XPathException e) {
			throw new SaxonApiException(e);
		}
	}

	@Override
	public Receiver getReceiver(Configuration configuration) throws SaxonApiException {
		Receiver next = destination == null ? new Sink(configuration.makePipelineConfiguration()) : destination.getReceiver(configuration);
		ValidatingFilter filter = new ValidatingFilter(next, config, makeOptions());
		filter.setPipelineConfiguration(next.getPipelineConfiguration());
		return filter;
	}

	@Override
	public void close() throws SaxonApiException {
		if (destination != null) {
			destination.close();
		}
	}
}
