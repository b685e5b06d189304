/*
 * Reads Inline XBRL input and checks transformation formats against schemas loaded into a
 * dedicated Saxon processor. The constructor checks a license feature, loads the XHTML schema, the
 * inline XBRL element schemas and a small wrapper schema, installs the transformation function
 * libraries into an XSLT compiler, and registers this processor and any extension processors with
 * the DTS container. getXBRLInstanceSource wraps the input in a documentSet element, builds and
 * validates it, keeps the html children as sources, and asks the resulting interceptor for one
 * XBRL instance per target. isFormatValueValid, isFormatDefined, getFormatType and
 * getFormattedValue query the same processor and libraries. clear drops the per-document state so
 * a new document can be read.
 */
package com.elbeno.xbrl.om.ixbrl;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLProcessorFactory;
import com.elbeno.xbrl.om.XBRLSchemaErrorListener;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.ixbrl.ixt.IXT1FunctionLibrary;
import com.elbeno.xbrl.om.ixbrl.ixt.IXT2FunctionLibrary;
import com.elbeno.xbrl.om.ixbrl.ixt.IXT3FunctionLibrary;
import com.elbeno.xbrl.om.ixbrl.ixt.IXT4FunctionLibrary;
import com.elbeno.xbrl.om.ixbrl.ixt.IXT5FunctionLibrary;
import com.elbeno.xbrl.om.ixbrl.ixv.IXVFunctionLibrary;
import com.elbeno.xbrl.om.resolvers.IXBRLSchemaURIResolver;
import com.elbeno.xbrl.om.sax.IXBRLKeyElementsInterceptor;
import com.elbeno.xbrl.om.sax.IXBRLTreeModelSchema;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.util.EmptyCollection;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.schema.ElementDecl;
import com.saxonica.ee.validate.ContentValidator;
import com.saxonica.ee.validate.StartTagBufferEE;
import com.saxonica.ee.validate.ValidationContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.xml.namespace.QName;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaManager;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

import org.xml.sax.InputSource;

/**
 * Subclasses supply the version-specific XHTML schema, namespace, fixed version and schema URL.
 * getXHTMLSchema is called from this constructor, so a subclass implementation runs before the
 * subclass's own fields are initialised and must not depend on them.
 */
public abstract class IXBRLProcessorBase implements XBRLPlugInProcessor, IIXBRLProcessor {

	public static final String PROCESSORNAME = "iXBRL";
	
	/**
	 * Namespace of the wrapper element that getXBRLInstanceSource places around each input;
	 * wrapSourceSchema declares the element in this namespace.
	 */
	public static final String wrapSourceNS = "http://www.reportingstandard.com/inline/documentSetXHTML";

	private static final String wrapSourcePFX = "dSetIXBRL";
	private static final String wrapSoruceElName = "documentSet";
	
	/**
	 * Shared by every instance of the class and keyed by extension name, so registering the same
	 * name again replaces the earlier factory class. Each constructor that runs afterwards creates
	 * one processor from every entry.
	 */
	private static HashMap<String, Class<? extends XBRLProcessorFactory>> ixbrlProcessorExtensionFactories = null;

	/**
	 * Declares documentSet as a sequence of one or more xhtml html elements. The import gives no
	 * schema location, so the html declaration must already be present from the XHTML schema,
	 * which the constructor loads before this one.
	 */
	private static final String wrapSourceSchema = "<schema xmlns=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\""+wrapSourceNS+"\" xmlns:x=\"http://www.w3.org/1999/xhtml\">\n"+
												   " <import namespace=\"http://www.w3.org/1999/xhtml\"/>"+
												   " <element name=\""+wrapSoruceElName+"\">\n"+
												   "  <complexType>\n"+
												   "   <sequence maxOccurs=\"unbounded\">\n"+
												   "   <element ref=\"x:html\"/>\n"+
												   "   </sequence>\n"+
												   "  </complexType>\n"+
												   " </element>\n"+
												   "</schema>";
	
	public static final QName  version = new QName("", "version", "");
	/**
	 * Schema-aware processor holding every schema loaded in the constructor; the format methods
	 * read element declarations and types from its configuration, and getXBRLInstanceSource builds
	 * and validates documents with it.
	 */
	private Processor ixbrlSchemasProc;
	private DTSContainer dts;

	/**
	 * Set from the tree handler after a successful build. The callable in getXBRLInstanceSource
	 * reads the targets and instances from it, and clear resets it before dropping it.
	 */
	private IXBRLKeyElementsInterceptor interceptor = null;  
	private String[] targets = null;

	/**
	 * Underlying nodes of the html children of the wrapper element, in document order; null before
	 * the first successful load and after clear.
	 */
	private NodeInfo[] sources = null;
	/**
	 * Maps target id to its instance. It is created inside the callable only when at least one
	 * target exists, so it stays null for a document without targets.
	 */
	private HashMap<String, XBRLInstance> byTargetInstance = null;	
	private Collection<IXBRLReceiver> extensionIXBRLProcessors = null;
	
