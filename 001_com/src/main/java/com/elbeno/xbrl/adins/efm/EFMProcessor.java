/*
 * Checks an XBRL DTS against a filing rule set and reports every finding into an
 * XBRLValidationReport rather than stopping at the first. EFMProcessor is a per-container plug-in,
 * and validate() runs the DTS-wide checks in a fixed order. It hands the root document to
 * validate(XBRLDocument), which calls document.validate(this), so the documents call back into the
 * public per-object checks (URIs, labels, presentation, HTML text blocks, domain types). A static
 * list of taxonomy locations is read once by a background initializer that starts only when the
 * class-load license check passes. The public checks wait for that initializer before they read
 * the static lookup tables it fills.
 */
package com.elbeno.xbrl.adins.efm;

import com.elbeno.xbrl.adins.efm.errors.EFMDTSContainsDuplicateArcroles;
import com.elbeno.xbrl.adins.efm.errors.EFMDTSContainsDuplicateRoles;
import com.elbeno.xbrl.adins.efm.errors.EFMDuplicateLabelText;
import com.elbeno.xbrl.adins.efm.errors.EFMDuplicateLabels;
import com.elbeno.xbrl.adins.efm.errors.EFMElementNotInPresentation;
import com.elbeno.xbrl.adins.efm.errors.EFMFactsInCalculationAreNotInPresentation;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidElementName;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidHTMLInTextBlock;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidRelationshipOrderAttribute;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidXMLInTextBlock;
import com.elbeno.xbrl.adins.efm.errors.EFMItemMustBeDomainMember;
import com.elbeno.xbrl.adins.efm.errors.EFMMissinLabelForENUSLang;
import com.elbeno.xbrl.adins.efm.errors.EFMMoreThanOneAllRelationshipFound;
import com.elbeno.xbrl.adins.efm.errors.EFMNetativeTableWithoutPositiveTableFound;
import com.elbeno.xbrl.adins.efm.errors.EFMNoConsecutiveRelationship;
import com.elbeno.xbrl.adins.efm.errors.EFMNotCompatibleTaxonomyMix;
import com.elbeno.xbrl.adins.efm.errors.EFMPresentationLinkbaseDuplicateElementSamePrefLabel;
import com.elbeno.xbrl.adins.efm.errors.EFMProcessorShallNotBeEnabled;
import com.elbeno.xbrl.adins.efm.errors.EFMTableIsBothPositiveAndNegative;
import com.elbeno.xbrl.adins.efm.errors.EFMURIFragmentMustBeShorthandXPointer;
import com.elbeno.xbrl.adins.efm.errors.EFMURIMustBeRelative;
import com.elbeno.xbrl.adins.efm.errors.EFMURIMustNotContainSlashes;
import com.elbeno.xbrl.adins.efm.errors.EFMUndirectecCyclesInDomain;
import com.elbeno.xbrl.adins.efm.errors.EFMValidationException;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.DTSContainerPropertiesHelper;
import com.elbeno.xbrl.om.LicensedProcessor;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLSchemaErrorListener;
import com.elbeno.xbrl.om.XBRLSourceCatalogInterface;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyUnlicensed;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DTSBaseSet;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLabelResource;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.resolvers.DynamicCacheCatalogResolver;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.InitializeInThread;
import com.elbeno.xbrl.util.SequenceIterable;
import com.elbeno.xbrl.util.TextTools;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.elbeno.xbrl.util.XmlFormater;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.config.EnterpriseConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.DocumentImpl;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One instance serves one DTSContainer and is reached through create(), which reuses the instance
 * already registered in the container. The static tables are shared by all instances, while the
 * domain-type caches and the parameter resolver belong to each instance.
 */
public class EFMProcessor implements XBRLPlugInProcessor, LicensedProcessor {

	/**
	 * Key under which the instance is registered in and fetched from the container, and the
	 * feature name passed to the license verifier.
	 */
	public static final String PROCESSORNAME = "EFM"; //$NON-NLS-1$

	/**
	 * The four DEI namespaces are tested for presence by validateNotCompatibleTaxonomyMix and
	 * returned, in subsets, by getDEIVersions.
	 */
	public final static String DEI_2012_NS = "http://xbrl.sec.gov/dei/2012-01-31"; //$NON-NLS-1$

	public final static String DEI_2011_NS = "http://xbrl.sec.gov/dei/2011-01-31"; //$NON-NLS-1$

	public final static String DEI_2009_NS = "http://xbrl.us/dei/2009-01-31"; //$NON-NLS-1$

	public final static String DEI_2008_NS = "http://xbrl.us/dei/2008-03-31"; //$NON-NLS-1$

	public final static String NONNUM_NS = "http://www.xbrl.org/dtr/type/non-numeric";

	/**
	 * Any two of the four us-types namespaces found together in the DTS are reported as an
	 * incompatible mix.
	 */
	public final static String US_TYPES_2012_NS = "http://fasb.org/us-types/2012-01-31";

	public final static String US_TYPES_2011_NS = "http://fasb.org/us-types/2011-01-31";

	public final static String US_TYPES_2009_NS = "http://xbrl.us/us-types/2009-01-31";

	public final static String US_TYPES_2008_NS = "http://xbrl.us/us-types/2008-03-31";

	public final static String US_GAAP = "http://fasb.org/us-gaap/2011-01-31";

	/**
	 * Default location of the taxonomies list that readLocs parses. It is used only when the
	 * system property named by EDGAR_TAXONOMIES_URL is not set.
	 */
	public final static String EdgarTaxonomiesFile = "https://www.sec.gov/info/edgar/edgartaxonomies.xml"; //$NON-NLS-1$

	/** System property naming a local copy of the taxonomies list, read instead of EdgarTaxonomiesFile */
	public final static String EDGAR_TAXONOMIES_URL = "edgar-taxonomies-url"; //$NON-NLS-1$

	/**
	 * Container property that selects the rule version. registerProcessorStatic declares it with
	 * its default and allowed values, and getDEIVersions reads it.
	 */
	public final static String EFM_VERSION = "http://www.reportingstandard.com/properties/efm-version"; //$NON-NLS-1$

	/**
	 * Key of the Properties entry that configure inspects for an EFMParameterResolver.
	 */
	public final static String EFM_PARAMETER_RESOLVER = "http://www.reportingstandard.com/properties/efm-parameter-resolver"; //$NON-NLS-1$

	public final static String EFM_VERSION_18_111122 = "18-111122"; //$NON-NLS-1$

	public final static String EFM_VERSION_18_120228 = "18-120228"; //$NON-NLS-1$

	/**
	 * Lower-case prefixes that make a document URI standard for isStandard. The initializer fills
	 * this only after readLocs succeeds; while it is empty, every URI counts as non-standard.
	 */
	static Vector<String> vStandardURIs = new Vector<String>();

	/**
	 * Prefixes tested by isStandardNamespaceURI. They are filled under the same condition as
	 * vStandardURIs and compared case-sensitively.
	 */
	static Vector<String> vStandardNamespaceURI = new Vector<String>();

	/**
	 * Every Loc entry of the taxonomies list, in document order, including entries that have no
	 * Href.
	 */
	static List<EdgarTaxonomiesLoc> vLocs = new LinkedList<EdgarTaxonomiesLoc>();

	/**
	 * Loc entries grouped by trimmed href string. A repeated href appends to the existing list.
	 * checkEnableThisProcessor and isInternalAndShallNotBeUsed use only whether a key is present.
	 */
	static Map<String, List<EdgarTaxonomiesLoc>> hmByUri = new HashMap<String, List<EdgarTaxonomiesLoc>>();

	/**
	 * Owning container. clear() sets it to null, after which the container-based checks cannot
	 * run.
	 */
	private DTSContainer dts = null;

	/**
	 * Set by configure. While null, getParameterValue returns null and isDefaultParameterValue
	 * treats only a null value as the default.
	 */
	private EFMParameterResolver parameterResolver = null;

	/**
	 * Lazily built list of domainItemType QNames from any taxonomy of the DTS. Its contents are
	 * fixed at the first call of getDomainItemTypes(false) until clear() resets it.
	 */
	private Vector<QName> vDomainItemTypesRegular = null;

	/**
	 * Same cache, restricted to taxonomies whose URI isStandard accepts, and built by
	 * getDomainItemTypes(true).
	 */
	private Vector<QName> vDomainItemTypesStandard = null;

	/**
	 * Returns the DEI namespaces accepted for the configured version, newest first. A missing
	 * property is read as 18-120228, which gives all four. 18-111122 drops the newest, and any
	 * other value gives only the two oldest.
	 */
	public String[] getDEIVersions() {

		String sEFMVersion = this.getContainer().getProperties().getProperty(EFMProcessor.EFM_VERSION, "18-120228");

		if (EFM_VERSION_18_111122.equals(sEFMVersion)) {
			return new String[] { DEI_2011_NS, DEI_2009_NS, DEI_2008_NS };
		} else if (EFM_VERSION_18_120228.equals(sEFMVersion)) {
			return new String[] { DEI_2012_NS, DEI_2011_NS, DEI_2009_NS, DEI_2008_NS };
		}

		return new String[] { DEI_2009_NS, DEI_2008_NS };
	}

	/**
	 * Holds the text of each known child element of one Loc entry. Children with other local names
	 * are ignored, and a child that is absent leaves its field null.
	 */
	private static class EdgarTaxonomiesLoc {

		String family = null;

		String version = null;

		String href = null;

		String attType = null;

		String fileTypeName = null;

		String elements = null;

		String namespace = null;

		String prefix = null;

