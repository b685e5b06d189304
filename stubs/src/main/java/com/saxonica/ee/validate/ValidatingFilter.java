/*
 * Part of the stand-in for Saxon-EE's document validation (com.saxonica.ee.validate), written from the
 * project's callers and the Saxon-HE 9.6 Receiver interface. The document's events are passed to a Xerces-J
 * ValidatorHandler; the types Xerces assigns (its PSVI) become the type annotations of the built nodes, and
 * Xerces' validation errors go to the error listener.
 */
package com.saxonica.ee.validate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.validation.ValidatorHandler;

import org.apache.xerces.xs.AttributePSVI;
import org.apache.xerces.xs.ElementPSVI;
import org.apache.xerces.xs.PSVIProvider;
import org.apache.xerces.xs.XSTypeDefinition;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.schema.PreparedSchema;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;

/**
 * Validates a document as it is built and annotates its nodes with their schema types.
 */
public class ValidatingFilter extends ProxyReceiver {

	/** The message the project expects when a validated document had errors. */
	public static final String SUMMARY_MESSAGE = "One or more validation errors were reported";

	private final EnterpriseConfiguration config;
	private final ParseOptions options;
	private final boolean lax;
	private ValidatorHandler validator;
	private PSVIProvider psvi;
	private boolean started = false;
	private boolean documentStarted = false;
	private int errorCount = 0;
	private int lastErrorLine = -2;
	private int lastErrorColumn = -2;
	private int currentLocation = 0;
	private String systemId;

	private NodeName pendingName;
	private SchemaType pendingType;
	private int pendingLocation;
	private int pendingProperties;
	private final List<NamespaceBinding> pendingNamespaces = new ArrayList<NamespaceBinding>();
	private final List<Object[]> pendingAttributes = new ArrayList<Object[]>();
	private final Deque<List<NamespaceBinding>> prefixStack = new ArrayDeque<List<NamespaceBinding>>();
	private final Deque<String[]> nameStack = new ArrayDeque<String[]>();

	// captured inside the validator's callback
	private SchemaType capturedType;
	private boolean capturedNil;
	private final Map<String, SimpleType> capturedAttributeTypes = new HashMap<String, SimpleType>();
	private final List<String[]> capturedDefaults = new ArrayList<String[]>();

	public ValidatingFilter(Receiver next, EnterpriseConfiguration config, ParseOptions options) {
		super(next);
		this.config = config;
		this.options = options;
		this.lax = (options.getSchemaValidationMode() & 0xF) == Validation.LAX;
	}

	@Override
	public void setSystemId(String systemId) {
		super.setSystemId(systemId);
		this.systemId = systemId;
	}

	private ErrorListener getErrorListener() {
		ErrorListener l = options.getErrorListener();
		if (l == null && getPipelineConfiguration() != null) {
			l = getPipelineConfiguration().getErrorListener();
		}
		return l != null ? l : config.getErrorListener();
	}