	/**
	 * Each library is created lazily, once per processor, and the same instance serves the
	 * compiler registration and getFormattedValue.
	 */
	private IXT1FunctionLibrary ixt1FunctionLib = null;
	private IXT2FunctionLibrary ixt2FunctionLib = null;
	private IXT3FunctionLibrary ixt3FunctionLib = null;
	private IXT4FunctionLibrary ixt4FunctionLib = null;
	private IXT5FunctionLibrary ixt5FunctionLib = null;
	private IXVFunctionLibrary ixvFunctionLib = null;

	
	protected IXBRLProcessorBase(final DTSContainer dts) throws LicenseVerificationException, XBRLValidationException, XBRLInitializationException {
		// Throws LicenseVerificationException when the license lacks the IXBRL feature, before any
		// schema is loaded.
		Platform.getVerifier().verifyFeature("IXBRL", "The supplied license does not support handilng of IXBRL documents. Contact Example Vendor sales at http://www.vendor.example");
		this.dts = dts;
		this.ixbrlSchemasProc = DTSContainer.getCompatibleProcessor(dts.getConfiguration(), true);

		SchemaManager schemaMan;
		((EnterpriseConfiguration)this.ixbrlSchemasProc.getUnderlyingConfiguration()).setSchemaURIResolver(new IXBRLSchemaURIResolver(this));
		XBRLSchemaErrorListener errList = new XBRLSchemaErrorListener();
		try
		{
			schemaMan = this.ixbrlSchemasProc.getSchemaManager();
			schemaMan.setErrorListener(errList);
			// Each location is resolved through the container, and checkSource may follow
			// redirects. The XHTML schema goes first, then the element schemas from version 5 down
			// to 1, and the wrapper schema last because it relies on the html declaration. Any
			// load failure becomes an XBRLInitializationException.
			schemaMan.load(checkSource(dts.resolve(new URI(getXHTMLSchema()))));
			schemaMan.load(checkSource(dts.resolve(new URI("http://www.reportingstandard.com/ixbrl/inlinexbrl-5_0-rs-el.xsd"))));
			schemaMan.load(checkSource(dts.resolve(new URI("http://www.reportingstandard.com/ixbrl/inlinexbrl-4_0-rs-el.xsd"))));
			schemaMan.load(checkSource(dts.resolve(new URI("http://www.reportingstandard.com/ixbrl/inlinexbrl-3_0-rs-el.xsd"))));
			schemaMan.load(checkSource(dts.resolve(new URI("http://www.reportingstandard.com/ixbrl/inlinexbrl-2_0-rs-el.xsd"))));
			schemaMan.load(checkSource(dts.resolve(new URI("http://www.reportingstandard.com/ixbrl/inlinexbrl-1_0-rs-el.xsd"))));
			schemaMan.load(new StreamSource(new StringReader(wrapSourceSchema)));
		} 
		catch (TransformerException | URISyntaxException | SaxonApiException e) {
			throw new XBRLInitializationException(e);
		}
		
		// Libraries are added newest first. Each add method skips a library whose type is already
		// in the compiler's extension list, so repeated construction does not add duplicates to a
		// shared list.
		XsltCompiler comp = ixbrlSchemasProc.newXsltCompiler();
		addIXT5Library(comp);
		addIXT4Library(comp);
		addIXT3Library(comp);
		addIXT2Library(comp);
		addIXT1Library(comp);
		addIXVLibrary(comp);
		// Registration under the name iXBRL happens before the extension factories run, so this
		// processor is already in the container when they are created.
		dts.registerProcessor(getName(), this);
		
		// Each factory class is created through its no-argument constructor and bound to this
		// container. Only processors that implement IXBRLReceiver are kept, and the others are
		// dropped. An instantiation or access failure stops construction.
		if (ixbrlProcessorExtensionFactories!=null) {
			for (Class<? extends XBRLProcessorFactory> cls : ixbrlProcessorExtensionFactories.values()) {
				try {
					XBRLProcessorFactory factory = (XBRLProcessorFactory) cls.newInstance();
					factory.setDTSContainer(dts);
					XBRLPlugInProcessor processor = factory.create();
					if (processor instanceof IXBRLReceiver) {
						addExtensionProcessor((IXBRLReceiver) processor);
					}
				} catch (InstantiationException | IllegalAccessException e) {
					throw new XBRLInitializationException(e);
				}
			}
		}
	}
	
	/**
	 * A source that already carries content is returned unchanged. A StreamSource with no input
	 * stream, or a SAXSource whose InputSource has neither a byte nor a character stream, is
	 * treated as identified only by its system id and goes to checkResolution. A StreamSource that
	 * holds only a reader also counts as unopened here.
	 */
	private Source checkSource(final Source source) {
		if (source instanceof StreamSource) {
			if (((StreamSource)source).getInputStream()==null) {
				return checkResolution(source);
			}
		}
		else if (source instanceof SAXSource) {
			InputSource is = ((SAXSource)source).getInputSource();
			if (is.getByteStream()==null && is.getCharacterStream()==null) {
				return checkResolution(source);
			}
		}
		return source;
	}

	/**
	 * Parses the system id as a URL and follows redirects. When a different URL object comes back,
	 * the redirected address is resolved again through the container. A malformed id or any IO,
	 * URI or transform failure falls back to the original source, so redirect checking does not
	 * stop schema loading.
	 */
	private Source checkResolution(final Source source) {
		try {
			URL url = new URL(source.getSystemId());
			URL redirected = URITools.getURLAfterRedirects(url);
			if (redirected!=url) {
				return dts.resolve(redirected.toURI());
			}
			else {
				return source;
			}
		} 
		catch (MalformedURLException e) {
			return source;
		} catch (IOException | URISyntaxException | TransformerException e) {
			return source;
		}
	}

	@Override
	public String getName() {
		return PROCESSORNAME;
	}
	
	/**
	 * Takes effect only for processors constructed after the call, because the factories are read
	 * in the constructor.
	 */
	public static void registerExtensionProcessor(final String name, final Class<? extends XBRLProcessorFactory> factoryClass) {
		if (ixbrlProcessorExtensionFactories==null)  {
			ixbrlProcessorExtensionFactories = new HashMap<>();
		}
		ixbrlProcessorExtensionFactories.put(name, factoryClass);
	}

	private void addExtensionProcessor(final IXBRLReceiver receiver) {
		if (extensionIXBRLProcessors==null) {
			extensionIXBRLProcessors = new LinkedList<>();
		}
		extensionIXBRLProcessors.add(receiver);
	}
	