		/**
		 * Reads each child node once and keeps its string value by local name, so if a child
		 * repeats, the last occurrence wins.
		 */
		public EdgarTaxonomiesLoc(XdmNode node) {

			XdmSequenceIterator it = node.axisIterator(Axis.CHILD);

			while (it.hasNext()) {

				XdmItem item = it.next();

				if (item instanceof XdmNode) {

					XdmNode childNode = (XdmNode) item;
					String localName = childNode.getNodeName().getLocalName();

					if ("Family".equals(localName)) {
						family = childNode.getStringValue();
					} else if ("Version".equals(localName)) {
						version = childNode.getStringValue();
					} else if ("Href".equals(localName)) {
						// The href is trimmed because it becomes the hmByUri key, and lookups
						// compare it with the exact toString of a document URI.
						String hrefParam = childNode.getStringValue();
						if (hrefParam != null) {
							href = hrefParam.trim();
						}
					} else if ("AttType".equals(localName)) {
						attType = childNode.getStringValue();
					} else if ("FileTypeName".equals(localName)) {
						fileTypeName = childNode.getStringValue();
					} else if ("Elements".equals(localName)) {
						elements = childNode.getStringValue();
					} else if ("Namespace".equals(localName)) {
						namespace = childNode.getStringValue();
					} else if ("Prefix".equals(localName)) {
						prefix = childNode.getStringValue();
					}
				}
			}
		}
	}

	/**
	 * Fetches the taxonomies list through the resolver of the static container and parses it with
	 * strict schema validation. It then records each Loc child of the top-level element in vLocs
	 * and hmByUri. It returns true only after the whole parse and the walk finish, and false if
	 * resolving or parsing fails.
	 */
	private static boolean readLocs() {

		boolean result = false;

		DTSContainer tempContainer = DTSContainer.getStaticContainer();

		URIResolver urin = tempContainer.getConfiguration().getUnderlyingConfiguration().getURIResolver();

		Source source = null;
		if (source == null) {
			try {
				// The system property lets a local copy replace the default location; resolution
				// still goes through the same URIResolver.
				source = urin.resolve(System.getProperty(EDGAR_TAXONOMIES_URL, EdgarTaxonomiesFile), null);
			} catch (TransformerException e) {
				return result;
			}
		}

		// Only SAX sources pass through the secure-scheme check before the content is read.
		if (source instanceof SAXSource) {
			URITools.checkSecureScheme((SAXSource) source);
		}

		// store in cache

		if (source != null) {
			// The fetched document is stored in the cache directory only when it did not come from
			// a catalog and both the cache path and the cache-enable property are set.
			// parseBoolean returns false for a missing flag.
			if (!(source instanceof XBRLSourceCatalogInterface)) {
				String dir = tempContainer.getProperties()
						.getProperty("http://www.reportingstandard.com/properties/dts-store-cache-path");
				if (dir != null) {
					if (Boolean.parseBoolean(tempContainer.getProperties()
							.getProperty("http://www.reportingstandard.com/properties/dts-store-cache-enable"))) {
						DynamicCacheCatalogResolver.storeSystemId(source.getSystemId(), new File(dir));
					}
				}
			}
		}

		// A separate processor is built so that strict schema validation applies to this parse
		// only. It is given the same URIResolver so that schema and document references resolve as
		// they did above.
		Processor processor = XMLTools.newProcessor(true);
		((EnterpriseConfiguration) processor.getUnderlyingConfiguration()).setSchemaValidationMode(Validation.STRICT);

		processor.getUnderlyingConfiguration().setURIResolver(urin);

		DocumentBuilder builder = XMLTools.newDocumentBuilder(processor,
				XBRLDocument.getTreeModel(), null);

		try {

			XdmNode document = builder.build(source);

			NodeInfo nif = document.getUnderlyingNode();
			if (nif instanceof DocumentImpl) {
				XMLTools.removeLineNumbering((DocumentImpl) nif);
			}

			// Children of the document node are scanned, and only element nodes go on, so comments
			// or processing instructions before the root are skipped.
			for (XdmItem item : new SequenceIterable(document.axisIterator(Axis.CHILD))) {

				if (!(item instanceof XdmNode) || ((XdmNode) item).getNodeKind() != XdmNodeKind.ELEMENT) {
					continue;
				}

				// Loc is matched as a name in no namespace, so Loc elements in a namespace are not
				// collected.
				Iterator<XdmItem> locs = ((XdmNode) item).axisIterator(Axis.CHILD,
						new net.sf.saxon.s9api.QName("Loc")); //$NON-NLS-1$

				while (locs.hasNext()) {

					XdmNode locNode = (XdmNode) locs.next();

					EdgarTaxonomiesLoc loc = new EdgarTaxonomiesLoc(locNode);

					vLocs.add(loc);

					// Entries without an Href stay in vLocs but cannot be found by URI.
					if (loc.href != null) {

						List<EdgarTaxonomiesLoc> locByUri = hmByUri.get(loc.href);

						if (locByUri == null) {

							locByUri = new LinkedList<EdgarTaxonomiesLoc>();

							hmByUri.put(loc.href, locByUri);
						}

						locByUri.add(loc);
					}
				}
			}

			result = true;

		} catch (SaxonApiException e) {
			// empty
		}

		return result;
	}

	/**
	 * Runs once in the background after the license check. The standard prefix lists are filled
	 * only when readLocs succeeded. The isEmpty guards keep a second run from appending the same
	 * prefixes again.
	 */
	private static InitializeInThread initializeInThread = new InitializeInThread(new InitializeInThread.Initializable() {

		@Override
		public void initialize() {

			if (readLocs()) {

				if (vStandardURIs.isEmpty()) {
					vStandardURIs.add("http://www.xbrl.org/"); //$NON-NLS-1$

					vStandardURIs.add("http://xbrl.us/"); //$NON-NLS-1$

					vStandardURIs.add("http://taxonomies.xbrl.us/"); //$NON-NLS-1$

					vStandardURIs.add("http://xbrl.sec.gov/"); //$NON-NLS-1$

					vStandardURIs.add("http://xbrl.fasb.org/"); //$NON-NLS-1$
				}

				if (vStandardNamespaceURI.isEmpty()) {

					vStandardNamespaceURI.add("http://www.xbrl.org/"); //$NON-NLS-1$

					vStandardNamespaceURI.add("http://xbrl.us/"); //$NON-NLS-1$

					vStandardNamespaceURI.add("http://xbrl.sec.gov/"); //$NON-NLS-1$

					vStandardNamespaceURI.add("http://xbrl.org/"); //$NON-NLS-1$

					vStandardNamespaceURI.add("http://ici.org/"); //$NON-NLS-1$

					vStandardNamespaceURI.add("http://www.w3.org/"); //$NON-NLS-1$

					vStandardNamespaceURI.add("http://fasb.org/"); //$NON-NLS-1$
				}
			}
		}
	});

	/**
	 * Recomputed by checkEnableThisProcessor on each validate call. Once false, it ends validation
	 * with an EFMProcessorShallNotBeEnabled inconsistency.
	 */
	private boolean isEnabled = true;