	private void startValidator() throws XPathException {
		if (started) {
			return;
		}
		started = true;
		validator = config.getValidatorSchema().newValidatorHandler();
		psvi = (PSVIProvider) validator;
		validator.setErrorHandler(new org.xml.sax.ErrorHandler() {
			@Override
			public void warning(SAXParseException e) throws SAXException {
				report(e, 0);
			}

			@Override
			public void error(SAXParseException e) throws SAXException {
				report(e, 1);
			}

			@Override
			public void fatalError(SAXParseException e) throws SAXException {
				report(e, 2);
			}
		});
		if (!options.isUseXsiSchemaLocation()) {
			try {
				validator.setFeature("http://apache.org/xml/features/internal/validation/schema/use-grammar-pool-only", true);
			} catch (SAXException e) {
				// the validator then keeps its default
			}
		}
		validator.setResourceResolver(new SchemaResourceResolver(config));
		validator.setContentHandler(new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				capture(atts);
			}
		});
		validator.setDocumentLocator(new Locator() {
			@Override
			public String getPublicId() {
				return null;
			}

			@Override
			public String getSystemId() {
				LocationProvider lp = locationProvider();
				String s = lp == null ? null : lp.getSystemId(currentLocation);
				return s != null ? s : systemId;
			}

			@Override
			public int getLineNumber() {
				LocationProvider lp = locationProvider();
				return lp == null ? -1 : lp.getLineNumber(currentLocation);
			}

			@Override
			public int getColumnNumber() {
				LocationProvider lp = locationProvider();
				return lp == null ? -1 : lp.getColumnNumber(currentLocation);
			}
		});
	}

	/**
	 * Starts the validation proper at the document element. A schema document (its element in the XML
	 * Schema namespace, whose element declarations Xerces does not provide) is assessed as xs:anyType, so its
	 * content, such as what appinfo holds, is validated laxly against the compiled schema.
	 */
	private void startValidation(NodeName root) throws XPathException {
		if (documentStarted) {
			return;
		}
		documentStarted = true;
		if (PreparedSchema.XS_NAMESPACE.equals(root.getURI())) {
			try {
				validator.setProperty("http://apache.org/xml/properties/validation/schema/root-type-definition",
						new javax.xml.namespace.QName(PreparedSchema.XS_NAMESPACE, "anyType"));
			} catch (SAXException e) {
				// validated as any other document then
			}
		}
		try {
			validator.startDocument();
		} catch (SAXException e) {
			throw asXPathException(e);
		}
	}

	private LocationProvider locationProvider() {
		return getPipelineConfiguration() == null ? null : getPipelineConfiguration().getLocationProvider();
	}

	private void report(SAXParseException e, int severity) throws SAXException {
		String msg = e.getMessage();
		if (lax && msg != null && msg.startsWith("cvc-elt.1")) {
			// lax validation: an element without a declaration is not an error
			return;
		}
		if (severity > 0 && msg != null && isFollowUp(msg) && e.getLineNumber() == lastErrorLine && e.getColumnNumber() == lastErrorColumn) {
			// Xerces restates a value error for the element or attribute holding it: reported once
			return;
		}
		if (severity > 0) {
			lastErrorLine = e.getLineNumber();
			lastErrorColumn = e.getColumnNumber();
		}
		ValidationException ve = new ValidationException(msg);
		ve.setSystemId(e.getSystemId() != null ? e.getSystemId() : systemId);
		ve.setLineNumber(e.getLineNumber());
		ve.setColumnNumber(e.getColumnNumber());
		ve.setErrorCode("FORG0001");
		ErrorListener listener = getErrorListener();
		try {
			if (severity == 0) {
				listener.warning(ve);
			} else {
				errorCount++;
				listener.error(ve);
			}
		} catch (TransformerException te) {
			throw new SAXException(te);
		}
	}

	private static boolean isFollowUp(String msg) {
		return msg.startsWith("cvc-type.3.1.3") || msg.startsWith("cvc-complex-type.2.2") || msg.startsWith("cvc-attribute.3")
				|| msg.startsWith("cvc-elt.5.2.1");
	}

	private void capture(Attributes atts) {
		ElementPSVI ep = psvi.getElementPSVI();
		XSTypeDefinition td = ep == null ? null : ep.getTypeDefinition();
		capturedType = td == null ? null : config.getSuperSchema().wrapType(td);
		capturedNil = ep != null && ep.getNil();
		capturedAttributeTypes.clear();
		capturedDefaults.clear();
		for (int i = 0; i < atts.getLength(); i++) {
			String uri = atts.getURI(i);
			String local = atts.getLocalName(i);
			AttributePSVI ap = psvi.getAttributePSVI(i);
			XSTypeDefinition at = ap == null ? null : ap.getTypeDefinition();
			SchemaType st = at == null ? null : config.getSuperSchema().wrapType(at);
			if (st instanceof SimpleType) {
				capturedAttributeTypes.put(uri + "|" + local, (SimpleType) st);
			}
			if (!isInput(uri, local)) {
				capturedDefaults.add(new String[] { uri, local, atts.getQName(i), atts.getValue(i) });
			}
		}
	}

	private boolean isInput(String uri, String local) {
		for (Object[] a : pendingAttributes) {
			NodeName n = (NodeName) a[0];
			if (n.getURI().equals(uri) && n.getLocalPart().equals(local)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void startDocument(int properties) throws XPathException {
		startValidator();
		super.startDocument(properties);
	}

	@Override
	public void startElement(NodeName elemName, SchemaType typeCode, int locationId, int properties) throws XPathException {
		startValidator();
		// names leave the filter with their fingerprints, as from a validating Saxon-EE pipeline
		// (the receivers after it compare fingerprints)
		elemName.allocateNameCode(getNamePool());
		pendingName = elemName;
		pendingType = typeCode;
		pendingLocation = locationId;
		pendingProperties = properties;
		pendingNamespaces.clear();
		pendingAttributes.clear();
	}

	@Override
	public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {
		pendingNamespaces.add(namespaceBinding);
	}

	@Override
	public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, int locationId, int properties) throws XPathException {
		attName.allocateNameCode(getNamePool());
		pendingAttributes.add(new Object[] { attName, typeCode, value.toString(), locationId, properties });
	}

	@Override
	public void startContent() throws XPathException {
		List<NamespaceBinding> declared = new ArrayList<NamespaceBinding>(pendingNamespaces);
		AttributesImpl atts = new AttributesImpl();
		for (Object[] a : pendingAttributes) {
			NodeName n = (NodeName) a[0];
			atts.addAttribute(n.getURI(), n.getLocalPart(), n.getDisplayName(), "CDATA", (String) a[2]);
		}
		String qname = pendingName.getDisplayName();
		capturedType = null;
		capturedNil = false;
		currentLocation = pendingLocation;
		startValidation(pendingName);
		try {
			for (NamespaceBinding nb : declared) {
				validator.startPrefixMapping(nb.getPrefix(), nb.getURI());
			}
			validator.startElement(pendingName.getURI(), pendingName.getLocalPart(), qname, atts);
		} catch (SAXException e) {
			throw asXPathException(e);
		}
		prefixStack.push(declared);
		nameStack.push(new String[] { pendingName.getURI(), pendingName.getLocalPart(), qname });

		SchemaType type = capturedType != null ? capturedType : (pendingType != null ? pendingType : Untyped.getInstance());
		config.getSuperSchema().registerType(type);
		int props = pendingProperties;
		if (capturedNil) {
			props |= ReceiverOptions.NILLED_ELEMENT;
		}
		nextReceiver.startElement(pendingName, type, pendingLocation, props);
		for (NamespaceBinding nb : declared) {
			nextReceiver.namespace(nb, 0);
		}
		for (Object[] a : pendingAttributes) {
			NodeName n = (NodeName) a[0];
			SimpleType at = capturedAttributeTypes.get(n.getURI() + "|" + n.getLocalPart());
			if (at == null) {
				at = (SimpleType) a[1];
			}
			if (at == null) {
				at = BuiltInAtomicType.UNTYPED_ATOMIC;
			}
			config.getSuperSchema().registerType(at);
			nextReceiver.attribute(n, at, (String) a[2], (Integer) a[3], (Integer) a[4]);
		}
		if (options.isExpandAttributeDefaults()) {
			for (String[] d : capturedDefaults) {
				String prefix = "";
				int colon = d[2] == null ? -1 : d[2].indexOf(':');
				if (colon > 0) {
					prefix = d[2].substring(0, colon);
				}
				SimpleType at = capturedAttributeTypes.get(d[0] + "|" + d[1]);
				if (at == null) {
					at = BuiltInAtomicType.UNTYPED_ATOMIC;
				}
				nextReceiver.attribute(new FingerprintedQName(prefix, d[0], d[1]), at, d[3], pendingLocation, ReceiverOptions.DEFAULTED_ATTRIBUTE);
			}
		}
		pendingAttributes.clear();
		pendingNamespaces.clear();
		nextReceiver.startContent();
	}

	@Override
	public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
		if (started && !nameStack.isEmpty()) {
			char[] c = chars.toString().toCharArray();
			try {
				validator.characters(c, 0, c.length);
			} catch (SAXException e) {
				throw asXPathException(e);
			}
		}
		nextReceiver.characters(chars, locationId, properties);
	}

	@Override
	public void endElement() throws XPathException {
		String[] n = nameStack.pop();
		List<NamespaceBinding> declared = prefixStack.pop();
		try {
			validator.endElement(n[0], n[1], n[2]);
			for (NamespaceBinding nb : declared) {
				validator.endPrefixMapping(nb.getPrefix());
			}
		} catch (SAXException e) {
			throw asXPathException(e);
		}
		nextReceiver.endElement();
	}

	@Override
	public void endDocument() throws XPathException {
		finish();
		super.endDocument();
	}

	@Override
	public void close() throws XPathException {
		finish();
		super.close();
	}

	private boolean finished = false;

	private void finish() throws XPathException {
		if (finished || !documentStarted) {
			return;
		}
		finished = true;
		try {
			validator.endDocument();
		} catch (SAXException e) {
			throw asXPathException(e);
		}
		if (errorCount > 0) {
			XPathException summary = new ValidationException(SUMMARY_MESSAGE);
			summary.setErrorCode("FORG0001");
			try {
				getErrorListener().fatalError(summary);
			} catch (TransformerException e) {
				// the summary is thrown below in any case
			}
			summary.setHasBeenReported(true);
			throw summary;
		}
	}

	private XPathException asXPathException(SAXException e) {
		if (e.getException() instanceof XPathException) {
			return (XPathException) e.getException();
		}
		if (e.getException() instanceof TransformerException) {
			return XPathException.makeXPathException((TransformerException) e.getException());
		}
		return new XPathException(e.getMessage(), e);
	}

	@Override
	public boolean usesTypeAnnotations() {
		return true;
	}
}