	/**
	 * Returns the live internal list when extensions exist, and a new empty collection otherwise,
	 * so callers can iterate without a null check.
	 */
	public Collection<IXBRLReceiver> getExtensionProcessors() {
		return extensionIXBRLProcessors==null ? new EmptyCollection<IXBRLReceiver>() : extensionIXBRLProcessors;
	}

	protected abstract String getXHTMLSchema();

	public abstract String getIXBRLNamespace();

	public abstract String getIXBRLVersionFixed();

	public abstract String getIXBRLSchemaURL();

	@Override
	public DTSContainer getContainer() {
		return this.dts;
	}

	@Override
	public XBRLValidationReport validate() {
		return null;
	}

	@Override
	public XBRLValidationReport validate(final XBRLDocument document) {
		XBRLValidationReport txErrors = new XBRLValidationReport(document.getContainer());
		return txErrors;
	}

	@Override
	public void configure(final Properties properties) {
	}

	@Override
	public boolean isHidden() {
		return true;
	}
	
	/**
	 * The interceptor is reset before it is released. The extension processors are discarded as
	 * well and are not created again, because creation happens only in the constructor.
	 * getInstance must not be called again until another getXBRLInstanceSource succeeds, because
	 * the instance map is null here.
	 */
	@Override
	public void clear() {
		this.sources=null;
		this.targets=null;
		this.byTargetInstance=null;
		if (interceptor!=null) {
			interceptor.reset2();
			interceptor = null;
		}
		
		if (extensionIXBRLProcessors!=null) {
			extensionIXBRLProcessors.clear();
			extensionIXBRLProcessors=null;
		}
	}
	
	/**
	 * If the compiler's extension library is already a FunctionLibraryList, the library is
	 * appended unless one of the same type is present. Otherwise the existing library is replaced
	 * by a new list holding only this one. Example: starting from no list, IXT5 creates [IXT5],
	 * and IXT4, IXT3, IXT2, IXT1 and IXV then append to give six entries.
	 */
	private void addIXT1Library(final XsltCompiler comp) {
		FunctionLibrary lib = comp.getUnderlyingCompilerInfo().getExtensionFunctionLibrary();
		if (lib instanceof FunctionLibraryList) {
			for (FunctionLibrary flib:((FunctionLibraryList)lib).getLibraryList()) {
				if (flib instanceof IXT1FunctionLibrary) {
					return;
				}
			}
			((FunctionLibraryList)lib).addFunctionLibrary(getIXT1FunctionLibrary());
		}
		else {
			FunctionLibraryList flib = new FunctionLibraryList();
			flib.addFunctionLibrary(getIXT1FunctionLibrary());
			comp.getUnderlyingCompilerInfo().setExtensionFunctionLibrary(flib);
		}
	}

	/**
	 * Same lookup-then-append rule as the other add methods, for the version 2 library.
	 */
	private void addIXT2Library(final XsltCompiler comp) {
		FunctionLibrary lib = comp.getUnderlyingCompilerInfo().getExtensionFunctionLibrary();
		if (lib instanceof FunctionLibraryList) {
			for (FunctionLibrary flib:((FunctionLibraryList)lib).getLibraryList()) {
				if (flib instanceof IXT2FunctionLibrary) {
					return;
				}
			}
			((FunctionLibraryList)lib).addFunctionLibrary(getIXT2FunctionLibrary());
		}
		else {
			FunctionLibraryList flib = new FunctionLibraryList();
			flib.addFunctionLibrary(getIXT2FunctionLibrary());
			comp.getUnderlyingCompilerInfo().setExtensionFunctionLibrary(flib);
		}
	}

	/**
	 * Same lookup-then-append rule, for the version 3 library.
	 */
	private void addIXT3Library(final XsltCompiler comp) {
		FunctionLibrary lib = comp.getUnderlyingCompilerInfo().getExtensionFunctionLibrary();
		if (lib instanceof FunctionLibraryList) {
			for (FunctionLibrary flib:((FunctionLibraryList)lib).getLibraryList()) {
				if (flib instanceof IXT3FunctionLibrary) {
					return;
				}
			}
			((FunctionLibraryList)lib).addFunctionLibrary(getIXT3FunctionLibrary());
		}
		else {
			FunctionLibraryList flib = new FunctionLibraryList();
			flib.addFunctionLibrary(getIXT3FunctionLibrary());
			comp.getUnderlyingCompilerInfo().setExtensionFunctionLibrary(flib);
		}
	}

	/**
	 * Same lookup-then-append rule, for the version 4 library.
	 */
	private void addIXT4Library(final XsltCompiler comp) {
		FunctionLibrary lib = comp.getUnderlyingCompilerInfo().getExtensionFunctionLibrary();
		if (lib instanceof FunctionLibraryList) {
			for (FunctionLibrary flib:((FunctionLibraryList)lib).getLibraryList()) {
				if (flib instanceof IXT4FunctionLibrary) {
					return;
				}
			}
			((FunctionLibraryList)lib).addFunctionLibrary(getIXT4FunctionLibrary());
		}
		else {
			FunctionLibraryList flib = new FunctionLibraryList();
			flib.addFunctionLibrary(getIXT4FunctionLibrary());
			comp.getUnderlyingCompilerInfo().setExtensionFunctionLibrary(flib);
		}
	}
	
	/**
	 * Called first by the constructor, so on a compiler without a list this is the call that
	 * creates the FunctionLibraryList the later add methods extend.
	 */
	private void addIXT5Library(final XsltCompiler comp) {
		FunctionLibrary lib = comp.getUnderlyingCompilerInfo().getExtensionFunctionLibrary();
		if (lib instanceof FunctionLibraryList) {
			for (FunctionLibrary flib:((FunctionLibraryList)lib).getLibraryList()) {
				if (flib instanceof IXT5FunctionLibrary) {
					return;
				}
			}
			((FunctionLibraryList)lib).addFunctionLibrary(getIXT5FunctionLibrary());
		}
		else {
			FunctionLibraryList flib = new FunctionLibraryList();
			flib.addFunctionLibrary(getIXT5FunctionLibrary());
			comp.getUnderlyingCompilerInfo().setExtensionFunctionLibrary(flib);
		}
	}