	/**
	 * Result of the class-load license check. When false, both validate methods return only the
	 * unlicensed report, and isLicensed reports it.
	 */
	private static boolean bIsLicensed = false;
	static {
		try {
			bIsLicensed = Platform.getVerifier().verifyFeature("EFM", Messages.getString("EFMProcessor.NoLicense")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (LicenseVerificationException e) {
			bIsLicensed = false;
		}

		// The background read starts only for a licensed runtime; otherwise the initializer is
		// cancelled before it runs.
		if (bIsLicensed) {
			initializeInThread.start();
		} else {
			initializeInThread.cancel();
		}
	}

	/**
	 * Registers the processor description the first time any instance is built, then registers
	 * this instance in the container so that later create calls return it instead of building
	 * another.
	 */
	private EFMProcessor(DTSContainer dts) throws LicenseVerificationException, XBRLValidationException {

		try {
			Platform.getVerifier().verifyFeature("EFM", Messages.getString("EFMProcessor.NoLicense")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (LicenseVerificationException e) {
		}

		if (!DTSContainerPropertiesHelper.isProcessorRegistered(PROCESSORNAME)) {
			registerProcessorStatic();
		}

		this.dts = dts;
		dts.registerProcessor(EFMProcessor.PROCESSORNAME, this);
	}

	/**
	 * Declares the processor with its two named dependencies and the version property, giving that
	 * property its default followed by its allowed values.
	 */
	public static void registerProcessorStatic() {

		DTSContainerPropertiesHelper.registerProcessor(PROCESSORNAME, Messages.getString("EFMPROCESSORNAMEONGUIS"), //$NON-NLS-1$
				Messages.getString("EFMPROCESSORNAMEONGUIS_TOOLTIP"), new String[] { "XBRLDimensions", "UTR" }); //$NON-NLS-1$ //$NON-NLS-2$

		DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, EFMProcessor.EFM_VERSION,
				Messages.getString("EFM_VERSION"), Messages.getString("EFM_VERSION_TOOLTIP"), EFM_VERSION_18_111122, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$
				EFM_VERSION_18_111122, EFM_VERSION_18_120228);
	}

	/**
	 * Guarantees one instance per container: the registered one is returned, and only when none
	 * exists is a new one built and registered.
	 */
	public static EFMProcessor create(DTSContainer dts) throws LicenseVerificationException, XBRLValidationException {

		EFMProcessor proc = (EFMProcessor) dts.getProcessor(EFMProcessor.PROCESSORNAME);

		if (proc != null) {
			return proc;
		} else {
			return new EFMProcessor(dts);
		}
	}

	/**
	 * Taxonomies with an instance among their parents are skipped. Each other taxonomy's document
	 * URI string must be a key of hmByUri. The loop stops at the first miss with isEnabled false;
	 * if no taxonomy is examined, isEnabled keeps its previous value. Example: a taxonomy imported
	 * only by another taxonomy, whose URI is absent from the list, disables the processor.
	 */
	private void checkEnableThisProcessor() {

		// every taxonomy not referenced by an instance must be listed in the EDGAR taxonomies file
		for (XBRLTaxonomy taxonomy : GeneralIterable.asIterator(dts.getTaxonomies())) {

			boolean bInstanceFound = false;

			for (XBRLDocument parent : GeneralIterable.asIterator(taxonomy.getParents())) {
				if (parent instanceof XBRLInstance) {
					bInstanceFound = true;
					break;
				}
			}

			if (bInstanceFound) {
				continue;
			}

			URI uri = taxonomy.getDocumentURI();

			isEnabled = hmByUri.containsKey(uri.toString());

			if (!isEnabled) {
				break;
			}
		}
	}

	/**
	 * The steps run in this order: license, wait for the list, enablement, duplicate role and
	 * arcrole URIs, the root document, then the DTS-wide checks. Every check adds to the same
	 * report, so one run can return findings from all stages.
	 */
	@Override
	public XBRLValidationReport validate() {

		if (!bIsLicensed) {
			return unlicensed();
		}

		XBRLValidationReport vr = new XBRLValidationReport(dts);

		// An interrupted wait ends validation with a single exception carrying code 511 and the
		// cause.
		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			vr.addException(new XBRLValidationException(511, e));
			return vr;
		}

		checkEnableThisProcessor();

		if (!isEnabled) {
			vr.addInconsistency(new EFMProcessorShallNotBeEnabled());

			return vr;
		}

		// The same set serves role types and then arcrole types and is cleared in between, so a
		// role and an arcrole sharing a URI do not collide. Every repeat after the first adds one
		// exception, so three role types with one URI add two.
		HashSet<String> hsRoleAndArcroleURI = new HashSet<String>();

		for (XBRLRoleType roletype : GeneralIterable.asIterator(dts.getRoleTypes())) {

			String VerticalLabel = roletype.getRoleAndArcroleURI();
			if (hsRoleAndArcroleURI.contains(VerticalLabel)) {
				vr.addException(new EFMDTSContainsDuplicateRoles(VerticalLabel));
			}

			hsRoleAndArcroleURI.add(VerticalLabel);
		}

		hsRoleAndArcroleURI.clear();

		for (XBRLArcroleType roletype : GeneralIterable.asIterator(dts.getArcroleTypes())) {

			String VerticalLabel = roletype.getRoleAndArcroleURI();
			if (hsRoleAndArcroleURI.contains(VerticalLabel)) {
				vr.addException(new EFMDTSContainsDuplicateArcroles(VerticalLabel));
			}

			hsRoleAndArcroleURI.add(VerticalLabel);
		}

		// The root document goes through validate(XBRLDocument), which repeats the license and
		// enablement guards before the document drives its own checks through this processor.
		vr.merge(validate((XBRLDocument) dts.cacheGet(dts.getRootURI())));

		validateTaxonomyNames(vr);

		validateIneffectualRelationships(vr);

		validateDistinctLabels(vr);

		validateDistinctOrder(vr);

		validateCyclesOnCalculationRelationships(vr);

		validateTargetOfDimDomDimDef(vr);

		validateUndirectedCyclesOnDimensionDomains(vr);

		validateNegativeTableExistAsPositiveTable(vr);

		validateSymetricAllNotAll(vr);

		validateProperTargetrole(vr);

		validateNotCompatibleTaxonomyMix(vr);

		return vr;
	}

	/**
	 * Each pair of DEI namespaces, and each pair of us-types namespaces, found together in the DTS
	 * adds one exception. Example: the three oldest DEI namespaces together give three pair
	 * exceptions.
	 */
	private void validateNotCompatibleTaxonomyMix(XBRLValidationReport vr) {

		boolean typeDEI2008 = this.getContainer().getTaxonomyByNamespaceInDts(DEI_2008_NS).hasNext();

		boolean typeDEI2009 = this.getContainer().getTaxonomyByNamespaceInDts(DEI_2009_NS).hasNext();

		boolean typeDEI2011 = this.getContainer().getTaxonomyByNamespaceInDts(DEI_2011_NS).hasNext();

		boolean typeDEI2012 = this.getContainer().getTaxonomyByNamespaceInDts(DEI_2012_NS).hasNext();

		boolean typeUS2008 = this.getContainer().getTaxonomyByNamespaceInDts(US_TYPES_2008_NS).hasNext();

		boolean typeUS2009 = this.getContainer().getTaxonomyByNamespaceInDts(US_TYPES_2009_NS).hasNext();

		boolean typeUS2011 = this.getContainer().getTaxonomyByNamespaceInDts(US_TYPES_2011_NS).hasNext();

		boolean typeUS2012 = this.getContainer().getTaxonomyByNamespaceInDts(US_TYPES_2012_NS).hasNext();

		if (typeDEI2008 && typeDEI2009) {
			vr.addException(new EFMNotCompatibleTaxonomyMix(DEI_2008_NS, DEI_2009_NS));
		}
		if (typeDEI2008 && typeDEI2011) {
			vr.addException(new EFMNotCompatibleTaxonomyMix(DEI_2008_NS, DEI_2011_NS));
		}
		if (typeDEI2008 && typeDEI2012) {
			vr.addException(new EFMNotCompatibleTaxonomyMix(DEI_2008_NS, DEI_2012_NS));
		}
		if (typeDEI2009 && typeDEI2011) {
			vr.addException(new EFMNotCompatibleTaxonomyMix(DEI_2009_NS, DEI_2011_NS));
		}
		if (typeDEI2009 && typeDEI2012) {
			vr.addException(new EFMNotCompatibleTaxonomyMix(DEI_2009_NS, DEI_2012_NS));
		}
		if (typeDEI2011 && typeDEI2012) {
			vr.addException(new EFMNotCompatibleTaxonomyMix(DEI_2011_NS, DEI_2012_NS));
		}

		if (typeUS2008 && typeUS2009) {
			vr.addException(new EFMNotCompatibleTaxonomyMix(US_TYPES_2008_NS, US_TYPES_2009_NS));
		}
		if (typeUS2008 && typeUS2011) {
			vr.addException(new EFMNotCompatibleTaxonomyMix(US_TYPES_2008_NS, US_TYPES_2011_NS));
		}
		if (typeUS2008 && typeUS2012) {
			vr.addException(new EFMNotCompatibleTaxonomyMix(US_TYPES_2008_NS, US_TYPES_2012_NS));
		}
		if (typeUS2009 && typeUS2011) {
			vr.addException(new EFMNotCompatibleTaxonomyMix(US_TYPES_2009_NS, US_TYPES_2011_NS));
		}
		if (typeUS2009 && typeUS2012) {
			vr.addException(new EFMNotCompatibleTaxonomyMix(US_TYPES_2009_NS, US_TYPES_2012_NS));
		}
		if (typeUS2011 && typeUS2012) {
			vr.addException(new EFMNotCompatibleTaxonomyMix(US_TYPES_2011_NS, US_TYPES_2012_NS));
		}
	}

	/**
	 * Fetches the dimensional arcrole types by URI. If any of them is missing from the DTS, get(0)
	 * throws and the whole check is skipped. The five calls require that a targetRole on the first
	 * arcrole leads to the second arcrole in that role.
	 */
	private void validateProperTargetrole(XBRLValidationReport vr) {

		try {
			XBRLArcroleType typeAll = this.getContainer().getArcroleType(XDTProcessor.all_arcrole_URI)
					.get(0);

			XBRLArcroleType typeNotAll = this.getContainer()
					.getArcroleType(XDTProcessor.notAll_arcrole_URI).get(0);

			XBRLArcroleType typeHypercubeDimensionDomain = this.getContainer()
					.getArcroleType(XDTProcessor.hypercube_dimension_arcrole_URI).get(0);

			XBRLArcroleType typeDimensionDomain = this.getContainer()
					.getArcroleType(XDTProcessor.dimension_domain_arcrole_URI).get(0);

			XBRLArcroleType typeDomainMember = this.getContainer()
					.getArcroleType(XDTProcessor.domain_member_arcrole_URI).get(0);

			// (Hypercube, Hypercube-dimension, all, notAll)
			validateConsecutives(typeAll, typeHypercubeDimensionDomain, vr);

			validateConsecutives(typeNotAll, typeHypercubeDimensionDomain, vr);

			// (Hypercube, Dimension, hypercube-dimension)
			validateConsecutives(typeHypercubeDimensionDomain, typeDimensionDomain, vr);

			// (Dimension-Domain, Domain-member, dimension-domain)
			validateConsecutives(typeDimensionDomain, typeDomainMember, vr);

			// (Domain-member, Domain-member, domain-member)
			validateConsecutives(typeDomainMember, typeDomainMember, vr);

		} catch (java.lang.IndexOutOfBoundsException e) {
			// do nothing
		}
	}

	/**
	 * For each definition-link role, every arcroleFrom relationship that carries a targetRole is
	 * checked. The target element must have at least one arcroleTo relationship in the base with
	 * the same linkbase type and the target role. Otherwise that relationship adds one exception
	 * naming the role and the expected arcrole. Relationships without a targetRole are not
	 * checked.
	 */
	private void validateConsecutives(XBRLArcroleType arcroleFrom, XBRLArcroleType arcroleTo, XBRLValidationReport vr) {

		for (XBRLRoleType roleType : GeneralIterable
				.asIterator(this.getContainer().getBaseRoleTypes(DefinitionLinkbase.lbType))) {

			DTSBase baseFrom = this.getContainer().getBase(DefinitionLinkbase.lbType, roleType);
			DTSBaseSet setFrom = baseFrom.getBaseSet(arcroleFrom);

			for (XBRLRelationship relationshipForm : setFrom) {

				// validate
				XBRLRoleType targetRole = XDTProcessor.getTargetRole(relationshipForm);

				if (targetRole != null) {

					DTSBase baseConsecutive = this.getContainer()
							.getBase(relationshipForm.getParentXBRL().getLinkbaseType(), targetRole);

					XMLFragment to = relationshipForm.getTo();

					// validate
					boolean bFoundExpectedRel = false;

					// The loop body only records that at least one matching relationship exists;
					// how many there are does not matter.
					for (XBRLRelationship relation : GeneralIterable
							.asIterator(to.getFromRelationships(arcroleTo, baseConsecutive))) {

						bFoundExpectedRel = true;
					}

					if (!bFoundExpectedRel) {
						vr.addException(new EFMNoConsecutiveRelationship(relationshipForm,
								targetRole.getRoleAndArcroleURI(), arcroleTo.getRoleAndArcroleURI()));
					}
				}
			}
		}
	}

	/**
	 * Within each definition-link role, every all relationship that ends at the same hypercube as
	 * a notAll relationship, in the same base, adds one exception. A hypercube with two such all
	 * arcs is therefore reported twice.
	 */
	private void validateSymetricAllNotAll(XBRLValidationReport vr) {

		try {

			XBRLArcroleType typeNotAll = this.getContainer()
					.getArcroleType(XDTProcessor.notAll_arcrole_URI).get(0);

			XBRLArcroleType typeAll = this.getContainer().getArcroleType(XDTProcessor.all_arcrole_URI)
					.get(0);

			for (XBRLRoleType roleType : GeneralIterable
					.asIterator(this.getContainer().getBaseRoleTypes(DefinitionLinkbase.lbType))) {

				DTSBase base = this.getContainer().getBase(DefinitionLinkbase.lbType, roleType);

				DTSBaseSet setNotAll = base.getBaseSet(typeNotAll);

				if (!setNotAll.isEmpty()) {

					// find target and validate there is no all -> if exists
					// exception
					for (XBRLRelationship relationship : setNotAll) {

						XMLFragment toNotAll = relationship.getTo();

						for (XBRLRelationship all : GeneralIterable.asIterator(toNotAll.getToRelationships(typeAll, base))) {

							vr.addException(new EFMTableIsBothPositiveAndNegative(toNotAll, base.getRole().getRoleAndArcroleURI()));
						}
					}
				}
			}

		} catch (java.lang.IndexOutOfBoundsException e) {
			// do nothing
		}
	}

	/**
	 * For each hypercube-dimension relationship in a role, finds the notAll arcs into its
	 * hypercube whose effective target role is that role. For each such arc, it looks across the
	 * DTS for a hypercube-dimension arc into the same dimension whose hypercube receives a
	 * matching all arc. If none is found, it reports one exception per notAll arc.
	 */
	private void validateNegativeTableExistAsPositiveTable(XBRLValidationReport vr) {

		try {
			// hypercube-dimension -> notAllArcrole|allArcrole
			// (Hypercube, Hypercube-dimension, all, notAll)

			XBRLArcroleType typeHypercubeDimension = this.getContainer()
					.getArcroleType(XDTProcessor.hypercube_dimension_arcrole_URI).get(0);

			XBRLArcroleType typeNotAll = this.getContainer()
					.getArcroleType(XDTProcessor.notAll_arcrole_URI).get(0);

			XBRLArcroleType typeAll = this.getContainer().getArcroleType(XDTProcessor.all_arcrole_URI)
					.get(0);

			for (XBRLRoleType roleType : GeneralIterable
					.asIterator(this.getContainer().getBaseRoleTypes(DefinitionLinkbase.lbType))) {

				DTSBase base = this.getContainer().getBase(DefinitionLinkbase.lbType, roleType);

				// hypercube-dimension -> notAllArcrole|allArcrole

				DTSBaseSet setNotAll = base.getBaseSet(typeHypercubeDimension);

				if (!setNotAll.isEmpty()) {

					for (XBRLRelationship relationshipNotAll : setNotAll) {

						for (XBRLRelationship relationshipNotAllToExc : getPreviousConsecutiveRelationshipNotAll(
								relationshipNotAll, typeNotAll)) {

							boolean bExistsRel = false;

							XMLFragment fragment = relationshipNotAll.getTo();

							// This lookup is not restricted to a base, so a positive table in any
							// role satisfies the check as long as its own all arc targets the role
							// of that hypercube-dimension relationship.
							for (XBRLRelationship relationshipAllFrom : GeneralIterable
									.asIterator(fragment.getToRelationships(typeHypercubeDimension))) {

								XBRLRelationship relationshipAll = relationshipAllFrom;

								for (XBRLRelationship relationshipAllToExc : getPreviousConsecutiveRelationshipNotAll(
										relationshipAll, typeAll)) {

									bExistsRel = true;
								}
							}

							if (!bExistsRel) {
								vr.addException(new EFMNetativeTableWithoutPositiveTableFound(relationshipNotAll,
										base.getRole().getRoleAndArcroleURI()));
							}
						}
					}
				}
			}

		} catch (java.lang.IndexOutOfBoundsException e) {
			// do nothing
		}
	}

	/**
	 * Collects the arcroleType relationships that end at the source of the given relationship and
	 * whose effective target role equals the link role holding the given relationship. The
	 * effective target role is the targetRole, or else the link role of the arc. The result is
	 * empty when none match.
	 */
	private Collection<XBRLRelationship> getPreviousConsecutiveRelationshipNotAll(XBRLRelationship relationship,
			XBRLArcroleType arcroleType) {

		XMLFragment exc = relationship.getFrom();

		Vector<XBRLRelationship> vRelationshipToExc = new Vector<XBRLRelationship>();

		for (XBRLRelationship relationshipToExc : GeneralIterable.asIterator(exc.getToRelationships(arcroleType))) {

			XBRLRoleType targetRole = XDTProcessor.getTargetRole(relationshipToExc);

			if (targetRole == null) {
				targetRole = relationshipToExc.getParentXBRL().getRoleType();
			}

			if (relationship.getParentXBRL().getRoleType().equals(targetRole)) {
				vRelationshipToExc.add(relationshipToExc);
			}
		}

		return vRelationshipToExc;
	}

	/**
	 * Starts a forward walk over the all relationships of each definition-link role, with a fresh
	 * neighbour map per role, so elements from different roles never share a set.
	 */
	private void validateUndirectedCyclesOnDimensionDomains(XBRLValidationReport vr) {
		try {

			for (XBRLRoleType roleType : GeneralIterable
					.asIterator(this.getContainer().getBaseRoleTypes(DefinitionLinkbase.lbType))) {

				DTSBase base = this.getContainer().getBase(DefinitionLinkbase.lbType, roleType);

				Map<XMLFragment, Set<XMLFragment>> hmForAllArcRole = new HashMap<XMLFragment, Set<XMLFragment>>();

				validateUndirectedCyclesOnDimensionDomains(
						base.getBaseSet(this.getContainer().getArcroleType(XDTProcessor.all_arcrole_URI).get(0)), vr,
						7, hmForAllArcRole);
			}

		} catch (java.lang.IndexOutOfBoundsException e) {
			// do nothing
		}
	}

	// c2v_arc_direction: 7 walks relationships forward, 8 walks them backward
	private void validateUndirectedCyclesOnDimensionDomains(DTSBaseSet setHypercube, XBRLValidationReport vr,
			int c2v_arc_direction, Map<XMLFragment, Set<XMLFragment>> hmUndirtected) {

		// For each relationship, records from in the neighbour set keyed by to and walks
		// domain-member arcs from from in the effective target role. In direction 7 it then
		// follows the hypercube-dimension arcs of the hypercube and walks each dimension's
		// dimension-domain base set in direction 8. Any arcrole type missing from the DTS ends the
		// walk through the catch.
		try {

			XBRLArcroleType typeDomainMember = this.getContainer()
					.getArcroleType(XDTProcessor.domain_member_arcrole_URI).get(0);

			for (XBRLRelationship relationshipHypercube : setHypercube) {

				XMLFragment from = null;
				XMLFragment to = null;

				// Only the values 7 and 8 are passed in by the callers.
				switch (c2v_arc_direction) {
				case 7:
					from = relationshipHypercube.getFrom();
					to = relationshipHypercube.getTo();
					break;
				case 8:
					from = relationshipHypercube.getTo();
					to = relationshipHypercube.getFrom();
					break;
				}

				// The set is shared by every relationship that ends at the same to within one map.
				// Example: all arcs from P1 and P2 to hypercube H put both in H's set. If P2's
				// domain then reaches a member already added from P1, that member is reported.
				Set<XMLFragment> set = hmUndirtected.get(to);
				if (set == null) {
					set = new HashSet<XMLFragment>();
					hmUndirtected.put(to, set);
				}

				set.add(from);

				// The effective target role selects the base for both the domain-member walk and
				// the hypercube-dimension lookup that follows.
				XBRLRoleType roleType = XDTProcessor.getTargetRole(relationshipHypercube);
				if (roleType == null) {
					roleType = relationshipHypercube.getParentXBRL().getRoleType();
				}

				validateUndirectedCyclesOnDimensionDomainsRecursivelly(from, set, roleType, typeDomainMember, vr);

				if (c2v_arc_direction == 7) {
					// backward on hypercube-dimension
					XBRLArcroleType typeHypercubeDimension = this.getContainer()
							.getArcroleType(XDTProcessor.hypercube_dimension_arcrole_URI).get(0);
					for (XBRLRelationship relationshipForDimension : GeneralIterable
							.asIterator(to.getFromRelationships(typeHypercubeDimension, this.getContainer().getBase(
									DefinitionLinkbase.lbType, roleType)))) {

						XBRLRoleType dimensionRoleType = XDTProcessor.getTargetRole(relationshipForDimension);
						if (dimensionRoleType == null) {
							dimensionRoleType = relationshipForDimension.getParentXBRL().getRoleType();
						}

						DTSBase dimensionBase = this.getContainer().getBase(DefinitionLinkbase.lbType,
								dimensionRoleType);

						XBRLArcroleType typeDimensionMember = this.getContainer()
								.getArcroleType(XDTProcessor.dimension_domain_arcrole_URI).get(0);

						// Passes the whole dimension-domain base set of the dimension's effective
						// role, not only the arcs from this dimension, with a fresh map so domain
						// sets stay separate from the primary-item set.
						validateUndirectedCyclesOnDimensionDomains(dimensionBase.getBaseSet(typeDimensionMember), vr,
								8, new HashMap<XMLFragment, Set<XMLFragment>>());
					}
				}
			}
		} catch (java.lang.IndexOutOfBoundsException e) {
			// do nothing
		}
	}

	/**
	 * Walks domain-member relationships in the effective target role of each step, which is its
	 * targetRole or else its link role. Each member already in set adds one exception carrying the
	 * whole set, and the walk does not descend below it again.
	 */
	private void validateUndirectedCyclesOnDimensionDomainsRecursivelly(XMLFragment from, Set<XMLFragment> set,
			XBRLRoleType baseRoleType, XBRLArcroleType typeDomainMember, XBRLValidationReport vr) {

		for (XBRLRelationship relationshipDomainMember : GeneralIterable
				.asIterator(from.getFromRelationships(typeDomainMember, this.getContainer().getBase(DefinitionLinkbase.lbType,
						baseRoleType)))) {

			XMLFragment to = relationshipDomainMember.getTo();

			// Not descending below a member already in the set is also what ends the recursion on
			// directed cycles. The set is passed by reference, so a member reached first in one
			// branch is reported when a later branch reaches it.
			if (set.contains(to)) {
				vr.addException(new EFMUndirectecCyclesInDomain(set));
				continue;
			}

			set.add(to);

			XBRLRoleType roleType = XDTProcessor.getTargetRole(relationshipDomainMember);
			if (roleType == null) {
				roleType = relationshipDomainMember.getParentXBRL().getRoleType();
			}

			validateUndirectedCyclesOnDimensionDomainsRecursivelly(to, set, roleType, typeDomainMember, vr);
		}

	}

	/**
	 * Checks the targets of dimension-domain and then of dimension-default arcs. A missing
	 * dimension-domain arcrole skips both checks, because the exception leaves the try block
	 * before the second call.
	 */
	private void validateTargetOfDimDomDimDef(XBRLValidationReport vr) {

		try {
			validateTargetOfDimDomDimDefArcrole(this.getContainer()
					.getArcroleType(XDTProcessor.dimension_domain_arcrole_URI).get(0), vr);

			validateTargetOfDimDomDimDefArcrole(this.getContainer()
					.getArcroleType(XDTProcessor.dimension_default_arcrole_URI).get(0), vr);
		} catch (java.lang.IndexOutOfBoundsException e) {
			// do nothing
		}
	}

	/**
	 * Every relationship target that is an XBRLItem must have a type derived from a domainItemType
	 * found in any taxonomy of the DTS. Targets that are not items are not checked.
	 */
	private void validateTargetOfDimDomDimDefArcrole(XBRLArcroleType arcroleType, XBRLValidationReport vr) {

		for (XBRLRoleType roleType : GeneralIterable
				.asIterator(this.getContainer().getBaseRoleTypes(DefinitionLinkbase.lbType))) {

			DTSBase base = this.getContainer().getBase(DefinitionLinkbase.lbType, roleType);
			DTSBaseSet set = base.getBaseSet(arcroleType);

			for (XBRLRelationship relationship : set) {
				XMLFragment targetItem = relationship.getTo();

				if (targetItem instanceof XBRLItem) {

					XBRLItem item = (XBRLItem) targetItem;

					if (!isDerivedFromDomainItemType(item, false)) {
						vr.addException(new EFMItemMustBeDomainMember(item));
					}
				}
			}
		}
	}

	/**
	 * Runs the core processor's cycle check for summation-item arcs on each calculation-link role
	 * and merges its report. The core processor is fetched by name on each iteration.
	 */
	private void validateCyclesOnCalculationRelationships(XBRLValidationReport vr) {

		XBRLArcroleType arc = this.getContainer()
				.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");

		for (XBRLRoleType roleType : GeneralIterable
				.asIterator(this.getContainer().getBaseRoleTypes(CalculationLinkbase.lbType))) {

			DTSBase base = this.getContainer().getBase(CalculationLinkbase.lbType, roleType);

			XBRLCoreProcessor proc = (XBRLCoreProcessor) this.getContainer().getProcessor("XBRL21Core");

			vr.merge(proc.validateCyclesOnBaseSet(base, arc, 1));
		}
	}

	/**
	 * One map spans all concepts, so the same en-US standard label text on two concepts is
	 * reported. Because each text is remapped to its latest holder, concepts A, B and C sharing a
	 * text give B-versus-A and C-versus-B.
	 */
	private void validateDistinctLabels(XBRLValidationReport vr) {

		HashMap<String, XMLFragment> hm = new HashMap<String, XMLFragment>();

		for (XMLElementDefinition concept : GeneralIterable.asIterator(this.getContainer().getConcepts())) {

			vr.merge(validateDistinctLabels(concept, hm));
		}
	}

	/**
	 * getPotentialIneffectualBaseSet is called only for its exception: any XBRLValidationException
	 * it throws for a base set is added to the report, and its return value is not used.
	 */
	private void validateIneffectualRelationships(XBRLValidationReport vr) {

		for (QName basetype : GeneralIterable.asIterator(this.getContainer().getBaseTypes())) {

			for (XBRLRoleType roleType : GeneralIterable
					.asIterator(this.getContainer().getBaseRoleTypes(basetype))) {

				GeneralIterable<XBRLArcroleType> iterator = GeneralIterable
						.asIterator(this.getContainer().getBase(basetype, roleType).getBaseSetArcroles());

				for (XBRLArcroleType arcroleType : iterator) {

					try {
						this.getContainer().getBase(basetype, roleType)
						.getPotentialIneffectualBaseSet(arcroleType.getCode());
					} catch (XBRLValidationException e) {
						vr.addException(e);
					}
				}
			}
		}
	}

	// Order values must be distinct among relationships from the same element in presentation networks
	private void validateDistinctOrder(XBRLValidationReport vr) {

		for (XBRLRoleType roleType : GeneralIterable
				.asIterator(this.getContainer().getBaseRoleTypes(PresentationLinkbase.lbType))) {

			validateDistinctOrder(this.getContainer().getBase(PresentationLinkbase.lbType, roleType), vr);
		}
	}

	/**
	 * Applies the order check separately to each arcrole present in one presentation base.
	 */
	private void validateDistinctOrder(DTSBase basePresentation, XBRLValidationReport vr) {

		for (XBRLArcroleType arcroleType : GeneralIterable.asIterator(basePresentation.getBaseSetArcroles())) {
			validateDistinctOrderArcrole(arcroleType, basePresentation, vr);
		}
	}

	/**
	 * Skips relationships from standard documents. For each source element, keeps the set of order
	 * values already seen, and each repeat adds one exception. Example: orders 1.0, 2.0, 1.0 from
	 * one parent give one exception, on the third arc. Orders are compared as Double values.
	 */
	@SuppressWarnings("unchecked")
	private void validateDistinctOrderArcrole(XBRLArcroleType arcroleType, DTSBase basePresentation,
			XBRLValidationReport vr) {

		DTSBaseSet set = basePresentation.getBaseSet(arcroleType);

		HashMap<XMLFragment, HashSet<Double>> hm = new HashMap<XMLFragment, HashSet<Double>>();

		if (set != null) {

			for (XBRLRelationship relationship : set) {

				if (!isStandard(relationship.getContainerDocumentURI())) {

					XMLFragment from = relationship.getFrom();

					HashSet<Double> hsOldOrders = hm.get(from);

					if (hsOldOrders == null) {
						hsOldOrders = new HashSet<Double>();
						hm.put(from, hsOldOrders);
					}

					Double order = relationship.getOrder();

					if (hsOldOrders.contains(order)) {

						vr.addException(new EFMInvalidRelationshipOrderAttribute(relationship));
					}

					hsOldOrders.add(order);
				}
			}
		}
	}

	/**
	 * Collects concept names from standard and from non-standard taxonomies into two sets. Each
	 * non-standard name that also occurs among the standard names is reported once, because the
	 * names are kept in a set. The comparison uses getName only. If either group has no taxonomy,
	 * nothing is reported.
	 */
	@SuppressWarnings("unchecked")
	private void validateTaxonomyNames(XBRLValidationReport vr) {

		HashSet<String> hsStandardElements = null;

		HashSet<String> hsNormalElements = null;

		for (URI uri : GeneralIterable.asIterator(this.getContainer().getTaxonomyURIs())) {

			XBRLTaxonomy tx = this.getContainer().getTaxonomyByURI(uri);

			if (isStandard(tx.getDocumentURI())) {

				if (hsStandardElements == null) {
					hsStandardElements = new HashSet<String>();
				}

				for (XMLElementDefinition element : GeneralIterable.asIterator(tx.getConcepts())) {
					hsStandardElements.add(element.getName());
				}

			} else {

				if (hsNormalElements == null) {
					hsNormalElements = new HashSet<String>();
				}

				for (XMLElementDefinition element : GeneralIterable.asIterator(tx.getConcepts())) {
					hsNormalElements.add(element.getName());
				}
			}
		}

		if (hsNormalElements == null) {
			return;
		}

		if (hsStandardElements == null) {
			return;
		}

		for (String name : hsNormalElements) {
			if (hsStandardElements.contains(name)) {
				vr.addException(new EFMInvalidElementName(name));
			}
		}
	}

	/**
	 * Repeats the license, initialization and enablement guards, then lets the document run its
	 * own checks, which call the public methods of this processor.
	 */
	@Override
	public XBRLValidationReport validate(XBRLDocument document) {

		if (!bIsLicensed) {
			return unlicensed();
		}

		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			// An interrupted wait returns a report with the single code-511 exception, matching
			// validate().
			XBRLValidationReport vr = new XBRLValidationReport(dts);
			vr.addException(new XBRLValidationException(511, e));
			return vr;
		}

		checkEnableThisProcessor();

		if (!isEnabled) {
			XBRLValidationReport vr = new XBRLValidationReport(dts);

			vr.addInconsistency(new EFMProcessorShallNotBeEnabled());

			return vr;
		}

		return document.validate(this);
	}

	/**
	 * Report holding only the unlicensed inconsistency, built with the processor's name and
	 * description.
	 */
	private XBRLValidationReport unlicensed() {

		XBRLValidationReport vr = new XBRLValidationReport(dts);
		vr.addInconsistency(new XBRLInconsistencyUnlicensed(getName(), getDescriptionStatic()));
		return vr;
	}

	@Override
	public String getName() {
		return PROCESSORNAME;
	}

	@Override
	public String getDescription() {
		return getDescriptionStatic();
	}

	public static String getDescriptionStatic() {

		String sName = Messages.getString("EFMProcessor.description");

		return sName;
	}

	/**
	 * Only an EFMParameterResolver value is kept. A later call without one leaves the earlier
	 * resolver in place.
	 */
	@Override
	public void configure(Properties properties) {

		Object value = properties.get(EFMProcessor.EFM_PARAMETER_RESOLVER);

		if (value instanceof EFMParameterResolver) {
			parameterResolver = (EFMParameterResolver) value;
		}
	}

	@Override
	public DTSContainer getContainer() {
		return dts;
	}

	/**
	 * Any URI whose fragment begins with element( is rejected, standard or not. A non-standard URI
	 * must also be relative and contain no slash, so only a bare file name passes. Example:
	 * a.xsd#id passes, dir/a.xsd fails on slashes, and a.xsd#element(/1) fails on the fragment
	 * first.
	 */
	public void validateEFMURI(URI uri) throws EFMValidationException {

		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}

		String fragment = uri.getFragment();
		if (fragment != null && fragment.startsWith("element(")) { //$NON-NLS-1$
			throw new EFMURIFragmentMustBeShorthandXPointer(uri);
		}

		if (!isStandard(uri)) {

			// check relative
			if (uri.isAbsolute()) {
				throw new EFMURIMustBeRelative(uri);
			}

			// check no slashes
			if (uri.toString().contains("/")) { //$NON-NLS-1$
				throw new EFMURIMustNotContainSlashes(uri);
			}
		}
	}