	/**
	 * Same rule for the IXV library. getFormattedValue does not consult this library.
	 */
	private void addIXVLibrary(final XsltCompiler comp) {
		FunctionLibrary lib = comp.getUnderlyingCompilerInfo().getExtensionFunctionLibrary();
		if (lib instanceof FunctionLibraryList) {
			for (FunctionLibrary flib:((FunctionLibraryList)lib).getLibraryList()) {
				if (flib instanceof IXVFunctionLibrary) {
					return;
				}
			}
			((FunctionLibraryList)lib).addFunctionLibrary(getIXVFunctionLibrary());
		}
		else {
			FunctionLibraryList flib = new FunctionLibraryList();
			flib.addFunctionLibrary(getIXVFunctionLibrary());
			comp.getUnderlyingCompilerInfo().setExtensionFunctionLibrary(flib);
		}
	}
	
	/**
	 * Lazy getter that passes this processor to the library; later calls return the same instance.
	 */
	private IXT1FunctionLibrary getIXT1FunctionLibrary() {
		if (ixt1FunctionLib == null) { 
			ixt1FunctionLib = new IXT1FunctionLibrary(this);
		}
		return ixt1FunctionLib;
	}
	
	private IXT2FunctionLibrary getIXT2FunctionLibrary() {
		if (ixt2FunctionLib == null) { 
			ixt2FunctionLib = new IXT2FunctionLibrary(this);
		}
		return ixt2FunctionLib;
	}

	private IXT3FunctionLibrary getIXT3FunctionLibrary() {
		if (ixt3FunctionLib == null) { 
			ixt3FunctionLib = new IXT3FunctionLibrary(this);
		}
		return ixt3FunctionLib;
	}

	private IXT4FunctionLibrary getIXT4FunctionLibrary() {
		if (ixt4FunctionLib == null) { 
			ixt4FunctionLib = new IXT4FunctionLibrary(this);
		}
		return ixt4FunctionLib;
	}

	private IXT5FunctionLibrary getIXT5FunctionLibrary() {
		if (ixt5FunctionLib == null) { 
			ixt5FunctionLib = new IXT5FunctionLibrary(this);
		}
		return ixt5FunctionLib;
	}

	private IXVFunctionLibrary getIXVFunctionLibrary() {
		if (ixvFunctionLib == null) { 
			ixvFunctionLib = new IXVFunctionLibrary(this);
		}
		return ixvFunctionLib;
	}

	@Override
	public boolean isFormatDefined(final QNameValue q) {
		Configuration config = this.ixbrlSchemasProc.getUnderlyingConfiguration();
		final String ns = q.getNamespaceURI();
		SchemaDeclaration el = config.getElementDeclaration(new StructuredQName("ixt", fixNs(ns), q.getLocalName()+"Element"));

		return el instanceof ElementDecl;
	}
	
	@Override
	public boolean isFormatValueValid(final QNameValue q, final AtomicValue value, final List<XPathException> outReportedErrors) {
		return isFormatValueValid(q, value.getStringValue(), outReportedErrors);
	}
	
	/**
	 * Validates the string as the text content of the format's element declaration. The validator
	 * and start-tag buffer write into receivers that ignore all output, so only the error listener
	 * matters. Returns false without recording anything when the format has no declaration, and
	 * false with the exception recorded when validator setup throws. outReportedErrors may be
	 * null.
	 */
	public boolean isFormatValueValid(final QNameValue q, final String value, final List<XPathException> outReportedErrors) {
		Configuration config = this.ixbrlSchemasProc.getUnderlyingConfiguration();
		final String ns = q.getNamespaceURI();

		SchemaDeclaration el = config.getElementDeclaration(new StructuredQName("ixt", fixNs(ns), q.getLocalName()+"Element"));
		if (el instanceof ElementDecl) {
			SchemaType type = el.getType();
			PipelineConfiguration pipe = config.makePipelineConfiguration();
			ContentValidator cv;
			try {
				cv = ContentValidator.makeValidatorForType(
							   (ElementDecl)el,
							   type, pipe,
							   new XBRLXSDTypeDefinition.ClsIgnoreAllReceiver(pipe));
	
				cv.setContainingElement(((ElementDecl)el).getFingerprint(),0);
				ConversionRules rules = new ConversionRules();
				cv.setValidationContext(new ValidationContext(rules));
				
				// Start-tag buffer that supplies no namespace prefixes, so the value is checked
				// without any in-scope namespace bindings.
				class LocalStartTagBuffer extends StartTagBufferEE {
					
					protected LocalStartTagBuffer() {
						super(new XBRLXSDTypeDefinition.ClsIgnoreAllReceiver(config.makePipelineConfiguration()));
					}

					@Override
					public String getURIForPrefix(final String prefix, final boolean useDefault) {
						return null;
					}

					@Override
					public Iterator<String> iteratePrefixes() {
						return null;
					}
					
				};
				
				LocalStartTagBuffer stb = new LocalStartTagBuffer();
				stb.setPipelineConfiguration(pipe);
				cv.setStartTagBuffer(stb);
				
				cv.setUnderlyingReceiver(new XBRLXSDTypeDefinition.ClsIgnoreAllReceiver(pipe));
				cv.setPipelineConfiguration(pipe);	
	
				
				// Any warning, error or fatal error clears isOK. Only errors and fatal errors are
				// copied into outReportedErrors, so a warning can make the result false with
				// nothing recorded.
				class LocalErrorListener implements ErrorListener {
					boolean isOK = true;
					@Override
					public void warning(final TransformerException exception) throws TransformerException {
						isOK = false;
					}
					
					@Override
					public void error(final TransformerException exception) throws TransformerException {
						if (outReportedErrors != null) {
							outReportedErrors.add(new XPathException(exception));
						}
						isOK = false;
					}
					
					@Override
					public void fatalError(final TransformerException exception)
							throws TransformerException {
						if (outReportedErrors != null) {
							outReportedErrors.add(new XPathException(exception));
						}
						isOK = false;
					}
				}
				
				LocalErrorListener listener = new LocalErrorListener();
				// The listener is placed on the pipeline before the content is fed, so problems
				// raised by characters and endElement reach it.
				pipe.setErrorListener(listener);
				// The whole value is passed as the single text content of the element, and
				// endElement then completes validation of that content against the type.
				cv.characters(value, 0, 0);
				cv.endElement();
				return listener.isOK;
				
			} catch (XPathException e) {
				if (outReportedErrors != null) {
					outReportedErrors.add(e);
				}
				return false;
			}
		}
		return false;
	}
	
	// Format elements live in the "elements" namespace that mirrors the transformation namespace
	private String fixNs(final String ns) {
		// String.replace changes every occurrence; for example urn:a:transformation:5 becomes
		// urn:a:elements:5.
		return ns.replace("transformation", "elements");
	}

	/**
	 * Unlike the element lookups, the type is looked up in the format's own namespace with no
	 * rewrite, using the local name with Type appended.
	 */
	public SchemaType getFormatType(final QNameValue q) {
		Configuration config = this.ixbrlSchemasProc.getUnderlyingConfiguration();
		return config.getSchemaType(config.getNamePool().getFingerprint(q.getNamespaceURI(), q.getLocalName()+"Type"));
	}

	/**
	 * Changes the given document in place and returns it as the Source. The wrapper is appended
	 * after the existing children, and every node before it is detached and re-inserted inside it,
	 * leaving the wrapper as the document's only child. Example: a document with [comment, html]
	 * becomes [documentSet[comment, html]].
	 */
	private Source wrapDocumentImpl(final DocumentImpl doc, final QName q) {
		NamePool np = this.ixbrlSchemasProc.getUnderlyingConfiguration().getNamePool();
		ElementImpl wrapper = new ElementImpl();
		
		wrapper.setNameCode(np.allocate(q.getPrefix(), q.getNamespaceURI(), q.getLocalPart()));

		ElementImpl oldRoot = doc.getDocumentElement();

		doc.insertChildren(new NodeInfo[]{wrapper}, false, true);
		doc.setDocumentElement(wrapper);
		
		// With a document element, the collected nodes include the old root, which is detached
		// once more before everything is appended inside the wrapper. Without one, the collected
		// nodes go at the start of the wrapper.
		if (oldRoot!=null) {
			ArrayList<NodeImpl> removedPreviousOnes = new ArrayList<>();
			NodeImpl child = doc.getFirstChild();
			while (child!=null && !child.isSameNodeInfo(wrapper)) {
				removedPreviousOnes.add(child);
				NodeImpl delete = child;
				child = child.getNextSibling();
				delete.delete();
			}
			oldRoot.delete();
			wrapper.insertChildren(removedPreviousOnes.toArray(new NodeInfo[removedPreviousOnes.size()]), false, true);
		}
		else {
			ArrayList<NodeImpl> removedPreviousOnes = new ArrayList<>();
			NodeImpl child = doc.getFirstChild();
			while (child!=null && !child.isSameNodeInfo(wrapper)) {
				removedPreviousOnes.add(child);
				NodeImpl delete = child;
				child = child.getNextSibling();
				delete.delete();
			}
			wrapper.insertChildren(removedPreviousOnes.toArray(new NodeInfo[removedPreviousOnes.size()]), true, true);
		}
		
		// Nodes were moved, so sibling indexes are rewritten: 0 to n-1 for the wrapper's children,
		// and 0 for the wrapper, which is now the document's only child.
		int seqPos = 0;
		for (NodeImpl n = wrapper.getFirstChild(); n!=null; n = n.getNextSibling()) {
			XMLTools.setSiblingPosition(n, seqPos++);
		}
		XMLTools.setSiblingPosition(wrapper, 0);
		
		return doc;
		
	}
	