	/**
	 * Lower-cases the whole URI and tests it against each standard prefix, returning true on the
	 * first match. A null URI, or an empty prefix list after a failed read, gives false.
	 */
	public boolean isStandard(URI uri) {

		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}

		if (uri == null) {
			return false;
		}

		String sURI = uri.toString().toLowerCase();

		for (String standardUri : vStandardURIs) {
			if (sURI.startsWith(standardUri)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only URIs whose scheme is exactly http are considered, so https or an upper-case scheme
	 * returns false. For http, the result is true when the full URI string is not a key of
	 * hmByUri.
	 */
	public boolean isInternalAndShallNotBeUsed(URI uri) {

		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}

		if (!"http".equals(uri.getScheme())) {
			return false;
		}

		List<EdgarTaxonomiesLoc> locs = hmByUri.get(uri.toString());

		return locs == null;
	}

	/**
	 * Returns the language attribute named by XMLFragment.langQName. A label without it counts as
	 * en-US, so callers always get a non-null language.
	 */
	public String getEFMLang(XMLFragment fragment) {

		String xmllang = fragment.getAttributeValue(XMLFragment.langQName);

		if (xmllang == null) {
			xmllang = "en-US";
		}

		return xmllang;
	}

	/**
	 * Returns the text of the first concept-label target that has the standard label role and an
	 * en-US language, explicit or defaulted. The language match is exact, so en-us does not count.
	 * It returns null when no label qualifies.
	 */
	public String getEnglishStandardLanguage(XMLFragment object) {

		for (XBRLRelationship r : GeneralIterable.asIterator(object.getFromRelationships(getContainer()
				.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label")))) {

			XMLFragment toObject = r.getTo();

			if (toObject instanceof XBRLLabelResource) {

				XBRLRoleType standardRoleType = this.getContainer().getStaticRoleTypeByURI(
						"http://www.xbrl.org/2003/role/label");

				if ("en-US".equals(getEFMLang(toObject))
						&& standardRoleType.equals(((XBRLLabelResource) toObject).getRoleType())) {
					return ((XBRLLabelResource) toObject).getStringValue();
				}
			}
		}

		return null;
	}

	/**
	 * Adds one exception per extra label sharing a role and language with an earlier one. Then
	 * each non-en-US role and language pair lacking an en-US label of the same role adds one
	 * exception. Example: role R labelled in de and fr, with no en-US R label, gives two
	 * exceptions.
	 */
	public XBRLValidationReport validateOneLabelPerRoleAndLang(XMLFragment object) {

		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}

		XBRLValidationReport vr = new XBRLValidationReport(this.getContainer());

		// Key for a role and language pair. The label is carried along but is not part of
		// equality, so two labels with the same role and language collide in the set.
		class Combination {

			XBRLRoleType role;

			String lang;

			XBRLLabelResource label;

			public Combination(XBRLLabelResource label) {
				this.label = label;

				this.role = label.getRoleType();
				this.lang = getEFMLang(label);
			}

			/**
			 * Built from the same two fields that equals compares, so equal keys land in the same
			 * hash bucket.
			 */
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + ((lang == null) ? 0 : lang.hashCode());
				result = prime * result + ((role == null) ? 0 : role.hashCode());
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (!(obj instanceof Combination))
					return false;
				Combination other = (Combination) obj;
				if (lang == null) {
					if (other.lang != null)
						return false;
				} else if (!lang.equals(other.lang))
					return false;
				if (role == null) {
					if (other.role != null)
						return false;
				} else if (!role.equals(other.role))
					return false;
				return true;
			}
		}

		HashSet<Combination> hsCombinations = new HashSet<Combination>();

		for (XBRLRelationship relationship : GeneralIterable.asIterator(object.getFromRelationships(getContainer()
				.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label")))) {
			XMLFragment to = relationship.getTo();

			if (to instanceof XBRLLabelResource) {

				Combination combination = new Combination((XBRLLabelResource) to);

				if (hsCombinations.contains(combination)) {
					vr.addException(new EFMDuplicateLabels(object, combination.lang, combination.label,
							(XBRLLabelResource) to));
				}

				// add does not replace an equal key already stored, so each pair keeps the first
				// label seen for it.
				hsCombinations.add(combination);
			}
		}

		for (Combination combination : hsCombinations) {

			// lang is never null here, because getEFMLang substitutes en-US.
			if (combination.lang.equals("en-US")) {
				continue;
			}

			// A new key is built instead of changing lang on the stored key, since changing a
			// field that feeds hashCode would leave that stored element in the wrong bucket.
			Combination newCombinationToTest = new Combination(combination.label);

			newCombinationToTest.lang = "en-US";

			if (!hsCombinations.contains(newCombinationToTest)) {

				vr.addException(new EFMMissinLabelForENUSLang(object));
			}
		}

		return vr;
	}

	/**
	 * Checks one concept against the text map shared by the caller and then records the concept as
	 * the latest holder of its text. Concepts without an en-US standard label are left out.
	 */
	private XBRLValidationReport validateDistinctLabels(XMLFragment object, HashMap<String, XMLFragment> hm) {

		XBRLValidationReport vr = new XBRLValidationReport(this.getContainer());

		String text = this.getEnglishStandardLanguage(object);

		if (text != null) {
			XMLFragment oldObject = hm.get(text);

			if (oldObject != null) {
				vr.addException(new EFMDuplicateLabelText(object, oldObject, text));
			}

			hm.put(text, object);
		}

		return vr;
	}

	/**
	 * Case-sensitive prefix test, unlike isStandard, which lower-cases first.
	 */
	public boolean isStandardNamespaceURI(String namespaceURI) {

		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}

		for (String uri : vStandardNamespaceURI) {
			if (namespaceURI.startsWith(uri)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Accepts exactly the four XML whitespace characters: space, tab, carriage return and line
	 * feed.
	 */
	public static boolean isXMLWhiteSpace(char character) {
		switch (character) {
		case '\n':
		case '\r':
		case ' ':
		case '\t':
			return true;
		default:
			return false;
		}
	}

	/**
	 * Wraps the text in a body element with a DOCTYPE and parses it with DTD validation. A failed
	 * parse adds one exception and returns. Otherwise the href, img src and xmlns checks can each
	 * add at most one exception. Each exception cites the fact if given, else the resource, else
	 * the raw text.
	 */
	@SuppressWarnings("resource")
	public XBRLValidationReport validateTextIsProperHTML(String text, final XBRLFact fact, XBRLResource resource) {

		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}

		XBRLValidationReport result = new XBRLValidationReport(dts);

		String xhtml = "<?xml version='1.0'?><!DOCTYPE body SYSTEM \"http://www.reportingstandard.com/2012/edgar/edgarHTML.dtd\"><body>"
				+ text + "</body>"; //$NON-NLS-1$ //$NON-NLS-2$

		// The parser shares the container's name pool and document number allocator, so the tree
		// it builds uses the same name codes and document numbers as the container's trees. It
		// also shares the URI resolver.
		Processor processor = XMLTools.newProcessor(false);
		processor.getUnderlyingConfiguration().setNamePool(getContainer()
				.getConfiguration().getUnderlyingConfiguration().getNamePool());
		processor.getUnderlyingConfiguration().setDocumentNumberAllocator(getContainer()
				.getConfiguration().getUnderlyingConfiguration().getDocumentNumberAllocator());
		processor.getUnderlyingConfiguration().setURIResolver(getContainer().getConfiguration().getUnderlyingConfiguration().getURIResolver());

		ParseOptions parseOptions = new ParseOptions();

		// Adapts the container's URIResolver to a SAX EntityResolver for the DTD and its entity
		// files. A resolved source that is not a StreamSource yields null, which under the SAX
		// contract makes the parser fall back to its default handling of the system id.
		class XMLResolverBridge implements EntityResolver {

			private URIResolver resolver;

			XMLResolverBridge(URIResolver resolver) {
				this.resolver = resolver;
			}

			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {

				try {

					// The Latin-1 entity set declared by the DTD is redirected to one fixed
					// location, whatever directory its system id names.
					if ("ISO 8879-1986//ENTITIES Added Latin 1//EN//HTML".equals(publicId) //$NON-NLS-1$
							&& systemId.endsWith("/ISOlat1.ent")) { //$NON-NLS-1$
						systemId = "http://www.reportingstandard.com/2012/edgar/ISOlat1.ent"; //$NON-NLS-1$
					}

					Source s = resolver.resolve(systemId, ""); //$NON-NLS-1$
					if (!(s instanceof StreamSource)) {
						return null;
					}

					return new InputSource(((StreamSource) s).getInputStream());
				} catch (TransformerException e) {
					throw new SAXException(e);
				}
			}
		}
		;

		XMLResolverBridge xmlResolver = new XMLResolverBridge(getContainer().getConfiguration().getUnderlyingConfiguration().getURIResolver());

		parseOptions.setEntityResolver(xmlResolver);

		parseOptions.setDTDValidationMode(1);

		parseOptions.setErrorListener(new XBRLSchemaErrorListener());

		XdmNode node;

		StringReader sr = new StringReader(xhtml);
		StreamSource ss = new StreamSource(sr);

		try {
			node = new XdmNode(processor.getUnderlyingConfiguration().buildDocument(ss, parseOptions));
		} catch (XPathException e) {

			if (fact != null) {
				result.addException(new EFMInvalidXMLInTextBlock(fact));
			} else if (resource != null) {
				result.addException(new EFMInvalidHTMLInTextBlock(resource));
			} else {
				result.addException(new EFMInvalidXMLInTextBlock(text));
			}

			return result;
		}

		XPathCompiler xpathComp = processor.newXPathCompiler();

		try {

			// Every href attribute in the fragment is checked, and the loop stops at the first
			// failure. Example: page.htm passes, while javascript:go() fails and dir/page.htm
			// fails unless it starts with the one permitted prefix.
			XPathSelector selSlashInHref = xpathComp.compile("//@href").load(); //$NON-NLS-1$

			selSlashInHref.setContextItem(node);

			XdmSequenceIterator itertorNodes = selSlashInHref.evaluate().iterator();

			while (itertorNodes.hasNext()) {

				XdmItem item = itertorNodes.next();

				String sURI = item.getStringValue();

				if (sURI.contains("javascript:")) { //$NON-NLS-1$
					if (fact != null) {
						result.addException(new EFMInvalidHTMLInTextBlock(fact));
					} else if (resource != null) {
						result.addException(new EFMInvalidHTMLInTextBlock(resource));
					} else {
						result.addException(new EFMInvalidHTMLInTextBlock(text));
					}
					break;
				}

				if (sURI.contains("/")) { //$NON-NLS-1$
					if (!sURI.startsWith("http://www.sec.gov")) { //$NON-NLS-1$
						if (fact != null) {
							result.addException(new EFMInvalidHTMLInTextBlock(fact));
						} else if (resource != null) {
							result.addException(new EFMInvalidHTMLInTextBlock(resource));
						} else {
							result.addException(new EFMInvalidHTMLInTextBlock(text));
						}
						break;
					}

				}
			}

			// The loop stops at the first reported img/@src, so at most one src exception is added.
			// A relative src passes; an absolute or unparsable one is reported.
			XPathSelector selSrcHref = xpathComp.compile("//img/@src").load(); //$NON-NLS-1$

			selSrcHref.setContextItem(node);

			itertorNodes = selSrcHref.evaluate().iterator();

			while (itertorNodes.hasNext()) {

				XdmItem item = itertorNodes.next();

				String sURI = item.getStringValue();

				try {

					URI uri = new URI(sURI);

					if (uri.isAbsolute()) {
						if (fact != null) {
							result.addException(new EFMInvalidHTMLInTextBlock(fact));
						} else if (resource != null) {
							result.addException(new EFMInvalidHTMLInTextBlock(resource));
						} else {
							result.addException(new EFMInvalidHTMLInTextBlock(text));
						}
						break;
					}

				} catch (URISyntaxException e) {
					if (fact != null) {
						result.addException(new EFMInvalidHTMLInTextBlock(fact));
					} else if (resource != null) {
						result.addException(new EFMInvalidHTMLInTextBlock(resource));
					} else {
						result.addException(new EFMInvalidHTMLInTextBlock(text));
					}
					break;
				}
			}

			// Any match of this expression adds a single exception, however many nodes it returns.
			XPathSelector selXMLNs = xpathComp.compile("//@xmlns").load(); //$NON-NLS-1$

			selXMLNs.setContextItem(node);

			if (selXMLNs.evaluate().size() > 0) {

				if (fact != null) {
					result.addException(new EFMInvalidHTMLInTextBlock(fact));
				} else if (resource != null) {
					result.addException(new EFMInvalidHTMLInTextBlock(resource));
				} else {
					result.addException(new EFMInvalidHTMLInTextBlock(text));
				}
			}

		} catch (SaxonApiException e) {
			// do nothing
		}

		return result;
	}

	/**
	 * The fact's string value is re-encoded before parsing, and the fact is passed so that the
	 * exceptions cite it.
	 */
	public XBRLValidationReport validateTextIsProperHTML(XBRLFact fact) {

		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}

		return validateTextIsProperHTML(TextTools.reencodeText(fact.getStringValue()), fact, null);
	}

	/**
	 * A resource without child elements is checked by its string value. Otherwise its child
	 * elements are serialized, their namespace declarations removed, and the result is re-encoded
	 * before the same check.
	 */
	public XBRLValidationReport validateTextIsProperHTML(XBRLResource resource) {

		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}

		XdmValue sequence;

		try {

			sequence = resource.getXPath().evaluateList("*"); //$NON-NLS-1$

			String xhtml = ""; //$NON-NLS-1$

			if (sequence.equals(XdmEmptySequence.getInstance())) {

				xhtml = resource.getStringValue();

			} else {

				xhtml = XMLTools.removeNamespaceDeclarations((new String(XmlFormater.format(sequence))));
			}

			return validateTextIsProperHTML(TextTools.reencodeText(xhtml), null, resource);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Looks a named parameter up through the configured resolver, or gives null when none is
	 * configured.
	 */
	public Object getParameterValue(String name) {

		if (parameterResolver != null) {
			return parameterResolver.getParameterValue(name);
		}

		return null;
	}

	/**
	 * Without a resolver, only a null value counts as the default.
	 */
	public boolean isDefaultParameterValue(String name, Object value) {

		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}

		if (parameterResolver != null) {
			return parameterResolver.isDefaultParameterValue(name, value);
		}

		return value == null;
	}

	/**
	 * Uses the namespace as the parameter name and returns the value's string form, or null when
	 * the parameter has no value.
	 */
	public String getRegistrantName(String namespace) {
		Object value = getParameterValue(namespace);
		if (value == null) {
			return null;
		} else {
			return value.toString();
		}
	}

	/**
	 * True when the item's type derives from any cached domainItemType QName. With the flag set,
	 * only standard taxonomies supply the candidates, and an empty candidate list gives false.
	 */
	public boolean isDerivedFromDomainItemType(XBRLItem object, boolean bOnlyStandardNamespaces) {

		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}

		XBRLXSDTypeDefinition xbrlXSDTypeDefinition = object.getType();

		for (QName domainItemType : getDomainItemTypes(bOnlyStandardNamespaces)) {
			if (xbrlXSDTypeDefinition.isDerivedFrom(domainItemType)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds each cache on its first call, adding the domainItemType QName, with an empty prefix,
	 * of every taxonomy that declares that global type. Later calls return the same list, so
	 * taxonomies added afterwards are not seen until clear().
	 */
	private Collection<QName> getDomainItemTypes(boolean bOnlyStandardNamespaces) {

		if (bOnlyStandardNamespaces) {

			if (vDomainItemTypesStandard != null) {

				return vDomainItemTypesStandard;

			} else {

				vDomainItemTypesStandard = new Vector<QName>();

				for (URI uri : GeneralIterable.asIterator(getContainer().getTaxonomyURIs())) {

					if (isStandard(uri)) {

						XBRLTaxonomy taxonomy = getContainer().getTaxonomyByURI(uri);

						if (taxonomy.getGlobalTypeByName("domainItemType") != null) {
							vDomainItemTypesStandard.add(new QName(taxonomy.getTargetNamespace(), "domainItemType", "")); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}

				return vDomainItemTypesStandard;
			}

		} else {

			if (vDomainItemTypesRegular != null) {

				return vDomainItemTypesRegular;

			} else {

				vDomainItemTypesRegular = new Vector<QName>();

				for (URI uri : GeneralIterable.asIterator(getContainer().getTaxonomyURIs())) {

					XBRLTaxonomy taxonomy = getContainer().getTaxonomyByURI(uri);

					if (taxonomy.getGlobalTypeByName("domainItemType") != null) {
						vDomainItemTypesRegular.add(new QName(taxonomy.getTargetNamespace(), "domainItemType", "")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}

				return vDomainItemTypesRegular;
			}
		}
	}

	/**
	 * For an element from a non-standard document, adds one exception when it has no parent-child
	 * relationship in either direction. For elements from standard documents it returns null, not
	 * an empty report.
	 */
	public XBRLValidationReport validatePresentationNetworks(XMLFragment object) {

		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}

		if (!isStandard(object.getContainerDocumentURI())) {

			XBRLValidationReport vr = new XBRLValidationReport(this.getContainer());

			XBRLArcroleType arcroleType = this.getContainer()
					.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/parent-child");

			if (!object.getFromRelationships(arcroleType).hasNext() && !object.getToRelationships(arcroleType).hasNext()) {
				vr.addException(new EFMElementNotInPresentation(object));
			}

			return vr;
		}

		return null;
	}

	/**
	 * Checks each presentation parent of the element once across all calls that share the same
	 * tested set, so siblings of one parent do not repeat the work. It returns null for elements
	 * from standard documents.
	 */
	public XBRLValidationReport validatePresentationPreferredLabels(XMLFragment object, HashSet<XMLFragment> tested) {

		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}

		if (!isStandard(object.getContainerDocumentURI())) {

			XBRLArcroleType arcroleType = this.getContainer()
					.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/parent-child");

			XBRLValidationReport vr = new XBRLValidationReport(this.getContainer());

			for (XBRLRelationship relationship : GeneralIterable.asIterator(object.getToRelationships(arcroleType))) {

				XMLFragment from = relationship.getFrom();

				if (!tested.contains(from)) {

					tested.add(from);

					vr.merge(validatePresentationPreferredLabels(from, arcroleType, object));
				}
			}

			return vr;
		}

		return null;
	}

	/**
	 * Groups the parent's parent-child arcs by target element and then by base. In a group of two
	 * or more arcs, the second and each later arc without a preferredLabel, and each repeat of a
	 * preferredLabel, add one exception citing elementWithKeys. Example: three arcs to C in one
	 * base, labelled none, none and terse, give one exception.
	 */
	private XBRLValidationReport validatePresentationPreferredLabels(XMLFragment from, XBRLArcroleType arcroleType,
			XMLFragment elementWithKeys) {

		XBRLValidationReport vr = new XBRLValidationReport(this.getContainer());

		HashMap<XMLFragment, HashMap<DTSBase, HashSet<XBRLRelationship>>> hmToStructures = new HashMap<XMLFragment, HashMap<DTSBase, HashSet<XBRLRelationship>>>();

		for (XBRLRelationship relationship : GeneralIterable.asIterator(from.getFromRelationships(arcroleType))) {
			XMLFragment to = relationship.getTo();

			HashMap<DTSBase, HashSet<XBRLRelationship>> hmBase = hmToStructures.get(to);
			if (hmBase == null) {
				hmBase = new HashMap<DTSBase, HashSet<XBRLRelationship>>();
				hmToStructures.put(to, hmBase);
			}

			DTSBase dtsBase = relationship.getDTSBase();

			HashSet<XBRLRelationship> hsRelationships = hmBase.get(dtsBase);
			if (hsRelationships == null) {
				hsRelationships = new HashSet<XBRLRelationship>();
				hmBase.put(dtsBase, hsRelationships);
			}

			hsRelationships.add(relationship);
		}

		for (Map.Entry<XMLFragment, HashMap<DTSBase, HashSet<XBRLRelationship>>> entry : hmToStructures.entrySet()) {

			HashMap<DTSBase, HashSet<XBRLRelationship>> hmBase = entry.getValue();

			for (Map.Entry<DTSBase, HashSet<XBRLRelationship>> entryBase : hmBase.entrySet()) {

				HashSet<XBRLRelationship> hsRelationships = entryBase.getValue();

				if (hsRelationships.size() > 1) {

					boolean hasNoLabel = false;

					HashSet<String> labels = new HashSet<String>(hmBase.size());

					for (XBRLRelationship relationship : hsRelationships) {

						String preferredArc = relationship.getAttributeValue(PresentationLinkbase.preferredLabel);

						if (preferredArc == null) {

							if (hasNoLabel) {
								vr.addException(new EFMPresentationLinkbaseDuplicateElementSamePrefLabel(
										elementWithKeys, null));
							} else {
								hasNoLabel = true;
							}

						} else {

							if (labels.contains(preferredArc)) {

								vr.addException(new EFMPresentationLinkbaseDuplicateElementSamePrefLabel(
										elementWithKeys, preferredArc));
							}

							labels.add(preferredArc);
						}
					}
				}
			}
		}

		return vr;
	}

	/**
	 * Returns an empty report at once if object1 has a direct parent-child arc to object2.
	 * Otherwise it collects the link roles of object1's parent-child arcs in both directions and
	 * passes if object2 has any parent-child arc in one of those roles. If not, it adds one
	 * exception for the pair.
	 */
	public XBRLValidationReport validateCalculationAndPresentation(XBRLItem object1, XBRLItem object2) {

		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}

		XBRLArcroleType arcroleType = this.getContainer()
				.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/parent-child");

		HashSet<XBRLRoleType> hsRoleTypes = new HashSet<XBRLRoleType>();

		XBRLValidationReport vr = new XBRLValidationReport(this.getContainer());

		for (XBRLRelationship relationship : GeneralIterable.asIterator(object1.getFromRelationships(arcroleType))) {

			// The return happens inside the loop, so roles not yet collected do not matter for
			// this pair.
			if (relationship.getTo().equals(object2)) {
				return vr;
			}

			hsRoleTypes.add(relationship.getParentXBRL().getRoleType());
		}
		for (XBRLRelationship relationship : GeneralIterable.asIterator(object1.getToRelationships(arcroleType))) {

			hsRoleTypes.add(relationship.getParentXBRL().getRoleType());
		}

		boolean bFound = false;

		for (XBRLRelationship relationship : GeneralIterable.asIterator(object2.getToRelationships(arcroleType))) {

			XBRLRoleType roleType = relationship.getParentXBRL().getRoleType();

			if (hsRoleTypes.contains(roleType)) {
				bFound = true;
				break;
			}
		}

		if (!bFound) {
			for (XBRLRelationship relationship : GeneralIterable.asIterator(object2.getFromRelationships(arcroleType))) {

				XBRLRoleType roleType = relationship.getParentXBRL().getRoleType();

				if (hsRoleTypes.contains(roleType)) {
					bFound = true;
					break;
				}
			}
		}

		if (!bFound) {
			vr.addException(new EFMFactsInCalculationAreNotInPresentation(object1, object2));
		}

		return vr;
	}

	/**
	 * Within each definition-link role, every all arc after the first from the same source adds
	 * one exception naming the role. If the all arcrole type is missing, the report comes back
	 * empty.
	 */
	public XBRLValidationReport validateAtMostOneAll(XMLElementDefinition dom) {

		try {
			initializeInThread.waitInitialization();
		} catch (InterruptedException e) {
			throw new RuntimeException("Errors during the processor initialization", e); //$NON-NLS-1$
		}

		XBRLValidationReport vr = new XBRLValidationReport(this.getContainer());

		try {

			for (XBRLRoleType roleType : GeneralIterable
					.asIterator(this.getContainer().getBaseRoleTypes(DefinitionLinkbase.lbType))) {

				DTSBase base = this.getContainer().getBase(DefinitionLinkbase.lbType, roleType);

				HashSet<XMLFragment> hsAllRelsFromHypecube = new HashSet<XMLFragment>();

				for (XBRLRelationship relationship : base.getBaseSet(this.getContainer()
						.getArcroleType(XDTProcessor.all_arcrole_URI).get(0))) {

					if (hsAllRelsFromHypecube.contains(relationship.getFrom())) {
						vr.addException(new EFMMoreThanOneAllRelationshipFound(relationship.getFrom(), base.getRole()
								.getRoleAndArcroleURI()));
					}

					hsAllRelsFromHypecube.add(relationship.getFrom());
				}
			}

		} catch (java.lang.IndexOutOfBoundsException e) {
			// do nothing
		}

		return vr;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	/**
	 * Waits for the background read so that it does not end while this instance is being torn
	 * down. Only per-instance state is released; the static location tables stay filled for other
	 * instances.
	 */
	@Override
	public void clear() {

		if (initializeInThread != null) {
			try {
				initializeInThread.waitInitialization();
			} catch (InterruptedException e) {
				// empty
			}
		}

		this.dts = null;
		this.parameterResolver = null;

		if (vDomainItemTypesRegular != null) {
			vDomainItemTypesRegular.clear();
			vDomainItemTypesRegular = null;
		}

		if (vDomainItemTypesStandard != null) {
			vDomainItemTypesStandard.clear();
			vDomainItemTypesStandard = null;
		}
	}

	/**
	 * Reports the result of the license check made when the class was loaded, which is the same
	 * for every instance.
	 */
	@Override
	public boolean isLicensed() {
		return bIsLicensed;
	}
}