	@Override
	public XMLDocumentURI getXBRLInstanceSource(final Source source) throws DTSDiscoveryException, XBRLValidationException {
		// The source must carry a system id; lastIndexOf runs before the try block, so a null id
		// fails here instead of becoming a DTSDiscoveryException.
		String srcSystemId = source.getSystemId();
		int dotPos = srcSystemId.lastIndexOf('.');
		int lsPos = srcSystemId.lastIndexOf('/');
		
		try {
			// the generated instance takes the source name with an .xbrl extension
			if (dotPos > 0 && dotPos > lsPos) {
				URI uri;
				try {
					// A system id that is not a valid URI, such as a file path with backslashes,
					// is converted through the file system path instead.
					uri = new URI(srcSystemId);
				} catch (URISyntaxException e) {
					uri = Paths.get(srcSystemId).toUri();
				}
				Integer sysId = dts.getURICode(uri);
				srcSystemId = srcSystemId.substring(0,dotPos)+".xbrl";
				if (sysId!=null) {
					URI newUri;
					try {
						newUri = new URI(srcSystemId);
					} catch (URISyntaxException e) {
						newUri = Paths.get(srcSystemId).toUri();
					}
					dts.replaceURICode(sysId, newUri);
				}
			}
			
			// A new validator is created for each call. The error listener x replaces the
			// configuration's current listener so that validation errors from this build can be
			// collected for the exception below.
			SchemaValidator val = this.ixbrlSchemasProc.getSchemaManager().newSchemaValidator();
			XBRLSchemaErrorListener x = new XBRLSchemaErrorListener();
			this.ixbrlSchemasProc.getUnderlyingConfiguration().setErrorListener(x);
		    
			IXBRLTreeModelSchema handler = new IXBRLTreeModelSchema(XBRLDocument.getTreeModel(), dts, this);
			DocumentBuilder builder = XMLTools.newDocumentBuilder(this.ixbrlSchemasProc, handler, val);
			try {
			
				// Only StreamSource and DocumentImpl inputs are wrapped in the documentSet element
				// before building.
				Source srcToBuild = null;
				if (source instanceof StreamSource) {
					srcToBuild = new WrapStreamSource((StreamSource)source, new QName(wrapSourceNS, wrapSoruceElName, wrapSourcePFX));
				}
				if (srcToBuild==null) {
					if (source instanceof DocumentImpl) {
						srcToBuild = wrapDocumentImpl((DocumentImpl)source, new QName(wrapSourceNS, wrapSoruceElName, wrapSourcePFX));
					}
				}
	
				XdmNode doc = builder.build(srcToBuild);
											
				// sources is assigned only when the built document has the documentSet child. Each
				// html child of it contributes its underlying node, in order.
				XdmSequenceIterator iter = doc.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(wrapSourcePFX, wrapSourceNS, wrapSoruceElName));
			    if (iter.hasNext()) {
			    	XdmNode wrapDocument = (XdmNode) iter.next();
		 
					List<XdmNode> xhtmls = new LinkedList<>();
					iter = wrapDocument.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName("http://www.w3.org/1999/xhtml", "html"));
				    while (iter.hasNext()) {
				    	XdmNode x2 = (XdmNode) iter.next();
				    	xhtmls.add(x2);
				    }

				    this.sources = new NodeInfo[xhtmls.size()];
				    int cnt = 0;
				    for (XdmNode n : xhtmls) {
				    	this.sources[cnt++]=n.getUnderlyingNode();
				    }
			    }
			    
			    // The interceptor is taken from the handler after the build, whether or not a
			    // wrapper element was found.
			    this.interceptor = handler.getIXBRLDocumentInfo();
			    
			} 
			catch (SaxonApiException e) {
				// When the message ends with the validation summary text, the errors collected by
				// x become the cause. A placeholder SchemaException is used if x collected none.
				// Any other API failure is passed on as the cause itself, with code 590.
				Throwable cause = e;
				if (e.getMessage().endsWith("One or more validation errors were reported")) {
					Collection<TransformerException> errors = x.getErrors();
					cause = new SchemaException("No Error");
					if (!errors.isEmpty()) {
						cause = new SchemaException(x.getPreparedErrorMessage());
						x.addToException(cause);
					}
				}
				throw new XBRLValidationException(590, cause);
			}
			
			@SuppressWarnings("unchecked")
			XBRLInstance xbrli = dts.banEvents(new Callable<XBRLInstance>() {
								XBRLInstance first = null;
								@Override
								public XBRLInstance call() throws Exception {
									targets = interceptor.getTargets();
									for (String id : targets) {
										if (byTargetInstance==null) {
											byTargetInstance = new HashMap<>();
										}
										XBRLInstance i = interceptor.getXBRLInstance(id);
										if (first == null) {
											first = i;
										}
										byTargetInstance.put(id, i);
									}
									return first;
								}},
							"FactAdd", "FactDel", "FactModified");
				
							
			return xbrli;
		} catch (Exception e) {
			// Every exception raised in the try block, including the XBRLValidationException
			// above, is rethrown as a DTSDiscoveryException with code 10. It carries the renamed
			// and the original system id, the class name and the message.
			// XBRLValidationErrorReport instances are attached as the cause, and others as
			// suppressed exceptions.
			DTSDiscoveryException er = new DTSDiscoveryException(10, srcSystemId, source.getSystemId(), e.getClass().getName(), e.getMessage());
			if ((e instanceof XBRLValidationErrorReport)) {
				er.initCause(e);
			}
			else {
				er.addSuppressed(e);
			}
			throw er;
		}
	}
	
	
	
	/**
	 * Binds the format name, with the value as its single string literal argument, against the
	 * transformation libraries from version 5 down to 1. The first library that returns an
	 * expression evaluates it in an early evaluation context. If none binds, the value comes back
	 * unchanged as a string.
	 */
	public Item getFormattedValue(final QName formatNm, final String value) throws XPathException {
		SymbolicName fn = new SymbolicName(155, XMLTools.structuredQName(formatNm));
		// Placeholder container that gives the literal and the bind calls null identifiers, zero
		// positions and no configuration.
		Container container = new Container() {
			@Override
			public String getPublicId() {
				return null;
			}
			@Override
			public String getSystemId() {
				return null;
			}
			@Override
			public int getLineNumber() {
				return 0;
			}
			@Override
			public int getColumnNumber() {
				return 0;
			}
			@Override
			public Configuration getConfiguration() {
				return null;
			}

			@Override
			public PackageData getPackageData() {
				return null;
			}

			@Override
			public int getHostLanguage() {
				return 0;
			}

			@Override
			public int getContainerGranularity() {
				return 0;
			}
			
		};
		
		Literal[] args = { Literal.makeLiteral(new StringValue(value), container)} ;
		IndependentContext ic = new IndependentContext();

		Expression exp = getIXT5FunctionLibrary().bind(fn, args, ic, container);
		if (exp != null) {
			return exp.evaluateItem(ic.makeEarlyEvaluationContext());
		}
		exp = getIXT4FunctionLibrary().bind(fn, args, ic, container);
		if (exp != null) {
			return exp.evaluateItem(ic.makeEarlyEvaluationContext());
		}
		exp = getIXT3FunctionLibrary().bind(fn, args, ic, container);
		if (exp != null) {
			return exp.evaluateItem(ic.makeEarlyEvaluationContext());
		}
		exp = getIXT2FunctionLibrary().bind(fn, args, ic, container);
		if (exp != null) {
			return exp.evaluateItem(ic.makeEarlyEvaluationContext());
		}
		exp = getIXT1FunctionLibrary().bind(fn, args, ic, container);
		if (exp != null) {
			return exp.evaluateItem(ic.makeEarlyEvaluationContext());
		}
		return new StringValue(value);
	}
	
	@Override
	public String[] getTargets() {
		return targets;
	}
	
	/**
	 * Returns the number of html documents found, not the nodes; it is 0 when nothing has been
	 * loaded.
	 */
	public int getSources() {
		return sources==null ? 0 : sources.length;		
	}
	
	@Override
	public XBRLInstance getInstance(final String target) {
		return byTargetInstance.get(target);
	}
		
	/**
	 * Returns null when nothing is loaded or idx is past the end. idx must not be negative.
	 */
	public NodeInfo getXHTML(final int idx) {
		return sources==null || idx>=sources.length ? null : sources[idx];
	}
	

	/**
	 * Presents a stream or reader as one document: the original XML declaration, an opening
	 * wrapper tag, the original content, and a closing tag. This lets several XHTML files appear
	 * inside one documentSet tree.
	 */
	public static class WrapStreamSource extends StreamSource {

		/**
		 * Takes the character just after encoding= as the quote and returns the text up to the
		 * next matching quote. Example: encoding='UTF-8' gives UTF-8. Returns null when the text
		 * has no encoding= after position 0.
		 */
		private static String findEncoding(final StringBuilder builder) {
			int encPos = builder.indexOf("encoding=");
			if (encPos > 0) {
				return builder.substring(encPos+10, 
						builder.indexOf(String.valueOf(builder.charAt(encPos+9)), encPos+10));
			}
			return null;
		}
		
		/**
		 * Class to embed the contents of an IXBRL XHTML file to be used as as fragment in a
		 * new IXBRL document tree.
		 * @param source
		 * @param qName
		 */
		public WrapStreamSource(final StreamSource source, final QName qName) {

			// The original ids are kept so that relative references in the content still resolve
			// against the original location.
			this.setSystemId(source.getSystemId());
			this.setPublicId(source.getPublicId());
			
			final StringBuilder openingBuilder = new StringBuilder();
			openingBuilder.append("<");
			openingBuilder.append(XMLTools.qnameToString3(qName));
			final String ns = qName.getNamespaceURI(); 
			// A namespace declaration is written only for a non-empty namespace, binding the
			// QName's prefix, or the default namespace when the prefix is empty.
			if (!ns.equals("")) {
				openingBuilder.append(" ");
				openingBuilder.append("xmlns");
				final String pfx = qName.getPrefix();
				if (pfx.equals("")) {
					openingBuilder.append("=\"");
					openingBuilder.append(ns);
					openingBuilder.append("\"");
				} else {
					openingBuilder.append(":");
					openingBuilder.append(pfx);
					openingBuilder.append("=\"");
					openingBuilder.append(ns);
					openingBuilder.append("\"");
				}
			}

			openingBuilder.append(">");

			final StringBuilder closingBuilder = new StringBuilder();
			closingBuilder.append("</");
			closingBuilder.append(XMLTools.qnameToString3(qName));
			closingBuilder.append(">");


			// Byte path. A declaration read from the original stream is moved in front of the
			// opening tag, because XML allows it only at the very start of a document. The tags
			// are encoded with the platform default charset.
			LookForwardInputStreamAndDetectXML iStream = new LookForwardInputStreamAndDetectXML(source.getInputStream());
			if (iStream.isOK()) {
				openingBuilder.insert(0, iStream.getXMLdeclaration());
				final ByteArrayInputStream stream1 = new ByteArrayInputStream(openingBuilder.toString().getBytes());
				final ByteArrayInputStream stream2 = new ByteArrayInputStream(closingBuilder.toString().getBytes());

				// Reads the three parts in turn: opening bytes, original stream, closing bytes. It
				// moves on when the current part reports end of stream, and returns -1 after the
				// last. close closes only the original stream.
				this.setInputStream(new InputStream() {
					int source = 0;
					
					@Override
					public int read() throws IOException {
						int b;
						if (source==0) {
							b=stream1.read();
							if (b<0) {
								source++ ;
							}
							else {
								return b;
							}
						}
						if (source==1) {
							b=iStream.read();
							if (b<0) {
								source++ ;
							}
							else {
								return b;
							}
						}
						if (source==2) {
							b=stream2.read();
							if (b<0) {
								source++ ;
							}
							else {
								return b;
							}
						}
						return -1;
					}
					
					@Override
					public void close() throws IOException {
						iStream.close();
					}
				});
			}

			// Character path, with the same layout as the byte path. It is set only when the
			// source supplies a reader, so a byte-only source leaves the reader unset.
			LookForwardReaderAndDetectXML reader = new LookForwardReaderAndDetectXML(source.getReader());
			if (reader.isOK()) {
				openingBuilder.insert(0, reader.getXMLdeclaration());
				final StringReader stream1 =new StringReader(openingBuilder.toString());
				final StringReader stream2 =new StringReader(closingBuilder.toString());

				this.setReader(new Reader() {
					int source = 0;
					
					@Override
					public int read(char[] cbuf, int off, int len) throws IOException
					{
						int res;
						int from = 0;
						if (source == 3) {
							return -1;
						}

						if (source==0 && from < len) {
							res=stream1.read(cbuf, off, len);
							if (res > 0) {
								from+=res;
							}
							if (len==from) {
								return from;
							}
							else {
								source++ ;
							}
						}
						if (source==1  && from < len) {
							res=reader.read(cbuf, off+from, len-from);
							if (res >= 0) {
								from+=res;
								return from;
							}
							else {
								source++ ;
							}
						}
						if (source==2  && from < len) {
							res=stream2.read(cbuf, off+from, len-from);
							from+=res;
							if (len == from) {
								return from;
							}
							else {
								source++ ;
							}
						}
						return from;
					}

					@Override
					public void close() throws IOException {
						stream1.close();
						reader.close();
						stream2.close();
					}
					
				});
			}

		}
		
		/**
		 * Looks at the first five bytes. If they are <?xml, with the letters in either case, the
		 * whole declaration is consumed and returned. Otherwise the bytes already read are
		 * replayed by read before the underlying stream continues.
		 */
		private class LookForwardInputStreamAndDetectXML extends InputStream {
			InputStream in;

			/**
			 * corner holds the looked-ahead bytes; cornerR is the next one to replay and cornerW
			 * the index of the last one stored.
			 */
			private int[] corner = new int[5];
			boolean useBuffer = false;
			int cornerR = 0;
			int cornerW = 0;
			
			String encoding = null;
		
			public LookForwardInputStreamAndDetectXML(final InputStream in) {
				this.in=in;
			}
			
			public boolean isOK() {
				return in!=null;
			}
			
			@Override
			public int read() throws IOException {
				// Replays buffered bytes up to cornerW, then switches permanently to the
				// underlying stream. Example: for abc followed by end of stream, cornerW is 2, so
				// a, b and c are replayed before in.read reports the end.
				if (useBuffer && (cornerR < corner.length) && (cornerR <= cornerW)) {
					return corner[cornerR++];
				}
				useBuffer = false;
				return in.read();
			}

			/**
			 * Must be called before any other read, because it stores the first bytes in corner.
			 * Bytes are read as single characters, which suits an ASCII declaration. Returns an
			 * empty string when there is no declaration or the stream ends inside one.
			 */
			public String getXMLdeclaration() {
				try {
					for (int c = 0; c < corner.length; c++) {
						corner[c]=read();
						if (corner[c]<0) {
							break;
						}
						cornerW=c;
					}
					if (cornerW == 4 && 
					corner[0] == (int)'<' &&
					corner[1] == (int)'?' &&
					(corner[2] == (int)'x' || corner[2] == (int)'X') &&
					(corner[3] == (int)'m' || corner[3] == (int)'M') &&
					(corner[4] == (int)'l' || corner[4] == (int)'L')) {
						final StringBuilder builder = new StringBuilder();
						for (int c=0; c <= cornerW; c++) {
							builder.append((char)corner[cornerR++]);
						}
						boolean warm=false;
						boolean cold=false;
						// Stops at the first > that directly follows ?. Example: <?xml
						// version="1.0"?> ends at its final character, and a > inside an attribute
						// does not end the scan.
						while (!cold) {
							int c = read();
							if (c < 0) {
								return "";
							}
							builder.append((char)c);
							cold = warm && !cold && c == (int)'>' ;
							warm = (c == (int)'?');
						}
						this.encoding = findEncoding(builder);
						return builder.toString();
					}
				} catch (IOException e) {
				}
				// No declaration was found, so the looked-ahead bytes are replayed on the
				// following reads. An IO failure while looking ahead leads here too.
				useBuffer=true;
				return "";
			}
			
			@Override
			public void close() throws IOException {
				in.close();	
			}

			public String getEncoding() {
				return encoding;
			}
		}

		/**
		 * Character counterpart of the byte look-ahead. Its read can return replayed characters
		 * and fresh ones from the underlying reader in the same call.
		 */
		private class LookForwardReaderAndDetectXML extends Reader {
			Reader in;
			private char[] corner = new char[5];
			boolean useBuffer = false;
			int cornerR = 0;
			int cornerW = 0;
			
			String encoding = null;
		
			public LookForwardReaderAndDetectXML(final Reader in) {
				this.in=in;
			}
			
			@Override
			public int read(char[] cbuf, int off, int len) throws IOException {
				int cnt = 0;
				if (useBuffer) {
					// hand out the characters read ahead while looking for an XML declaration
					while (cnt < len && cornerR <= cornerW) {
						cbuf[off+cnt]=corner[cornerR++];
						cnt++;
					}
					useBuffer = cornerR <= cornerW;
					if (cnt == len) {
						return cnt;
					}
				}
				int res = in.read(cbuf, off+cnt, len-cnt);
				if (res < 0) {
					// At end of stream the replayed count is still returned, and -1 only when
					// nothing was delivered.
					return cnt > 0 ? cnt : -1;
				}
				return cnt + res;
			}

			public String getXMLdeclaration() {
				try {
					// cornerW is the number read minus one: 4 for five characters, and -2 for an
					// empty reader, so nothing is replayed in that case. Reading fewer than five
					// characters rules out a declaration.
					cornerW = read(corner, 0, 5)-1;
					if (cornerW == 4 && 
					corner[0] == '<' &&
					corner[1] == '?' &&
					(corner[2] == 'x' || corner[2] == 'X') &&
					(corner[3] == 'm' || corner[3] == 'M') &&
					(corner[4] == 'l' || corner[4] == 'L')) {
						final StringBuilder builder = new StringBuilder();
						for (int c=0; c <= cornerW; c++) {
							builder.append(corner[cornerR++]);
						}
						boolean warm=false;
						boolean cold=false;
						while (!cold) {
							// The scan reuses corner[0] one character at a time. This is harmless
							// because cornerR already stands past the buffer and useBuffer is
							// false.
							if (read(corner, 0, 1)<0 ) {
								return "";
							}
							builder.append(corner[0]);
							cold = warm && !cold && corner[0] == '>' ;
							warm = (corner[0] == '?');
						}
						encoding = findEncoding(builder);
						return builder.toString();
					}
				} catch (IOException e) {
				}
				// Enables replay of the looked-ahead characters, as in the byte version.
				useBuffer=true;
				return "";
			}
			
			@Override
			public void close() throws IOException {
				in.close();				
			}

			public boolean isOK() {
				return in!=null;
			}

			public String getEncoding() {
				return encoding;
			}
		}
	}
}
