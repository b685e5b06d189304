/*
 * Holds a mapping template that says how data sources fill the facts, contexts and units of an
 * XBRL instance, and runs it from loading to output. A template comes from one of three paths:
 * readConfigFile parses a mapper file, compiles the schemas named in its schemaLocation, loads the
 * DTS from its map:file entries, and rebuilds the file into mapper node types before it registers
 * contexts, units and facts; createConfigFile derives a template from an existing instance;
 * migrateConfigFile copies the facts onto a newer DTS and writes an XHTML report. generateInstance
 * clones the template instance, tells each data source where the document starts and ends, and
 * walks the mapper facts with factsGeneration and newFact. Those two methods share a stack of
 * recorded actions, so that multi="Single" values can rebuild their enclosing tuples. save writes
 * the schemaLocation attribute, each data source's own file and the mapper document.
 */
package com.elbeno.xbrl.mapper;

import com.Ostermiller.util.LabeledCSVParser;
import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.mapper.instance.ClsDataForNewNode;
import com.elbeno.xbrl.mapper.instance.MapperContext;
import com.elbeno.xbrl.mapper.instance.MapperDoc;
import com.elbeno.xbrl.mapper.instance.MapperDts;
import com.elbeno.xbrl.mapper.instance.MapperFact;
import com.elbeno.xbrl.mapper.instance.MapperFacts;
import com.elbeno.xbrl.mapper.instance.MapperFile;
import com.elbeno.xbrl.mapper.instance.MapperKeyref;
import com.elbeno.xbrl.mapper.instance.MapperPeriod;
import com.elbeno.xbrl.mapper.instance.MapperRootNode;
import com.elbeno.xbrl.mapper.instance.MapperSource;
import com.elbeno.xbrl.mapper.instance.MapperTreeModel;
import com.elbeno.xbrl.mapper.instance.MapperTreeModelMigrator;
import com.elbeno.xbrl.mapper.instance.XMLFragmentMapFactory;
import com.elbeno.xbrl.mapper.source.VoidDataSource;
import com.elbeno.xbrl.mapper.source.XBRLDataSource;
import com.elbeno.xbrl.mapper.source.XBRLDataSourceMapIdInUse;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLSchemaErrorListener;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLDuplicateException;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLDimensionsContainer;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLFactsListImpl;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.om.instance.XBRLSegment;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.resolvers.StaticIndependentResolvers;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.taxonomy.XSDComposition;
import com.elbeno.xbrl.om.taxonomy.XSDElementRef;
import com.elbeno.xbrl.om.taxonomy.XSDParticle;
import com.elbeno.xbrl.om.xdt.XDTCombinationItemExplicit;
import com.elbeno.xbrl.om.xdt.XDTCombinationItemHead;
import com.elbeno.xbrl.om.xdt.XDTCombinationItemImplicit;
import com.elbeno.xbrl.om.xdt.XDTDimensionalPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTInfosetConsumer;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.om.xdt.XDTValidCombinationSet;
import com.elbeno.xbrl.util.ArrayIterator;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.elbeno.xbrl.versioning.Action;
import com.elbeno.xbrl.versioning.Assignment;
import com.elbeno.xbrl.versioning.ConceptActivityReport;
import com.elbeno.xbrl.versioning.VlVersioningProcessor;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.schema.SchemaCompiler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.type.SchemaException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains the definition of an XBRL mapping.
 * 
 */
public class Mapper extends MapperBase implements MapperFileSaveInterface {
    
    /**
     * Template instance that generateInstance clones on every run. readConfigFile binds it to the
     * freshly loaded DTS, createConfigFile sets it to the caller's instance, and it stays null for
     * a blank mapping, in which case getContainer returns null.
     */
    private XBRLInstance instance = null;

    /**
     * Location of the mapper file. It is the base against which dtsURLs and migration targets are
     * resolved, the file that readConfigFile opens, and the target that static save writes to
     * through getUriOfConfigFile.
     */
    private URI uriOfConfigFile = null;

    /**
     * Stays null until getSchemaURIs recognises the root element's namespace, and readConfigFile
     * rejects the file if it is still null. It picks the mapper namespace for the first XPath pass
     * and the namespace binding that fixNamespace strips; createConfigFile always sets V2011.
     */
    private MapVersion version = null;

    /**
     * Bare file name, looked up as a class-path resource by processSourceAndImports before any
     * network fetch.
     */
    private static String mappingSchemaFileName3 = "mapper-2011.xsd";

    private static String mappingSchemaFileName4 = "mapper-2021.xsd";

    /**
     * Full schema URI for the older mapper namespace, built by appending the file name to a fixed
     * base.
     */
    public static String mappingSchemaURI3 = "http://www.reportingstandard.com/schemas/mapper/" + mappingSchemaFileName3; 
    
    /**
     * Schema URI for the newer mapper namespace. readConfigFile puts it first in the list of URIs
     * the DTS loads, and collectSchemaLocationSchemas writes it first into xsi:schemaLocation.
     */
    public static String mappingSchemaURI4 = "https://www.reportingstandard.com/schemas/mapper/" + mappingSchemaFileName4; 
    
    /**
     * Default-namespace binding given to every element of the migration report, so the report
     * serialises as plain XHTML without prefixes.
     */
    private NamespaceBinding xhtmlNs = new NamespaceBinding("", "http://www.w3.org/1999/xhtml");

    /**
     * Raw text of each map:dts/map:file entry, not yet resolved. Section files are left out.
     * generateInstance resolves each entry against uriOfConfigFile, and save writes them back only
     * into a MapperDts that has no elements.
     */
    private String[] dtsURLs = null;

    /**
     * The four counters are floats, so that the percentage sums in migrateConfigFile divide
     * without integer truncation before the final cast. migrateConfigFile resets them to zero and
     * migrate increments them once per visited fact.
     */
    private float totalConcepts = 0.0F;

    private float totalSuccess = 0.0F;

    private float totalSuccessWithWarnings = 0.0F;

    private float totalNotSuccess = 0.0F;
    
    private static Logger log = LogManager.getLogger(Mapper.class);
    
    /**
     * Used only by createConfigFile and migrateConfigFile. It yields a mapper document with the
     * given scheme and company but no instance, DTS URLs or version; the caller must fill these in
     * before save or generateInstance.
     */
    private Mapper(String scheme, String company) {
        super();
        createEmptyMapperDoc(scheme, company);
    }

	/**
	 * Instantiate a mapping from the given mapping file.
	 * 
	 * @param uri
	 *            URL of the mapping file.
	 * @throws MapConfigurationFileException
	 */
	protected Mapper(URI uri) throws MapConfigurationFileException {
		// Passes a null progress bar cast to its interface type, so the call binds to the
		// two-argument constructor and not to an overload with another parameter type.
		this(uri, (DTSLoadingBarInterface) null);
	}
    
	/**
	 * Instantiate a mapping using the provided method to update the
	 * progress bar.<br />
	 * If the URL is null then an empty (blank) mapping is generated.
	 * 
	 * @param uri
	 *            URL of the mapping file.
	 * @param dtslbi
	 *            The progress bar.
	 * @throws MapConfigurationFileException
	 */
	public Mapper(URI uri, DTSLoadingBarInterface dtslbi)
			throws MapConfigurationFileException {
		this(uri, dtslbi, null);
	}
    
	/**
	 * Instantiate a mapping using the provided method to update the
	 * progress bar.<br />
	 * If the URL is null then an empty (blank) mapping is generated.
	 * 
	 * @param uri
	 *            URL of the mapping file.
	 * @param dtslbi
	 *            The progress bar.
	 * @param props
	 *            The properties for the DTSContainer.
	 * @throws MapConfigurationFileException
	 */
    public Mapper(URI uri, DTSLoadingBarInterface dtslbi, Properties props) throws MapConfigurationFileException {
        super();
        if (log.isDebugEnabled()) {
            log.debug("Mapper created with parameter " + (uri == null? "(null)":uri.toString()));
        }
        // With a URI, everything (DTS, instance, contexts, units, facts) comes from
        // readConfigFile, and any failure there aborts construction. With none, only an empty
        // document with null scheme and company is created, and instance stays null.
        if (uri != null) {
            setUriOfConfigFile(uri);
            readConfigFile(dtslbi, props);

        } else {
            createEmptyMapperDoc(null, null);
        }
    }
    
	/**
	 * Builds a new template that mirrors an existing instance: one mapper context per context, a
	 * clone of each unit, and one mapper fact per fact. When the instance has no facts, it builds
	 * instead a super template with one fact for every non-abstract concept in the DTS. The result
	 * is returned but not written; the caller saves it.
	 */
	public static MapperFileSaveInterface createConfigFile(
			XBRLInstance instance, URI uriConfigFile,
			URI sourceConfigFileRelative, String scheme, String company,
			List<PeriodMapping> periodMapping, XBRLDataSource dataSource)
			throws XBRLSerializationException, MapConfigurationFileException {
		// A null data source is replaced with VoidDataSource, so that createConcepts can call
		// isTupleSourceRequired and pass the source on without null checks. A real source first
		// builds its configuration content, and is given the relative config file only when it
		// says it needs one.
		if (dataSource == null) {
			dataSource = new VoidDataSource();
		} else {
			dataSource.createConfigFileContent();
			if (dataSource.isConfigfileRequired()) {
				dataSource.setConfigFile(sourceConfigFileRelative);
			}
		}
		DTSContainer dts = instance.getContainer();
		Iterator<URI> itDTS;
		try {
			// The instance's DTS references, turned into strings, become the new template's
			// dtsURLs in iteration order.
			itDTS = instance.getInstanceRootNode().getDTSs();
		} catch (XBRLValidationException e1) {
			throw new XBRLSerializationException(
					"There is an internal XBRL Validation Exception", e1);
		}
		List<String> vListUris = new ArrayList<String>();
		while (itDTS.hasNext()) {
			URI uri = itDTS.next();
			vListUris.add(uri.toString());
		}
		Mapper md = new Mapper(scheme, company);
		md.instance = instance;
		md.setUriOfConfigFile(uriConfigFile);
		md.dtsURLs = new String[vListUris.size()];
		vListUris.toArray(md.dtsURLs);
		md.version = MapVersion.V2011;
		md.addSource(dataSource);
		// Every context of the instance is wrapped as a MapperContext. The wrapper's entity scheme
		// and identifier are overwritten with "_", so the template carries no entity data from the
		// source instance.
		Iterator<XBRLContext> itXBRLContext = instance.getInstanceRootNode()
				.getContexts();
		MapperContext mapperContextInstant = null; 
		MapperContext mapperContextDuration = null; 
		// Maps each original context to its mapper copy, so that the fact-driven createConcepts
		// can point every mapper fact at the copy of the context its source fact used.
		Map<XBRLContext, MapperContext> idx2McontextIdx = new HashMap<XBRLContext, MapperContext>();
		while (itXBRLContext.hasNext()) {
			XBRLContext context = itXBRLContext.next();
			MapperContext mapercontext = new MapperContext(context, md);
			idx2McontextIdx.put(context, mapercontext);
			XBRLEntity entity = mapercontext.getEntity();
			entity.setScheme("_");
			entity.setIdentifier("_");
			MapperPeriod period = mapercontext.getPeriod();
			try {
				XBRLPeriod rawPeriod = context.getPeriod();
				String mapFirst = null;
				String mapStart = null;
				String mapEnd = null;
				// The first PeriodMapping whose period equals the raw period wins, because of the
				// break. Example: the raw period is a duration, and the matching mapping holds
				// firstDate "A" and secondDate "B", so start becomes "A" and end becomes "B". An
				// instant takes only firstDate. A forever period matches but supplies no dates.
				if (periodMapping != null) {
					for (PeriodMapping pm : periodMapping) {
						if (pm.period.equals(rawPeriod)) {
							if (!pm.period.isForever()) {
								if (pm.period.isInstant()) {
									mapFirst = pm.firstDate;
								} else {
									mapStart = pm.firstDate;
									mapEnd = pm.secondDate;
								}
							}
							break;
						}
					}
				}
				// Dates are indexed as 0 for the instant date, 1 for start and 2 for end. Any date
				// with no mapping keeps the raw text of the source period, so a null or partial
				// periodMapping still copies every period.
				if (!period.isForever()) {
					if (period.isInstant()) {
						if (mapFirst == null) {
							period.setDate(0, rawPeriod.getRawDate(0));
						} else {
							period.setDate(0, mapFirst);
						}
                    } else if (period.isDuration()) {

						if (mapStart == null) {
							period.setDate(1, rawPeriod.getRawDate(1));
						} else {
							period.setDate(1, mapStart);
						}
						if (mapEnd == null) {
							period.setDate(2, rawPeriod.getRawDate(2));
						} else {
							period.setDate(2, mapEnd);
						}
					}
				}
			} catch (XBRLValidationException e) {
				throw new XBRLSerializationException("Internal error", e);
			}
			md.addContext(mapercontext);
			// Each variable ends up holding the last context of its kind in iteration order. They
			// are used only by the super-template branch, which needs one instant and one duration
			// context to attach to concepts by period type.
			if (period.isDuration()) {
				mapperContextDuration = mapercontext;
			}
			if (period.isInstant()) {
				mapperContextInstant = mapercontext;
			}
        }
        
		{
			Iterator<XBRLUnit> itXBRLUnits = instance.getInstanceRootNode()
					.getUnits();
			XBRLUnit unitDefault = null;
			Map<XBRLUnit, XBRLUnit> mapUnits = new HashMap<XBRLUnit, XBRLUnit>();
			while (itXBRLUnits.hasNext()){
				XBRLUnit xbrlunit = itXBRLUnits.next();
				// Each unit is cloned and registered. mapUnits maps the original to its clone, so
				// numeric facts point at the template's copy. unitDefault ends as the last clone,
				// which the super-template branch gives to every numeric concept.
				unitDefault = xbrlunit.clone();
				md.addUnit(unitDefault, null);
				mapUnits.put(xbrlunit, unitDefault);
			}
			// No facts means a super template is built from the whole DTS. Failure to create the
			// XDT processor (license or validation) is absorbed: both processor and consumer stay
			// null, and every item is then mapped without dimensions.
			if (instance.getInstanceRootNode().size() == 0) {
				XDTProcessor xdtprocessor = null;
				try {
					xdtprocessor = XDTProcessor.create(dts);
				} catch (LicenseVerificationException e) {
					xdtprocessor = null;
				} catch (XBRLValidationException e) {
					xdtprocessor = null;
				}

				XDTInfosetConsumer xdtIC = null;
				if (xdtprocessor != null) {
					xdtIC = new XDTInfosetConsumer(xdtprocessor);
				}
				// Both checks run only after the processor is created, and only in the no-facts
				// case. A fact-bearing instance without instant or duration contexts is accepted.
				if (mapperContextInstant == null) {
					throw new MapConfigurationFileException(
							"The instance document contains no facts.\n"
									+ " In this case, at least one context of type instant must exist for generating a super template.");
				}
				if (mapperContextDuration == null) {
					throw new MapConfigurationFileException(
							"The instance document contains no facts.\n"
									+ " In this case, at least one context of type duration must exist for generating a super template.");
				}
				// Each concept is wrapped as an element reference with minOccurs 0 and unbounded
				// maxOccurs. The particle-driven createConcepts therefore gives every top-level
				// concept multi -1, and factsGeneration emits one fact per available value.
				Iterator<XMLElementDefinition> itConcepts = dts.getConcepts();
				List<XSDParticle> vParticles = new LinkedList<XSDParticle>();
				while (itConcepts.hasNext()) {
					XMLElementDefinition definition = itConcepts.next();
					vParticles.add(new XSDElementRef(definition, 0,
							Integer.MAX_VALUE));
				}
				if (!vParticles.isEmpty()) {
					MapperFacts mFacts = md.getMapperDoc()
							.getOrCreateMapperFacts();
					createConcepts(md, mFacts, vParticles.iterator(),
							mFacts.getFactsMap(), dataSource, unitDefault,
							mapperContextInstant, mapperContextDuration,
							mFacts.getMapIdentifiersSet(), md.allIds,
							xdtprocessor, xdtIC);
				}
			} else {
				// Instance facts are mirrored one for one. Top-level facts get multi -1 and the
				// recursion gives tuple children -2.
				MapperFacts mFacts = md.getMapperDoc().getOrCreateMapperFacts();
				createConcepts(md, mFacts, instance.getInstanceRootNode()
						.iterator(), mFacts.getFactsMap(), dataSource, mFacts
						.getMapIdentifiersSet(), md.allIds, -1, mapUnits,
						idx2McontextIdx);
			}
        }
        
        return md;
    }
    
    public DTSContainer getContainer(){
        if (instance == null){
            return null;
        }
        return instance.getContainer();
    }
    
	/**
	 * Resolves a DTS reference to a loaded document in four steps, stopping at the first hit:
	 * exact taxonomy URI, exact linkbase URI, any taxonomy URI ending with the text, and any
	 * linkbase URI ending with it. Example: "a/b.xsd" matches "file:/x/a/b.xsd" at the suffix
	 * step. The document is then added to the instance root's DTS references; a miss throws
	 * MapException.
	 */
	private static void addSchemaOrLinkbaseToInstance(String dtsref,
			XBRLInstance instance) throws MapException {
        XBRLDocument xbrlDoc = null;
        DTSContainer dtsc = instance.getContainer();
        URI uri;
        try {
            uri = new URI(dtsref);
        } catch (URISyntaxException use) {
            throw new MapException("Configuration file contains an invalid file URL. '" + dtsref + "' " + use.getMessage(), use);
        }
        xbrlDoc = dtsc.getTaxonomyByURI(uri);
        if (xbrlDoc == null) {
            xbrlDoc = dtsc.getLinkbaseByURI(uri);
        }
        if (xbrlDoc == null) {
            Iterator<URI> itTaxonomies = dtsc.getTaxonomyURIs();
            while (xbrlDoc == null && itTaxonomies.hasNext()) {
                uri = itTaxonomies.next();
                if (uri.toString().endsWith(dtsref)) {
                    xbrlDoc = dtsc.getTaxonomyByURI(uri);
                }
            }
            if (xbrlDoc == null) {
                Iterator<URI> itLinkbases = dtsc.getLinkbaseURIs();
                while (xbrlDoc == null && itLinkbases.hasNext()) {
                    uri = itLinkbases.next();
                    if (uri.toString().endsWith(dtsref)) {
                        xbrlDoc = dtsc.getLinkbaseByURI(uri);
                    }
                }
            }
            if (xbrlDoc == null) {
                throw new MapException("File '" + dtsref + "' referenced in configuration file cannot be added to the instance document DTS because it is not loaded into the DTS.");
            }
        }
        instance.getInstanceRootNode().addXBRLDocument(xbrlDoc, null);
    }
    
    /**
     * Fact-driven variant, used when the source instance has facts. It walks the given facts in
     * order. Each item becomes an ITEM mapper fact with the mapped context, the cloned unit (null
     * for non-numeric facts or an unmapped unit) and the given multi. Each tuple becomes a TUPLE
     * mapper fact, and its children are built beneath it with multi -2.
     */
    private static void createConcepts(Mapper md, HasMapperFacts hmfParent, Iterator<XBRLFact> it, Map<String, MapperFact> mMapFacts, XBRLDataSource dataSource, Set<String> vIdentifiers, Set<String> allIdentifiers, int multi, Map<XBRLUnit, XBRLUnit> mapUnits, Map<XBRLContext, MapperContext> idx2McontextIdx) throws MapConfigurationFileException{
        
        // A null set is replaced by a set local to this call; identifiers collected in it are not
        // seen by the caller.
        if (vIdentifiers == null){
            vIdentifiers = new HashSet<String>();
        }
        
        while (it.hasNext()) {
            XBRLFact fact = it.next();
            String identifier = getIdentifier(fact.getElementDefinition(), vIdentifiers, allIdentifiers);
            // Non-null identifiers are put into mMapFacts, so a later fact with the same
            // identifier replaces the earlier entry in the map. Every fact is still added to its
            // parent.
            if (fact instanceof XBRLFactItem) {
                XBRLUnit unit = null;
                if (fact instanceof XBRLFactNumeric) {
                    unit = mapUnits.get(((XBRLFactNumeric) fact).getUnit());
                    
                }
                MapperFact mFact = new MapperFact(md, MapperFact.Type.ITEM); // mitem
                mFact.setMapperParent(hmfParent); // mitem
                mFact.setSource(dataSource);
                mFact.setContext(idx2McontextIdx.get(((XBRLFactItem)fact).getContext()));
                mFact.setMapIdentifier(identifier);
                mFact.setConcept(fact.getElementDefinition()); // mitem
                mFact.setUnit(unit); // mitem
                mFact.setMulti(multi);
                if (identifier != null) {
                    mMapFacts.put(identifier, mFact);
                }
                hmfParent.addFact(mFact); // mitem
                continue;
            }
            // A tuple gets the data source and an identifier only when the source requires tuple
            // sources; otherwise both are null and the tuple is left out of mMapFacts.
            if (fact instanceof XBRLFactTuple) {
                MapperFact mFact = new MapperFact(md, MapperFact.Type.TUPLE); // mtuple
                mFact.setMapperParent(hmfParent); // mtuple
                mFact.setSource(dataSource.isTupleSourceRequired() ? dataSource
                        : null);
                mFact.setMapIdentifier(dataSource.isTupleSourceRequired()? identifier:null); // mtuple
                mFact.setConcept(fact.getElementDefinition()); // mtuple
                mFact.setMulti(multi);
                hmfParent.addFact(mFact); // mtuple
                if (dataSource.isTupleSourceRequired() && identifier != null) {
                    mMapFacts.put(identifier, mFact);
                }
                // Children of a tuple get multi -2 ("Single"). factsGeneration allows that value
                // only while a tuple's action recorder is on the stack, which holds for tuple
                // children.
                createConcepts(md, mFact, ((XBRLFactTuple) fact).iterator(),
                        mMapFacts, dataSource, vIdentifiers, allIdentifiers,
                        -2, mapUnits, idx2McontextIdx);
                continue;
            }
        }
    }
    
    /**
     * Create concepts for the mapping
     * @param md Mapping of the concept
     * @param hmfParent Parent Mfacts
     * @param it iterator with the concepts list
     * @param mMapFacts Map of concepts
     * @param dataSource Datasource used for mapping
     * @param unit Unit to be used on the concept
     * @param mapperContextInstant Instant context
     * @param mapperContextDuration Duration context
     * @param vIdentifiers Set of identifiers in the section
     * @param allIdentifiers Set of identifiers in the whole mapping
     * @param xdtprocessor XDT processor, may be null
     * @param consumer XDT infoset consumer, may be null
     * @throws MapConfigurationFileException 
     */
	private static void createConcepts(Mapper md, HasMapperFacts hmfParent,
			Iterator<XSDParticle> it, Map<String, MapperFact> mMapFacts,
			XBRLDataSource dataSource, XBRLUnit unit,
			MapperContext mapperContextInstant,
			MapperContext mapperContextDuration, Set<String> vIdentifiers,
			Set<String> allIdentifiers, XDTProcessor xdtprocessor,
			XDTInfosetConsumer consumer) throws MapConfigurationFileException {

		// Particle-driven variant for super templates. It skips abstract elements. Items become
		// facts, split per dimensional combination when XDT data exists. Tuples become facts whose
		// children are built from their content model. Bare compositions are flattened into the
		// current parent, and a composition of type 1 keeps only its first particle.
		while (it.hasNext()) {
			XSDParticle particle = it.next();
			if (particle instanceof XSDElementRef) {
				XSDElementRef elementRef = (XSDElementRef) particle;
				XMLElementDefinition definition = elementRef
						.getElement();
				if(definition.isAbstract()){
				    continue;
				}
				// Unbounded maxOccurs gives -1 (one fact per value). Any other value is used as
				// multi, and factsGeneration then reads the value at index multi-1. Example:
				// maxOccurs 1 gives multi 1 and reads value 0; maxOccurs 3 reads value 2.
				int multi = -2;
				if (particle.getMaxoccurs() == Integer.MAX_VALUE) {
					multi = -1;
				} else {
					multi = particle.getMaxoccurs();
				}
				if (definition instanceof XBRLItem) {
					XBRLItem item = (XBRLItem) definition;
					XBRLUnit unitItem = unit;
					// Only numeric items keep the unit passed in; every other item gets a null
					// unit.
					if (!item.isNumeric()){
                        unitItem = null; //No units for non numeric types
                    }
					// The context follows the item's period type. An item whose period type is
					// neither instant nor duration gets a null context.
					MapperContext mContext = null;
					if (XBRLItem.PeriodType.INSTANT.equals(item
							.getPeriodType())) {
						mContext = mapperContextInstant;
					} else if (XBRLItem.PeriodType.DURATION.equals(item
								.getPeriodType())) {
						mContext = mapperContextDuration;
					}
					// The primary item is looked up only when a consumer exists. A null consumer
					// or a missing entry sends the item down the plain path.
					XDTDimensionalPrimaryItem primaryItem = consumer == null ? null : consumer
							.getPrimaryItem(definition.getQName());
					if (xdtprocessor == null || primaryItem == null) {
					    //No XDT declared for this item
                        String identifier = getIdentifier(definition,
								vIdentifiers, allIdentifiers);
                        MapperFact mFact = new MapperFact(md,MapperFact.Type.ITEM); // mitem
                        mFact.setMapperParent(hmfParent);
                        mFact.setSource(dataSource);
                        mFact.setContext(mContext);
                        mFact.setMapIdentifier(identifier);
                        mFact.setConcept(definition); // mitem
                        mFact.setUnit(unitItem); // mitem
                        mFact.setMulti(multi);
                        if (identifier != null) {
                        	mMapFacts.put(identifier, mFact);
                        }
                        hmfParent.addFact(mFact);
					} else {
						// Scenario combinations are handled first (container type 4) and segment
						// combinations second (type 3). Each valid combination adds its own fact
						// with its own new context. Only when both yield zero facts is the item
						// mapped once without dimensions.
						int combinations = 0;
						//
						// First scenario 
						//
						if(primaryItem != null){
							Collection<XDTValidCombinationSet> scenarioCombinations = primaryItem.getScenarioCombinations();
							combinations += resolveDimensionsInDimensionsContainer(
									md, hmfParent, scenarioCombinations, 4,
									definition.getContainer(), definition,
									vIdentifiers, allIdentifiers,
									dataSource, unitItem, multi, mContext,
									mMapFacts);
						}
						//
						// Now the segments 
						//
						if(primaryItem != null){
							Collection<XDTValidCombinationSet> segmentCombiantons = primaryItem.getSegmentCombinations();
							combinations += resolveDimensionsInDimensionsContainer(
									md, hmfParent, segmentCombiantons, 3,
									definition.getContainer(), definition,
									vIdentifiers, allIdentifiers,
									dataSource, unitItem, multi, mContext,
									mMapFacts);
						}
						if(combinations == 0){
							// primary item does not have any xdt declared. Deal with it as typical element
                            String identifier = getIdentifier(definition,
                                    vIdentifiers, allIdentifiers);
                            MapperFact mFact = new MapperFact(md, MapperFact.Type.ITEM); // mitem
                            mFact.setMapperParent(hmfParent);
                            mFact.setSource(dataSource);
                            mFact.setContext(mContext);
                            mFact.setMapIdentifier(identifier);
                            mFact.setConcept(definition); // mitem
                            mFact.setUnit(unitItem); // mitem
                            mFact.setMulti(multi);
                            if (identifier != null) {
                                mMapFacts.put(identifier, mFact);
                            }
                            hmfParent.addFact(mFact);
						}
					}
				} else if (definition instanceof XBRLTuple) {
					XBRLTuple tuple = (XBRLTuple) definition;
					String identifier = getIdentifier(definition,
							vIdentifiers, allIdentifiers);
					// Each branch of this switch registers the tuple's identifier. In type 1,
					// every tuple copy carries the same identifier, so mMapFacts keeps the last
					// one.
					XSDComposition composition =tuple.getType().getComposition();
					// composition types 0 and 2 map all children, type 1 maps each child in its own tuple
					 switch(composition.getType()){
					 case 0:
						case 2:
							MapperFact mFact = new MapperFact(md,
									MapperFact.Type.TUPLE);
							mFact.setMapperParent(hmfParent);
							mFact.setSource(dataSource);
							mFact.setMapIdentifier(identifier); // mtuple
							mFact.setConcept(definition); // mtuple
							mFact.setMulti(multi);
							if (identifier != null) {
								mMapFacts.put(identifier, mFact);
							}
							hmfParent.addFact(mFact); // mtuple
							createConcepts(md, mFact, composition
									.iterator(), mMapFacts, dataSource,
									unit, mapperContextInstant,
									mapperContextDuration, vIdentifiers,
									allIdentifiers, xdtprocessor, consumer);
							break;
						case 1:
							// One tuple fact is created per child particle, and each child is
							// built alone beneath its own tuple. Example: a type-1 tuple with
							// three children yields three tuple facts with one child each.
							Iterator<XSDParticle> it2 =composition.iterator();
							while (it2.hasNext()) {
								mFact = new MapperFact(md,
										MapperFact.Type.TUPLE);
								mFact.setMapperParent(hmfParent);
								mFact.setSource(dataSource);
								mFact.setMapIdentifier(identifier); // mtuple
								mFact.setConcept(definition); // mtuple
								mFact.setMulti(multi);
								if (identifier != null) {
									mMapFacts.put(identifier, mFact);
								}
								hmfParent.addFact(mFact); // mtuple
								XSDParticle particleChoice = it2.next();
                                List<XSDParticle> vParticles = new LinkedList<XSDParticle>();
                                vParticles.add(particleChoice);
                                createConcepts(md, mFact, vParticles
                                        .iterator(), mMapFacts, dataSource,
                                        unit, mapperContextInstant,
                                        mapperContextDuration, vIdentifiers,
                                        allIdentifiers, xdtprocessor, consumer);
							}
							break;
						default:
					}	
				}
			}
            // A nested composition adds no fact of its own. Types 0 and 2 pour all their particles
            // into the current parent. Type 1 builds only its first particle, and an empty
            // composition is skipped.
            if (particle instanceof XSDComposition) {
                XSDComposition composition = (XSDComposition) particle;
                 
                switch (composition.getType()) {
                case 0:
                case 2:
                    createConcepts(md, hmfParent, composition.iterator(),
                            mMapFacts, dataSource, unit,
                            mapperContextInstant, mapperContextDuration,
                            vIdentifiers, allIdentifiers, xdtprocessor,
                            consumer);
                    break;
                case 1:
                    Iterator<XSDParticle> it2 =composition.iterator(); 
                    if (!it2.hasNext()) {
                        continue;
                    }
                    List<XSDParticle> vParticles = new LinkedList<XSDParticle>();
                    // A fresh iterator is taken, but it yields the same first particle that the
                    // emptiness check saw.
                    vParticles.add(composition.iterator().next());
                    createConcepts(md, hmfParent, vParticles.iterator(),
                            mMapFacts, dataSource, unit, mapperContextInstant,
                            mapperContextDuration, vIdentifiers,
                            allIdentifiers, xdtprocessor, consumer);
                    break;
                default:
                }
            }
        }
    }
        
        
	/**
	 * Builds one item fact per valid combination and returns how many it built. Each combination
	 * gets a clone of mContext registered on the mapper. The scenario (type 4) or entity segment
	 * (any other type) of that clone is created if missing. A comment records whether the
	 * hypercube is open or closed, and one fragment per dimension head is added: the explicit
	 * member for explicit dimensions, or a fixed sample string for typed ones.
	 */
	private static int resolveDimensionsInDimensionsContainer(Mapper md,
			HasMapperFacts hmfParent, Collection<XDTValidCombinationSet> scenario,
			int dimensionsType, DTSContainer dts,
			XMLElementDefinition definition, Set<String> vIdentifiers,
			Set<String> allIdentifiers, XBRLDataSource dataSource,
			XBRLUnit unit, int multi, MapperContext mContext,
			Map<String, MapperFact> mMapFacts)
	throws MapConfigurationFileException {
		Iterator<XDTValidCombinationSet> it = scenario.iterator();
		int i = 0;
		while(it.hasNext()){
			XDTValidCombinationSet validCombination = it.next();
			MapperContext newContext = mContext.clone();
			md.addContext(newContext);
			XBRLDimensionsContainer dimesnionsContainer = null;
			if(dimensionsType == 4)	{// SCENARIO = 4 -- SEGMENT = 3
				dimesnionsContainer = newContext.getScenario();
				if(dimesnionsContainer == null){
					dimesnionsContainer = XBRLScenario.make(dts);
					newContext.setScenario((XBRLScenario) dimesnionsContainer);
				}
			} else {
				dimesnionsContainer  = newContext.getEntity().getSegment();
				if(dimesnionsContainer == null){
					dimesnionsContainer = XBRLSegment.make(dts);
					newContext.getEntity().setSegment((XBRLSegment) dimesnionsContainer);
				}				
			}
            String closeOrOpen = "closed";
            closeOrOpen = validCombination.isOpen()? "open":closeOrOpen;
			dimesnionsContainer.addComment(" Hypercube is "+ closeOrOpen +" ");
			Iterator<XDTCombinationItemHead> heads = validCombination.iterator();
			while(heads.hasNext()){
				XDTCombinationItemHead head = heads.next();
				XMLFragment fragment = null;
				if(head instanceof XDTCombinationItemExplicit){
					XDTCombinationItemExplicit explicit = (XDTCombinationItemExplicit)head;
					fragment = XDTProcessor.getExplicitDimFragment(dts, head.getDimensionName(), explicit.getValue());
					dimesnionsContainer.addContent(fragment);	
				} else if(head instanceof XDTCombinationItemImplicit) {
					// Typed dimensions get this fixed text as their value; the template only needs
					// a well-formed member to show the dimension.
					String someString = new String("sample typed dimension value");
                    XdmAtomicValue xdmValue = new XdmAtomicValue(someString);
                    fragment = XDTProcessor.getTypedDimFragment(dts, head.getDimensionName(), xdmValue);
					dimesnionsContainer.addContent(fragment);
				}
			}
			
			
			String identifier = getIdentifier(definition,
					vIdentifiers, allIdentifiers);
			MapperFact mFact = new MapperFact(md,MapperFact.Type.ITEM); // mitem
			mFact.setMapperParent(hmfParent);
			mFact.setSource(dataSource);
			mFact.setContext(newContext);
			mFact.setMapIdentifier(identifier);
			mFact.setConcept(definition); // mitem
			mFact.setUnit(unit); // mitem
			mFact.setMulti(multi);
			if (identifier != null) {
				mMapFacts.put(identifier, mFact);
			}
			hmfParent.addFact(mFact);
			i++;
		}
		return i;
	}
    
	/**
	 * Stores a new URI built from the text of the argument, and pushes it into the mapper document
	 * if one exists. When the URI constructor calls this, the document may not exist yet, which is
	 * why readConfigFile sets it on the document again later.
	 */
	public void setUriOfConfigFile(final URI u) {
		this.uriOfConfigFile = URI.create(u.toString());
		MapperDoc md = this.getMapperDoc();
        if (md != null){
            md.setUriOfConfigFile(this.uriOfConfigFile);
        }
	}

	/**
	 * Migrates the template to the target DTS of the versioning report. The new Mapper gets a copy
	 * of the context map, but shares the unit map and the mapper document object with this one.
	 * Its instance is built on the target DTS. migrate fills its facts and writes one report table
	 * per fact. The new template is saved at the relative URI resolved against this file's
	 * absolute location, and the report at fileResult resolved the same way. Checked failures are
	 * printed, not thrown.
	 */
	public void migrateConfigFile(final XBRLInstance at,
			final URI fileResult, final URI relativeMapperUri) {
		try {
			DTSContainer ds = at.getContainer();
			VlVersioningProcessor vlp = new VlVersioningProcessor(null, null, at);
			Mapper m = new Mapper(this.getScheme(), this.getCompany());
			URI uriOfBaseConfigFile = URITools.makeAbsolute(null,
					this.uriOfConfigFile);
			m.setUriOfConfigFile(uriOfBaseConfigFile.resolve(relativeMapperUri));
			m.htContexts = this.htContexts == null ? null : new HashMap<>(this.htContexts);
			m.htUnits = this.htUnits;
			m.mapperDoc = this.mapperDoc;
			m.instance = new XBRLInstance(vlp.getComparator().getToDTS());
			XMLFragment html = new XMLFragment(ds, "html", xhtmlNs);
			XMLDocumentImpl document = new XMLDocumentImpl(html);
			XMLFragment head = new XMLFragment(ds,"head", xhtmlNs);
			html.addChild(head);
			XMLFragment node = new XMLFragment(ds,"title", xhtmlNs);
			node.setValue("Automatic migration report");
			head.addChild(node);
			String style = "table { \n\tbackground: #FFFFFF; \n\tborder-bottom: solid; \n\tborder-top: solid; \n\tborder-top-width: thin; \n\tborder-color: #000000; \n\tborder-width: 1px; \n\tborder-collapse: collapse; \n\tfont-family : sans-serif; \n\tfont-size: big; \n\tcolor: #404040; \n} \nth { \n\tbackground: #FFD700; \n\tborder-right: thin; \n\tborder-left: thin; \n\tfont-weight: bold; \n}";
			node = new XMLFragment(ds,"style", xhtmlNs);
			node.addAttribute("type", "text/css");
			node.setValue(style);
			head.addChild(node);
			XMLFragment body = new XMLFragment(ds,"body", xhtmlNs);
			html.addChild(body);
			node = new XMLFragment(ds,"h1", xhtmlNs);
			node.setValue("Migration report");
			body.addChild(node);
			node = new XMLFragment(ds,"table", xhtmlNs);
			body.addChild(node);
			XMLFragment tbody = new XMLFragment(ds,"tbody", xhtmlNs);
			node.addChild(tbody);
			XMLFragment tr = new XMLFragment(ds,"tr", xhtmlNs);
			tbody.addChild(tr);
			XMLFragment th = new XMLFragment(ds,"th", xhtmlNs);
			th.setValue("From DTS:");
			tr.addChild(th);
			XMLFragment td = new XMLFragment(ds,"td", xhtmlNs);
			td.setValue(vlp.getComparator().getFromDTS().getRootURI().toString());
			tr.addChild(td);
			tr = new XMLFragment(ds,"tr", xhtmlNs);
			tbody.addChild(tr);
			th = new XMLFragment(ds,"th", xhtmlNs);
			th.setValue("To DTS:");
			tr.addChild(th);
			td = new XMLFragment(ds,"td", xhtmlNs);
			td.setValue(vlp.getComparator().getToDTS().getRootURI().toString());
			tr.addChild(td);
			// The timestamp uses ISO-like local time with milliseconds and a numeric zone offset,
			// for example 2020-01-31T13:45:00.123+0100.
			Date d = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			node = new XMLFragment(ds,"h3", xhtmlNs);
			node.setValue("Date executed: " + sdf.format(d));
			body.addChild(node);
			// The counters are reset so that a second migration on the same Mapper does not add to
			// the first one's statistics.
			totalConcepts = 0;
			totalSuccess = 0;
			totalSuccessWithWarnings = 0;
			totalNotSuccess = 0;
			XMLFragment table = new XMLFragment(ds,"table", xhtmlNs);
			body.addChild(table);
			tbody = new XMLFragment(ds,"tbody", xhtmlNs);
			table.addChild(tbody);
			tr = new XMLFragment(ds,"tr", xhtmlNs);
			tbody.addChild(tr);
			th = new XMLFragment(ds,"th", xhtmlNs);
			th.setValue("Statistics about the migration process");
			tr.addChild(th);
			tr = new XMLFragment(ds,"tr", xhtmlNs);
			tbody.addChild(tr);
			// The three statistic cells are created empty here and filled after migrate has
			// counted, since their percentages depend on the totals.
			XMLFragment tdSuccess = new XMLFragment(ds,"td", xhtmlNs);
			tr.addChild(tdSuccess);
			tr = new XMLFragment(ds,"tr", xhtmlNs);
			tbody.addChild(tr);
			XMLFragment tdSuccessWithWarnings = new XMLFragment(ds,"td", xhtmlNs);
			tr.addChild(tdSuccessWithWarnings);
			tr = new XMLFragment(ds,"tr", xhtmlNs);
			tbody.addChild(tr);
			XMLFragment tdNotSuccess = new XMLFragment(ds,"td", xhtmlNs);
			tr.addChild(tdNotSuccess);
			MapperFacts mFacts = mapperDoc.getFacts();
			migrate(mFacts == null ? new EmptyIterator<MapperFact>(): mFacts.getChildrenFacts(), vlp,
					mFacts == null ? new LinkedList<MapperFact>() : mFacts.getFactsList(), body, m.getMapperDoc()
							.getOrCreateMapperFacts());
			// Each figure is a share of totalConcepts, truncated by the int cast. Example: 2
			// successes out of 3 concepts gives 66.67, shown as 66.
			tdSuccess.setValue((int) (totalSuccess / totalConcepts * 100) + "% of the concepts were successfully migrated");
			tdSuccessWithWarnings.setValue((int) (totalSuccessWithWarnings / totalConcepts * 100) + "% of the concepts were successfully migrated with warnings");
			tdNotSuccess.setValue((int) (totalNotSuccess / totalConcepts * 100) + "% of the concepts were not successfully migrated");
			m.save();
			File resfile = new File(uriOfBaseConfigFile.resolve(fileResult));
			XMLTools.saveDocumentFile(resfile, document);
		} catch (DTSDiscoveryException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (LicenseVerificationException e) {
			e.printStackTrace();
		} catch (MapConfigurationFileException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * pack runs first inside a progress section of weight 30, then the static save runs inside one
     * of weight 99. Each section is opened and closed only when a progress bar is given.
     */
    public void save(final DTSLoadingBarInterface dtslbi) throws XBRLSerializationException, MapConfigurationFileException {
        if (dtslbi != null) dtslbi.startProgressSection(30);

        pack(dtslbi);
        
        if (dtslbi != null) dtslbi.endProgressSection();
        
        if (dtslbi != null) dtslbi.startProgressSection(99);
        save(this, dtslbi);
        if (dtslbi != null) dtslbi.endProgressSection();
        
    }
    
    public void save() throws XBRLSerializationException, MapConfigurationFileException {
        save((DTSLoadingBarInterface)null);
    }

    /**
     * Same as the two-argument save with no progress bar; it does not call pack, unlike the
     * instance save methods.
     */
    public static void save(final MapperFileSaveInterface mfsi) throws XBRLSerializationException{
        save(mfsi, null);
    }
    
	/**
	 * Writes the template in four steps. It sets xsi:schemaLocation on the root from
	 * collectSchemaLocationSchemas. It has each data source that needs a config file save it; a
	 * MapException or MapConfigurationFileException from one becomes an XBRLSerializationException
	 * naming the source key. It fills an empty DTS section from getDtsURLs. Then it commits the
	 * document and writes it to getUriOfConfigFile. A missing document or an IOException also
	 * fails with XBRLSerializationException.
	 */
	public static void save(final MapperFileSaveInterface mfsi,
	        final DTSLoadingBarInterface dtslbi) throws XBRLSerializationException {

		if (dtslbi != null) {
			dtslbi.setMessage("Start of store process", "Saving XBRLT file");
			dtslbi.setValue(1);
		}
		QName xsiSchemaLocation = new QName(
				"http://www.w3.org/2001/XMLSchema-instance",
				"schemaLocation", "xsi");
		mfsi.getMapperDoc().getRootNode().addAttribute(
				xsiSchemaLocation,
				collectSchemaLocationSchemas(mfsi, new LinkedHashSet<SchemalocationItem>()));
		Iterator<String> itSources = mfsi.getSourceKeys().iterator();
		if (itSources.hasNext()) {
			while (itSources.hasNext()) {
				String key = itSources.next();
				try {
					XBRLDataSource source = mfsi.getSourceForKey(key);
					if (source.isConfigfileRequired()) {
						if (dtslbi != null) {
							dtslbi.setMessage("Processing data source: " + key,
									"Saving XBRLT file");
						}
						source.save(mfsi);
					}
				} catch (final MapException e) {
					throw new XBRLSerializationException(
							"The configuration file for data source " + key
									+ " has not been properly initialized");
				} catch (final MapConfigurationFileException e) {
					throw new XBRLSerializationException(
							"The configuration file for data source " + key
									+ " has not been properly initialized");
				}
			}
		}

		if (dtslbi != null) {
			dtslbi.setMessage("Adding files in the DTS", "Saving XBRLT file");
			dtslbi.setValue(20);
		}

		Iterator<String> itDts = new ArrayIterator<String>(mfsi.getDtsURLs());
		if (itDts.hasNext()) {
			MapperDts mDts = mfsi.getMapperDoc().getDts();

			// DTS files are added only when the section is empty, so a template read from disk
			// keeps its existing map:file entries and no duplicates are written.
			if (mDts.getNumberOfElements() == 0) {
				while (itDts.hasNext()) {
					String dtsUrl = itDts.next();
					URI uri = URI.create(dtsUrl);
					mDts.addFile(new MapperFile(mDts.getContainer(), uri.toString()));
				}

			}
		}

		MapperDoc docM = mfsi.getMapperDoc();
		if (docM != null) {
			docM.commit();
			try {
				XMLTools.saveDocumentFile(
						new File(mfsi.getUriOfConfigFile()), docM
								.getXMLDocumentImpl());
				if (dtslbi != null) {
					dtslbi.setMessage("Saving generated template file",
							"Saving XBRLT file");
					dtslbi.setValue(100);
				}
			} catch (IOException e) {
				throw new XBRLSerializationException(
						"Saving the mapper configuration file.", e);
			}
		} else {
			throw new XBRLSerializationException(
					"No mapper document to save!");
		}
	}

	/**
	 * Builds the xsi:schemaLocation value as space-separated "namespace location" pairs. A
	 * LinkedHashSet keeps the mapper schema first when the root is in the newer namespace,
	 * followed by the namespaces of every element in each context's segment and scenario. Items
	 * count as equal by namespace alone, so the first location found for a namespace is the one
	 * kept.
	 */
	private static String collectSchemaLocationSchemas(
			MapperFileSaveInterface mfsi, Set<SchemalocationItem> set) {
		MapperRootNode rootNode = mfsi.getMapperDoc().getRootNode();
		SchemalocationItem item = new SchemalocationItem();
		if (rootNode.getNodeName().getNamespaceURI().equals(
				MapNamespaceResolver.mapperNs4)) {
			item.namespace = MapNamespaceResolver.mapperNs4;
			item.uri = URI.create(mappingSchemaURI4);
			set.add(item);
		}
		Iterator<MapperContext> itContexts = mfsi.getContexts().iterator();
		while (itContexts.hasNext()) {
			MapperContext context = itContexts.next();
			XBRLSegment segment = context.getEntity().getSegment();
			if (segment != null) {
				prepareSchemaLocation(mfsi, segment.getElements(), set);
			}
			XBRLScenario scenario = context.getScenario();
			if (scenario != null) {
				prepareSchemaLocation(mfsi, scenario.getElements(), set);
			}
		}
		StringBuilder sb = new StringBuilder();
		int counter = 0;
		for (SchemalocationItem itemAux : set) {
			if (counter > 0) {
				sb.append(" ");
			}
			sb.append(itemAux.serialize(mfsi));
			counter++;
		}
		return sb.toString();
	}

	private static void prepareSchemaLocation(MapperFileSaveInterface mfsi,
			Iterator<XMLFragment> it, Set<SchemalocationItem> set) {

		while (it.hasNext()) {
			XMLFragment node = it.next();
			prepareSchemaLocation(mfsi, node, set);
		}
	}

	/**
	 * Recurses through named nodes only; a node whose name is null is skipped together with its
	 * whole subtree.
	 */
	private static void prepareSchemaLocation(MapperFileSaveInterface mfsi,
			XMLFragment node, Set<SchemalocationItem> set) {

		QName qname = node.getNodeName();
		if (qname != null) {
			processQName(mfsi, qname, set);
			prepareSchemaLocation(mfsi, node.getElements(), set);
		}
	}

	/**
	 * Process Qname and adds the qname to the set
	 * 
	 * @param mfsi
	 *            Mapper file save interface
	 * @param qname
	 *            Element QName
	 * @param set
	 *            Set of Qnames
	 */
	private static void processQName(MapperFileSaveInterface mfsi,
			QName qname, Set<SchemalocationItem> set) {
		// A namespace already in the set is not looked up again. The first taxonomy in the DTS
		// with that namespace supplies the location. Otherwise the configuration's schema URI
		// resolver is asked, and the system id of its first result is used. A namespace with no
		// location is not added, so it never appears in schemaLocation.
		SchemalocationItem item = new SchemalocationItem();
		item.namespace = qname.getNamespaceURI();
		item.uri = null;
		if (!set.contains(item)) {
			Iterator<XBRLTaxonomy> itTaxonomies = mfsi.getContainer()
					.getTaxonomyByNamespaceInDts(item.namespace);
			if (itTaxonomies.hasNext()) {
				XBRLTaxonomy xbrlTaxonomy = itTaxonomies.next();
				item.uri = xbrlTaxonomy.getDocumentURI();
			} else {
				DTSContainer ds = mfsi.getContainer();
				try {
                    EnterpriseConfiguration configuration = (EnterpriseConfiguration) ds.getConfiguration().getUnderlyingConfiguration();
					Source[] src = configuration.getSchemaURIResolver().resolve(item.namespace, null, new String[0]);
					if (src != null && src.length > 0) {
						try {
							item.uri = new URI(src[0].getSystemId());
						} catch (URISyntaxException e) {
							item.uri = null;
						}
					}
				} catch (XPathException e) {
					item.uri = null;
				}
			}
			if (item.uri != null) {
				set.add(item);
			}
		}
	}

	/**
	 * hashCode and equals look only at namespace and ignore uri, so a set of these holds at most
	 * one location per namespace.
	 */
	private static class SchemalocationItem {
		String namespace;
		URI uri;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((namespace == null) ? 0 : namespace.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof SchemalocationItem))
				return false;
			SchemalocationItem other = (SchemalocationItem) obj;
			if (namespace == null) {
				if (other.namespace != null)
					return false;
			} else if (!namespace.equals(other.namespace))
				return false;
			return true;
		}

		/**
		 * The location is made relative to the mapper file where URITools allows it, so the saved
		 * file stays valid when moved with its schemas.
		 */
		public String serialize(MapperFileSaveInterface mfsi) {
			StringBuilder sb = new StringBuilder();

			sb.append(namespace);
			sb.append(" ");
			URI localuri = URITools.relativizeMore(mfsi
					.getUriOfConfigFile(), uri);
			sb.append(localuri.toString());
			return sb.toString();
		}

		@Override
		public String toString() {
			return namespace + " " + uri;
		}
	}

	/**
	 * Writes one report table per mapper fact, with its concept, type, position, identifier and
	 * the full versioning history. It then reads migrationPossibilities: 0 (success) and 2
	 * (success with warnings) add a copy of the fact, carrying the new concept, to lmfResult and
	 * recurse into the children; 1 only marks failure. Children of a failed fact are neither
	 * counted nor reported.
	 */
	private void migrate(Iterator<MapperFact> it, VlVersioningProcessor vlp,
			List<MapperFact> lmfResult, XMLFragment parent, HasMapperFacts hmf) {
		XMLFragment node = null;
		try {
			DTSContainer ds = parent.getContainer();
			while (it.hasNext()) {
				MapperFact mfFrom = it.next();
				totalConcepts++;
				QName concept = mfFrom.getConcept();
				node = new XMLFragment(ds,"p", xhtmlNs);
				parent.addChild(node);
				node = new XMLFragment(ds,"table", xhtmlNs);
				parent.addChild(node);
				XMLFragment tbody = new XMLFragment(ds,"tbody", xhtmlNs);
				node.addChild(tbody);
				XMLFragment tr = new XMLFragment(ds,"tr", xhtmlNs);
				tbody.addChild(tr);
				XMLFragment td = new XMLFragment(ds,"th", xhtmlNs);
				td.setValue("Concept:");
				tr.addChild(td);
				td = new XMLFragment(ds,"td", xhtmlNs);
				td.setValue(concept.toString());
				tr.addChild(td);
				tr = new XMLFragment(ds,"tr", xhtmlNs);
				tbody.addChild(tr);
				td = new XMLFragment(ds,"th", xhtmlNs);
				td.setValue("Type:");
				tr.addChild(td);
				td = new XMLFragment(ds,"td", xhtmlNs);
				td.setValue(mfFrom.getConceptElement() instanceof XBRLItem ? "Item"
						: (mfFrom.getConceptElement() instanceof XBRLTuple ? "Tuple"
								: "Unknown"));
				tr.addChild(td);
				tr = new XMLFragment(ds,"tr", xhtmlNs);
				tbody.addChild(tr);
				td = new XMLFragment(ds,"th", xhtmlNs);
				td.setValue("Position:");
				tr.addChild(td);
				td = new XMLFragment(ds,"td", xhtmlNs);
				td.setValue(mfFrom.getConceptElement() instanceof XBRLTuple ? ("Tuple" + ((XBRLTuple) mfFrom
						.getConceptElement()).getQName().toString())
						: (mfFrom.getMapperParent() instanceof XBRLInstance ? "Instance document"
								: "Unknown"));
				tr.addChild(td);
				tr = new XMLFragment(ds,"tr", xhtmlNs);
				tbody.addChild(tr);
				td = new XMLFragment(ds,"th", xhtmlNs);
				td.setValue("Identifier:");
				tr.addChild(td);
				td = new XMLFragment(ds,"td", xhtmlNs);
				td.setValue(mfFrom.getMapIdentifier());
				tr.addChild(td);
				tr = new XMLFragment(ds,"tr", xhtmlNs);
				tbody.addChild(tr);
				td = new XMLFragment(ds,"th", xhtmlNs);
				td.setValue("History:");
				tr.addChild(td);
				td = new XMLFragment(ds,"td", xhtmlNs);
				tr.addChild(td);
				// The report ties the concept to its assignments, each assignment to its actions
				// and each action to its events; the nested loops below write a table row at every
				// level.
				ConceptActivityReport cas = vlp.whatHappendedTo(concept);

				XMLFragment table = new XMLFragment(ds,"table", xhtmlNs);
				td.addChild(table);
				tbody = new XMLFragment(ds,"tbody", xhtmlNs);
				table.addChild(tbody);

				Iterator<Assignment> assignments = cas.getAssignments();
				while (assignments.hasNext()) {
					Assignment assignment = assignments.next();
					tr = new XMLFragment(ds,"tr", xhtmlNs);
					tbody.addChild(tr);
					td = new XMLFragment(ds,"th", xhtmlNs);
					td.setValue("Assignment:");
					tr.addChild(td);
					td = new XMLFragment(ds,"td", xhtmlNs);
					tr.addChild(td);
					Iterator<String> itAssignmentText = assignment.getText();
					StringBuilder sb = new StringBuilder();
					while (itAssignmentText.hasNext()) {
						sb.append(itAssignmentText.next());
						sb.append("\n");
					}
					td.setValue(sb.toString().trim());
					tr = new XMLFragment(ds,"tr", xhtmlNs);
					tbody.addChild(tr);
					td = new XMLFragment(ds,"th", xhtmlNs);
					td.setValue("Categories:");
					tr.addChild(td);
					td = new XMLFragment(ds,"td", xhtmlNs);
					tr.addChild(td);
					sb = new StringBuilder();
					if (assignment.isBusiness()) {
						sb.append("Business ");
					}
					if (assignment.isTechnical()) {
						sb.append("Technical ");
					}
					if (assignment.isErratum()) {
						sb.append("Erratum ");
					}
					td.setValue(sb.toString().trim());
					Iterator<Action> actions = cas.getActions(assignment);
					while (actions.hasNext()) {
						Action action = actions.next();
						tr = new XMLFragment(ds,"tr", xhtmlNs);
						tbody.addChild(tr);
						td = new XMLFragment(ds,"th", xhtmlNs);
						td.setValue("Action:");
						tr.addChild(td);
						td = new XMLFragment(ds,"td", xhtmlNs);
						tr.addChild(td);
						sb = new StringBuilder();
						// The loop body is empty; the update clause appends each trimmed action
						// text followed by a space, so the cell ends with a trailing space.
						for (Iterator<String> iter = action.getText(); iter.hasNext(); sb.append(iter.next().trim()).append(" "))
							;
						td.setValue(sb.toString());
						Iterator<Event> events = cas.getEvents(action);
						while (events.hasNext()) {
							Event event = events.next();
							// Only the first-child chain of each event is followed. Example: an
							// event with two children prints the event, then its first child, then
							// that child's first child, and the second child is never shown.
							while (event != null){
							XMLFragment tr2 = new XMLFragment(ds,"tr", xhtmlNs);
							tbody.addChild(tr2);
							XMLFragment th2;
							th2 = new XMLFragment(ds,"th", xhtmlNs);
							th2.setValue("Other:");
							tr2.addChild(th2);
							XMLFragment td2 = new XMLFragment(ds,"td", xhtmlNs);
							tr2.addChild(td2);
							td2.setValue(event.toString());
							if (event.getChildren() != null && event.getChildren().size() > 0){
								event = event.getChildren().firstElement();
							} else {
								event = null;
							}
								
							}
						}
					}
				}
				tr = new XMLFragment(ds,"tr", xhtmlNs);
				tbody.addChild(tr);
				td = new XMLFragment(ds,"th", xhtmlNs);
				td.setValue("Result:");
				tr.addChild(td);
				td = new XMLFragment(ds,"td", xhtmlNs);
				tr.addChild(td);
				int result = cas.migrationPossibilities();
				if (result == 0) {
					XMLElementDefinition newConcept = cas.getNewConcept();
					// The migrated fact copies type, source, context, identifier, unit and multi
					// from the old fact and swaps only the concept, so existing source mappings
					// keep working against the new DTS.
					MapperFact mfTo = new MapperFact(this, mfFrom.getType());
					mfTo.setMapperParent(hmf);
					mfTo.setSource(mfFrom.getSource());
					mfTo.setContext(mfFrom.getContext());
					mfTo.setMapIdentifier(mfFrom.getMapIdentifier());
					mfTo.setConcept(newConcept);
					mfTo.setUnit(mfFrom.getUnit());
					mfTo.setMulti(mfFrom.getMulti());
					lmfResult.add(mfTo);
					td.setValue("Migration successful");
					td.addAttribute("style", "background: #90EE90");
					totalSuccess++;
					// Children are appended to the new fact's list, but the old fact is passed as
					// their parent, and that becomes the mapper parent of every migrated child.
					migrate(mfFrom.getChildrenFacts(), vlp, mfTo.getVFacts(),
							parent, mfFrom);
				} else if (result == 1) {
					td.setValue("Migration was not possible");
					td.addAttribute("style", "background: #FF6347");
					totalNotSuccess++;
				} else if (result == 2) {
					XMLElementDefinition newConcept = cas.getNewConcept();
					MapperFact mfTo = new MapperFact(this, mfFrom.getType());
					mfTo.setMapperParent(hmf);
					mfTo.setSource(mfFrom.getSource());
					mfTo.setContext(mfFrom.getContext());
					mfTo.setMapIdentifier(mfFrom.getMapIdentifier());
					mfTo.setConcept(newConcept);
					mfTo.setUnit(mfFrom.getUnit());
					mfTo.setMulti(mfFrom.getMulti());
					lmfResult.add(mfTo);
					td.setValue("Migration was possible with warnings");
					td.addAttribute("style", "background: #FFFF82");
					totalSuccessWithWarnings++;
					migrate(mfFrom.getChildrenFacts(), vlp, mfTo.getVFacts(),
							parent, mfFrom);
				}
			}
		} catch (MapConfigurationFileException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read the config mapping file
	 * @param dtslbi progress bar.
	 * @param props properties for the DTSContainer.
	 * @throws MapConfigurationFileException 
	 */
    private void readConfigFile(final DTSLoadingBarInterface dtslbi, final Properties props) throws MapConfigurationFileException{
		// Loads a mapper file in stages: parse without validation to find the version and schemas,
		// compile those schemas, evaluate map:file paths, and load the DTS. Then rebuild the file
		// with strict validation into mapper node classes, and register contexts, units and facts,
		// with id remapping for renamed contexts and units. It ends with pack. Every failure comes
		// out as MapConfigurationFileException, and progress-bar updates are skipped when no bar
		// is given.
		if (log.isDebugEnabled()) {
			log
					.debug("Reading config file "
							+ (uriOfConfigFile == null ? "(null)"
									: uriOfConfigFile));
		}

        if(dtslbi != null) {
            dtslbi.setMessage(Messages.getString("Mapper.creatingXMLProc") + "...", null);
            dtslbi.setValue(dtslbi.getValue() + 2);
        }
        try {
            // An empty container supplies the processor and schema compiler for reading the mapper
            // schemas. It is replaced by a compatible container once the DTS URIs are known.
            DTSContainer newDTSContainer = DTSContainer.newEmptyContainer(props);
            Processor proc = newDTSContainer.getConfiguration();
            SchemaCompiler schemaCompiler = newDTSContainer.getSchemaCompiler();
            schemaCompiler.setLanguageVersion(10);
            schemaCompiler.setDeferredValidationMode(true);
            if (dtslbi != null) {
                dtslbi.setMessage(Messages.getString("Mapper.loadingSchemas") + "...",
                        null);
            }
            // Parses the file with validation skipped, sets version from the root namespace and
            // adds each schemaLocation schema to the compiler. It returns the unvalidated document
            // for the XPath queries below.
            XdmNode config = getSchemaURIs(proc, schemaCompiler);
            if (version == null){
                if (log.isDebugEnabled()){
                    log.debug("Version not detected!");
                }
                throw new MapConfigurationFileException("File loaded does not seems to be a proper mapper configuration file.");
            }

            if (dtslbi != null) {
                dtslbi.setMessage(Messages.getString("Mapper.compilingSchemas") + "...",
                        null);
                dtslbi.setValue(dtslbi.getValue() + 1);
            }
            try {
                // Compilation runs only after every schema source and its imports have been added,
                // so cross-schema references resolve.
                schemaCompiler.compile();
            } catch (SchemaException e) {
                throw new MapConfigurationFileException("Schema error during compilation of schemas in mapper file.", e);
            }
            SchemaValidator validator = proc.getSchemaManager().newSchemaValidator();
            validator.setLax(false);
            
            if (dtslbi != null) {
                dtslbi.setMessage(Messages.getString("Mapper.processingConf") + "...",
                        null);
                dtslbi.setValue(dtslbi.getValue() + 12);
            }

            XPathCompiler xpathCompiler = proc.newXPathCompiler();
            xpathCompiler.importSchemaNamespace("http://www.xbrl.org/2003/instance");
            xpathCompiler.declareNamespace("_rs__xbrli", "http://www.xbrl.org/2003/instance");
            XPathSelector xps = null;
            XPathSelector xpsMap = null;
            // The first XPath pass binds "map" to the namespace of the detected version. The
            // queries after the rebuild always bind it to the newer namespace.
            final String mapperNSuri = (version == MapVersion.V2011) ? MapNamespaceResolver.mapperNs3 : MapNamespaceResolver.mapperNs4; 
            
            xpathCompiler.importSchemaNamespace(mapperNSuri);
            xpathCompiler.declareNamespace("map", mapperNSuri);
            
            
            // The first query resolves every DTS and section file against its own base URI, giving
            // absolute URIs to load. The second keeps the raw text of DTS files only, which
            // becomes dtsURLs.
            xps = xpathCompiler
                            .compile("for $i in (/map:xbrlMap/map:instance/map:dts/map:file,/map:xbrlMap/map:instance/map:section/map:file) return resolve-uri($i,base-uri($i))")
                            .load();

            xpsMap = xpathCompiler.compile(
                    "/map:xbrlMap/map:instance/map:dts/map:file/text()")
                    .load();
            
            DTSContainer newDTS = null;
            if (dtslbi != null) {
                dtslbi.setMessage(Messages.getString("Mapper.loadingDTS")
                        + " ...", null);
                dtslbi.setValue(dtslbi.getValue() + 15);
            }

            URI uris[];
            xps.setContextItem(config);
            XdmValue valueURIs = xps.evaluate();
            if (valueURIs.size() == 0) {
                if (log.isDebugEnabled()) {
                    log
                            .debug("No files in the DTS!");
                }
                throw new MapConfigurationFileException(
                        "Map configuration file is valid XML but does not "
                                + "contain any DTS!\n"
                                + "Maybe it is not a mapper configuration file or is an old mapper configuration file.");
            } else {
                // The array has one extra slot. Slot 0 holds the newer mapper schema URI, so the
                // DTS also loads the schema used to validate the file. Example: two map:file
                // entries give an array of length 3.
                uris = new URI[valueURIs.size() + 1];
                XdmSequenceIterator it = valueURIs.iterator();
                
                if (log.isDebugEnabled()) {
                    log.debug("Files in the DTS");
                }
                int i = 0;
                uris[i] = URI.create(mappingSchemaURI4);
                i++;
                while (it.hasNext()) {
                    XdmItem item = it.next();
                    uris[i] = URI.create(item.getStringValue());
                    if (log.isDebugEnabled()) {
                        log.debug(uris[i]);
                    }
                    i++;
                }
            }
            xpsMap.setContextItem(config);
            valueURIs = xpsMap.evaluate();
            dtsURLs = new String[valueURIs.size()];
            XdmSequenceIterator it = valueURIs.iterator();
            int i = 0;
            while (it.hasNext()) {
                XdmItem item = it.next();
                dtsURLs[i] = item.getStringValue();
                i++;
            }

            if (log.isDebugEnabled()) {
                log.debug("Loading DTS...");
            }

            // The new container is created compatible with the old one, and the old one is then
            // cleared. Any throwable from clearing is ignored, since only the new container is
            // used afterwards.
            DTSContainer dtsNew = DTSContainer.newCompatibleContainer(newDTSContainer, props);
            try {
                newDTSContainer.clear();
            } catch (Throwable thr) {
                // the old container is no longer needed
            }
            newDTS = dtsNew;
            newDTS.load(uris);
            // Any status other than LOADED aborts, and the container's validation report becomes
            // the error text.
            if (newDTS.getStatus() != DTSContainer.Status.LOADED) {
                throw new MapConfigurationFileException(
                        "Errors detected while loading the DTS: "
                                + newDTS.getValidationReport()
                                        .toString());
            }
            if (log.isDebugEnabled()) {
                log.debug("DTS loaded");
            }

            proc = newDTS.getConfiguration(); //get new configuration, since it has been cleared and re-assigned
            // Builders given this factory and tree model create mapper node classes for the file's
            // elements. This is what lets the context and unit queries below cast underlying nodes
            // to MapperContext and XBRLUnit.
            XMLFragmentMapFactory factory = new XMLFragmentMapFactory(newDTS, this);
            MapperTreeModel treeModel = new MapperTreeModel(XBRLDocument.getTreeModel(), factory); 
            
            DocumentBuilder builder = XMLTools.newDocumentBuilder(proc, treeModel, validator);
            // The configuration's error listener is swapped for one that collects schema errors
            // into the exception message, and the finally block restores the previous listener
            // whether the build succeeds or fails.
            UnfailingErrorListener prevListener = proc.getUnderlyingConfiguration().getErrorListener();
            
            XBRLSchemaErrorListener schemaErrorListener = new XBRLSchemaErrorListener();
            proc.getUnderlyingConfiguration().setErrorListener(schemaErrorListener);
            try {
                // Rebuilds the already parsed document through the strict validator and mapper
                // tree model; from here config refers to the validated mapper tree.
                config = builder.build(config.asSource());
                NodeInfo root = config.getUnderlyingNode();
                if (root instanceof DocumentImpl) {
                    XMLTools.removeLineNumbering((DocumentImpl)root);
                }
            } catch (SaxonApiException e) {
                throw new MapConfigurationFileException("Schema error while reading the configuration file: " + schemaErrorListener.getPreparedErrorMessage());
            } finally {
                proc.getUnderlyingConfiguration().setErrorListener(prevListener);
            }
            instance = new XBRLInstance(newDTS);

            if (dtslbi != null) {
                dtslbi.setMessage(
                        Messages.getString("Mapper.loadingTemplatePart2")
                                + "...", null);
                dtslbi.setValue(dtslbi.getValue() + 15);
            }
            if (log.isDebugEnabled()) {
                log.debug("Scheme: " + getScheme() + " Company: "
                        + getCompany());
            }

            xpathCompiler = proc.newXPathCompiler();
            xpathCompiler.importSchemaNamespace("http://www.xbrl.org/2003/instance");
            xpathCompiler.declareNamespace("_rs__xbrli", "http://www.xbrl.org/2003/instance");
            xpathCompiler.importSchemaNamespace(MapNamespaceResolver.mapperNs4);
            xpathCompiler.declareNamespace("map", MapNamespaceResolver.mapperNs4);
            // Set again here because the URI constructor sets the URI before the mapper document
            // exists.
            mapperDoc.setUriOfConfigFile(uriOfConfigFile);
            XPathSelector xpath = xpathCompiler.compile(
                    "/map:xbrlMap/map:instance/map:contexts/map:context")
                    .load();
            xpath.setContextItem(config);
            it = xpath.evaluate().iterator();
            // old context id -> new context id
            Map<String, String> mapIds = new HashMap<>();
            HashMap<MapperContext, MapperContext> htHasContexts = new HashMap<MapperContext, MapperContext>();
            while (it.hasNext()) {
                XdmItem item = it.next();
                MapperContext mcontext = (MapperContext) ((XdmNode) item)
                        .getUnderlyingNode();
                String id = mcontext.getId();
                String newId = addContext(mcontext,id, htHasContexts);
                if (!id.equals(newId)) {
                    mapIds.put(id, newId);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Contexts " + id);
                }
            }
            removeUnusedNodes(mapIds.keySet());

            xpath = xpathCompiler.compile(
                    "/map:xbrlMap/map:instance/map:units/_rs__xbrli:unit")
                    .load();
            xpath.setContextItem(config);
            it = xpath.evaluate().iterator();
            // old unit id -> new unit id
            Map<String, String> mapUnitIds = new HashMap<String, String>();

            while (it.hasNext()) {
                XdmItem item = it.next();
                XBRLUnit unitDefault = (XBRLUnit) ((XdmNode) item).getUnderlyingNode();
                String idUnitOld = unitDefault.getId();
                String idUnitNew = addUnit(unitDefault,idUnitOld);
                if (!idUnitOld.equals(idUnitNew)) {
                    mapUnitIds.put(idUnitOld, idUnitNew);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Unit " + idUnitOld);
                }
            }
            removeUnusedNodes(mapUnitIds.keySet());

            if (dtslbi != null) {
                dtslbi.setMessage(
                        Messages.getString("Mapper.loadingTemplatePart3")
                                + "...", null);
                dtslbi.setValue(dtslbi.getValue() + 15);
            }
            if (log.isDebugEnabled()) {
                log.debug("Facts Start...");
            }
            xpath = xpathCompiler.compile(
                    "/map:xbrlMap/map:instance/map:facts/schema-element(map:fact)")
                    .load();
            xpath.setContextItem(config);
            XdmValue valuexPathNodes = xpath.evaluate();
            List<ClsDataForNewNode> lFacts = new LinkedList<ClsDataForNewNode>();
            MapperFacts mFacts = mapperDoc.getOrCreateMapperFacts();
            mFacts.recursiveReadFacts(valuexPathNodes, mFacts.getFactsList(), mFacts, lFacts, mapIds, mapUnitIds);
            List<ClsDataForNewNode> vduplicateIdentifierNodes = new LinkedList<ClsDataForNewNode>();
            // Facts whose processing has to wait are collected through the shared
            // vDuplicateIdentifierNodes list and retried in the next round. The loop ends once a
            // round leaves that list empty.
            while (!lFacts.isEmpty()) {
            	vduplicateIdentifierNodes.clear();
                Iterator<ClsDataForNewNode> itFacts = lFacts.iterator();
                while(itFacts.hasNext()){
                	ClsDataForNewNode fact = itFacts.next();
                	fact.vDuplicateIdentifierNodes = vduplicateIdentifierNodes;
                	mFacts.processAddNodeFact(fact, mapIds, mapUnitIds);
                }
                lFacts.clear();
                lFacts.addAll(vduplicateIdentifierNodes);
            }
            
            if (log.isDebugEnabled()) {
                log.debug("Facts END!");
            }
            if (dtslbi != null) {
                dtslbi.setMessage(
                        Messages.getString("Mapper.loadingTemplatePart4")
                                + "...", null);
                dtslbi.setValue(dtslbi.getValue() + 15);
            }
            pack(null);
        } catch (DTSDiscoveryException e) {
            log.fatal("Reading Configuration file, a DTSDiscoveryException occurred, message is " + e.getMessage(), e);
            throw new MapConfigurationFileException("The DTS contains XBRL errors", e);
        } catch (MalformedURLException e) {
            log.fatal("Reading Configuration file, a MalformedURLException occurred, message is " + e.getMessage(), e);
            throw new MapConfigurationFileException("URL Syntax Exception", e);
        } catch (IOException e) {
            log.fatal("Reading Configuration file, a IOException occurred, message is " + e.getMessage(), e);
            throw new MapConfigurationFileException("IOException reading the configuration file", e);
        } catch (SaxonApiException e) {
            log.fatal("Reading Configuration file, a SaxonApiException occurred, message is " + e.getMessage(), e);
            throw new MapConfigurationFileException("SaxonApiException reading the configuration file", e);
        } catch (LicenseVerificationException e) {
            log.fatal("Reading Configuration file, a LicenseVerificationException occurred, message is " + e.getMessage(), e);
            throw new MapConfigurationFileException("LicenseVerificationException reading the configuration file", e);
        } catch (MapConfigurationFileException e) {
            throw e;
        } catch (Throwable e) {
            log.fatal("Reading Configuration file, a Throwable occurred, message is " + e.getMessage(), e);
            throw new MapConfigurationFileException("Throwable reading the configuration file");
        }
        if (log.isDebugEnabled()) {
            log.debug("Reading config file END!");
        }
    }
    
    /**
     * For each id, the first matching node in a depth-first search of the mapper document is
     * deleted. Ids with no matching node are ignored.
     */
    private void removeUnusedNodes(Set<String> keySet) {
    	Iterator<String> iter = keySet.iterator();
    	while(iter.hasNext()){
    		String nodeId = iter.next();
    		XMLFragment node = this.recurseFindNodeWithId(this.mapperDoc.getRootNode(), nodeId);
    		if(node != null){
    			node.delete();
    		}
    	}
	}

	/**
	 * Pre-order depth-first search that returns the node itself when its id matches and skips
	 * comment nodes among the children. The first match in document order wins.
	 */
	private XMLFragment recurseFindNodeWithId(XMLFragment node, String nodeId) {
    	if(nodeId.equals(node.getId())){
    		return node;
    	}
		XMLFragment child = node.getFirstChildNoComment();
    	while(child != null){
    		XMLFragment aux = recurseFindNodeWithId(child, nodeId);
    		if(aux!= null){
    			return aux;
    		}
        	child = child.getNextSiblingNoComment();
        }
		return null;
	}

	/**
	 * Reads the file from its absolute URL with the migrator tree model. While parsing, the shared
	 * parse options use validation SKIP, and the finally block restores the previous mode and
	 * closes the stream even on failure. The older namespace is checked before the newer one. A
	 * root in neither namespace throws, so version is set whenever this returns.
	 */
	private XdmNode getSchemaURIs(final Processor proc, final SchemaCompiler schemaCompiler) throws MalformedURLException, IOException, SaxonApiException, MapConfigurationFileException {
		URI u = URITools.makeAbsolute(null, this.uriOfConfigFile);
		StreamSource ss = new StreamSource(u.toURL().openStream());
		final String systemId = u.toString();
		ss.setSystemId(systemId);
		DocumentBuilder builderSIU = XMLTools.newDocumentBuilder(proc, new MapperTreeModelMigrator(), null );
		// The container's processor validates strictly by default; this read is switched to skip.
		ParseOptions defaults = proc.getUnderlyingConfiguration().getParseOptions();
		int defaultMode = defaults.getSchemaValidationMode();
		defaults.setSchemaValidationMode(Validation.SKIP);
		XdmNode node;
		try {
			node = builderSIU.build(ss);
		} finally {
			defaults.setSchemaValidationMode(defaultMode);
			XMLTools.closeSource(ss);
		}
		XdmNode retval = node;
		XdmSequenceIterator it1 = node.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(
				MapNamespaceResolver.mapperNs3, "xbrlMap"));
		XdmSequenceIterator it2 = node.axisIterator(Axis.CHILD, new net.sf.saxon.s9api.QName(
				MapNamespaceResolver.mapperNs4, "xbrlMap"));

		XdmNode rootNode = null;
		if (it1.hasNext()) {
			rootNode = (XdmNode) it1.next();
			version = MapVersion.V2011;
		} else if (it2.hasNext()) {
			rootNode = (XdmNode) it2.next();
			version = MapVersion.V2021;
		}

		if (rootNode != null) {
			this.processSchemaLocation(rootNode, proc, schemaCompiler);

		} else {
			throw new MapConfigurationFileException(
					"Mapper configuration file version not supported yet!");

		}

		return retval;
	}

	/**
	 * Tokens are read in namespace-location pairs; a trailing namespace without a location is
	 * ignored. For both mapper namespaces, the newer schema's file name is offered as a class-path
	 * resource.
	 */
	private void processSchemaLocation(final XdmNode rootNode, final Processor proc,
			SchemaCompiler compiler)
			throws MapConfigurationFileException {
		net.sf.saxon.s9api.QName schemalocation = new net.sf.saxon.s9api.QName(
				"http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");

		String value = rootNode.getAttributeValue(schemalocation);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value);
			while (st.hasMoreTokens()) {
				String namespace = st.nextToken();
				if (st.hasMoreTokens()) {
					String location = st.nextToken();
					String alternative = null;
					if (MapNamespaceResolver.mapperNs3.equals(namespace)) {
						alternative = mappingSchemaFileName4;
					} else if (MapNamespaceResolver.mapperNs4.equals(namespace)) {
						alternative = mappingSchemaFileName4;
					}
					processSourceAndImports(namespace, rootNode
							.getBaseURI().toString(), location, alternative,
							proc, compiler);
				}
			}
		}
	}

	/**
	 * Adds one schema document to the compiler, plus all schemas it imports, recursively. It is a
	 * no-op if the compiler already holds the schema. The source is found in order: a class-path
	 * resource (context loader, then system loader), the static resolver (byte stream, input
	 * stream or an already built node), and finally opening the URL itself.
	 */
	private void processSourceAndImports(String namespace, String baseURI,
			String schemaURIString, String alternativeSchemaURIString,
			final Processor proc, SchemaCompiler compiler)
			throws MapConfigurationFileException {
		final boolean info = log.isInfoEnabled();

		// This check on entry, repeated before every recursive call, stops import cycles and stops
		// a schema from being added twice.
		if (compiler.getExistingSchemaDocument(schemaURIString, namespace) != null) {
			return;
		}
		InputStream is = null;
		if (alternativeSchemaURIString != null) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = ClassLoader.getSystemClassLoader();
			}
			is = loader.getResourceAsStream(alternativeSchemaURIString);
			if (is == null) {
				is = ClassLoader.getSystemClassLoader().getResourceAsStream(alternativeSchemaURIString);
			}
		}

		Object src = null;

		if (is == null) {
			try {
				src = StaticIndependentResolvers.getStaticResolver().resolve(schemaURIString, baseURI);
				if (src instanceof SAXSource) {
					is = ((SAXSource) src).getInputSource().getByteStream();
				} else if (src instanceof StreamSource) {
					is = ((StreamSource) src).getInputStream();
				} else if (src instanceof NodeInfo) {
					src = (NodeInfo)src;
				} else {
					is = null;
				}
			} catch (TransformerException e) {
				is = null;
			}
		}

		if (is == null && src == null) {
			if (info) {
				log.info("WARNING! the schema for "
						+ ((alternativeSchemaURIString == null) ? schemaURIString
								: alternativeSchemaURIString)
						+ " couldn't be found as a resource. The official URL will be used instead");
			}
			try {
				URI uri = URI.create(schemaURIString);
				is = uri.toURL().openStream();
			} catch (MalformedURLException e) {
				log
						.fatal(
								"Reading Configuration file, a MalformedURLException occurred, "
										+ "message is " + e.getMessage(), e);
				throw new MapConfigurationFileException(
						"MalformedURLException is " + e.getMessage(), e);
			} catch (IOException e) {
				log.fatal("Reading Configuration file, an IOException reading"
						+ " the schema file at " + schemaURIString
						+ " occurred, the message is " + e.getMessage(), e);
				throw new MapConfigurationFileException(
						"IOException reading the schema file at "
								+ schemaURIString + " error is "
								+ e.getMessage(), e);
			}
		}
		// A StreamSource is built only when the resolver did not return a node. Its system id
		// makes relative includes and imports resolve against the schema's own location.
		StreamSource ssAux = (src == null) ? new StreamSource(is) : null;
		if (ssAux != null) {
			ssAux.setSystemId(schemaURIString);
		}
		try {
			DocumentBuilder builderAux = XMLTools.newDocumentBuilder(
							proc, TreeModel.TINY_TREE, null);
			
			XdmNode node = builderAux.build((Source)(ssAux == null ? src : ssAux));
			if (compiler.getExistingSchemaDocument(schemaURIString, namespace) == null) {
				compiler.addSchemaSource(node.asSource());
			}
			XdmSequenceIterator itAux = node.axisIterator(Axis.CHILD,
					new net.sf.saxon.s9api.QName("http://www.w3.org/2001/XMLSchema", "schema"));
            if (itAux.hasNext()) {
                XdmNode nodeAux = (XdmNode) itAux.next();
                for (XdmSequenceIterator itAux2 = nodeAux.axisIterator(
                        Axis.CHILD, new net.sf.saxon.s9api.QName("http://www.w3.org/2001/XMLSchema",
                                "import")); itAux2.hasNext();) {
                    XdmNode importNode = (XdmNode) itAux2.next();
                    URI baseURI2 = importNode.getBaseURI();
                    String nsAux2 = importNode.getAttributeValue(new net.sf.saxon.s9api.QName(
                            "namespace"));
                    
                    String schemaLocationAux = importNode
                            .getAttributeValue(new net.sf.saxon.s9api.QName("schemaLocation"));
                    // Each import location is resolved against the import element's base URI and
                    // normalised before the existence check, so equal locations written
                    // differently are compared in the same form.
                    schemaLocationAux = URITools.getNormalURI(baseURI2.resolve(schemaLocationAux)).toString();
                    if (compiler.getExistingSchemaDocument(schemaLocationAux, nsAux2) == null) {
                        processSourceAndImports(nsAux2, baseURI2.toString(),
                                schemaLocationAux, null, proc, compiler);
                    }
                }
                
            }

		} catch (SaxonApiException e) {
			log.fatal(
					"Reading Configuration file, a SaxonApiException occurred reading the file "
							+ schemaURIString + ", the message is " + e.getMessage(), e);
			throw new MapConfigurationFileException(
					"Schema error in mapper schema " + schemaURIString, e);
		} catch (RuntimeException e) {
			log.fatal(
					"Reading Configuration file, a RuntimeException occurred reading the file "
					+ schemaURIString + ", message is " + e.getMessage(), e);
			throw new MapConfigurationFileException(
					"Problem with saxonica license. "
					+ e.getMessage());
		} catch (SchemaException e) {
			log.fatal(
					"Reading Configuration file, a SchemaException occurred reading the file "
							+ schemaURIString + ", the message is " + e.getMessage(), e);
			throw new MapConfigurationFileException(
					"Schema error in mapper schema " + schemaURIString, e);
		} finally {
			// The source is closed on both success and failure paths, whichever of the node or
			// stream source was used.
			XMLTools.closeSource((Source)(ssAux == null ? src : ssAux));
		}
	}
    
	public Collection<MapperWarningMessage> getWarnings() {
		return vWarnings;
	}

	/**
	 * Collects every removable fact first and deletes them afterwards, so the fact tree is not
	 * changed while it is being walked.
	 */
	public void removeUnassignedFacts() {
		List<MapperFact> vRemove = new LinkedList<MapperFact>();
		recursiveProcessRemoveUnassignedFacts(this.mapperDoc.getFacts(), vRemove);
		Iterator<MapperFact> itRemove = vRemove.iterator();
		while(itRemove.hasNext()){
			this.delFact(itRemove.next());
		}
	}

	/**
	 * Returns true when at least one child is kept. A fact whose source tracks identifiers is kept
	 * if a descendant is kept or its identifier is in use. A fact with any other source is always
	 * kept. A fact with no source is kept only through a kept descendant. Example: a tuple with no
	 * source whose two items both have unused identifiers is removed along with both items.
	 */
	private boolean recursiveProcessRemoveUnassignedFacts(HasMapperFacts facts, List<MapperFact> vRemove) {
		Iterator<MapperFact> itFacts;
		boolean someFactsAdded = false;
		if(facts != null){
			itFacts = facts.getChildrenFacts();
			while(itFacts.hasNext()){
				MapperFact fact = itFacts.next();
				XBRLDataSource source = fact.getSource();
				if(source != null){
					if(source instanceof XBRLDataSourceMapIdInUse){
						XBRLDataSourceMapIdInUse sourceMapInUse = (XBRLDataSourceMapIdInUse)source;
						boolean factAdded = recursiveProcessRemoveUnassignedFacts(fact, vRemove);
						if(!factAdded && !sourceMapInUse.isMapIdentifierInUse(fact.getMapIdentifier())){
							vRemove.add(fact);
						} else {
							someFactsAdded = true;
						}
					} else {
						someFactsAdded = true;
					}
				} else {
					boolean factAdded = recursiveProcessRemoveUnassignedFacts(fact, vRemove);
					if(factAdded){
						someFactsAdded = true;
					} else {
						vRemove.add(fact);
					}
				}
			}
		}
		return someFactsAdded;
	}

	/**
	 * Generate an instance.
	 * 
	 * @param inputs
	 * @param vr
	 * @return 
	 * @throws MapException 
	 */
	public XBRLInstance generateInstance(final Object inputs[], XBRLValidationReport vr) throws MapException {
		return generateInstance(inputs, null, vr);
	}

	/**
	 * Generate an instance.
	 * 
	 * @param inputs
	 * @return 
	 * @throws MapException 
	 */
	public XBRLInstance generateInstance(final Object inputs[]) throws MapException {
		return generateInstance(inputs, null, null);
	}

    /**
     * Builds an instance from the inputs. It clones the template, replaces its DTS references with
     * the resolved dtsURLs, starts each data source, generates all facts, and ends each source in
     * a finally block. Then it closes CSV parsers. With sections present and the lazy property not
     * true, the result is serialised to a temporary URI and reloaded into a fresh container;
     * otherwise the clone is returned. Namespace bindings are trimmed in both cases.
     */
    public XBRLInstance generateInstance(final Object[] inputs,
            final DTSLoadingBarInterface dtslbi, XBRLValidationReport vr)
            throws MapException {
        if (LogUtils.isEnabledFor(log, Level.DEBUG)) {
            log.debug("Starting the creation of a new instance.");
            int c = 0;
            if (inputs == null) {
                log.debug("No inputs or inputs are comming from " +
                        "SQL or drivers that does not require files");
            } else {
                for (Object input : inputs) {
                    log.debug("Input [" + c + "] is an instance of "
                            + input.getClass().getCanonicalName());
                    c++;
                }
            }
        }
        if (dtslbi != null) {
            dtslbi.setMessage(Messages.getString("Mapper.startingMapper")
                    + "...", null);
            dtslbi.setValue(2);
        }

        XBRLInstance inst = instance.clone();
        inst.getInstanceRootNode().clearDTSReferences();

        // Every stored reference is resolved against the mapper file's URI, so relative map:file
        // entries work wherever the template lives.
        for (String dtsref : dtsURLs) {
            final URI absURI = uriOfConfigFile.resolve(dtsref);
            addSchemaOrLinkbaseToInstance(absURI.toString(), inst);
        }

        if (LogUtils.isEnabledFor(log, Level.DEBUG))
            log.debug("Informing drivers about new instance.");
        // Data sources are started and ended only when inputs is non-null; with null inputs they
        // get neither call.
        if (inputs != null) {
            Iterator<MapperSource> itSources = this.getMapperDoc().getSources();
            while (itSources.hasNext()) {
                XBRLDataSource ds;
                try {
                    ds = itSources.next().getSource();
                } catch (MapConfigurationFileException e) {
                    throw new MapException(e);
                }
                ds.startOfDocument(inst, inputs, dtslbi);
            }
        }

        MapperFacts facts = mapperDoc.getFacts();
        int totalNodes = 0;
        if (facts != null) {
            totalNodes = facts.getFactsList().size();
        }
        // Spreads 96 progress points over the top-level mapper facts. Example: 48 facts advance
        // the bar by 2 each.
        final float increment = 96f / (float) totalNodes;
        if (dtslbi != null) {
            dtslbi.setMessage(String.format(Messages
                    .getString("Mapper.startingFacts"), totalNodes)
                    + "...", null);
            dtslbi.setValue(dtslbi.getValue() + 2);
        }
        try {
            if (LogUtils.isEnabledFor(log, Level.DEBUG))
                log.debug("Starting facts generation.");
            // The action stack is emptied so that no recorder from an earlier run is visible;
            // generation starts at root level with an empty stack.
            st.clear();
            if (facts != null) {
                factsGeneration(facts.getFactsList(), inst.getInstanceRootNode(), 0, dtslbi, increment, vr);
            }
            if (LogUtils.isEnabledFor(log, Level.DEBUG))
                log.debug("Informing end of document to drivers.");
        } finally {
            if (dtslbi != null) {
                dtslbi.setMessage(String.format(Messages
                        .getString("Mapper.endingFacts"), totalNodes)
                        + ".", null);
                dtslbi.setValue(dtslbi.getValue() + 2);
            }
            if (inputs != null) {
                Iterator<MapperSource> itSources = this.getMapperDoc()
                        .getSources();
                while (itSources.hasNext()) {
                    XBRLDataSource ds;
                    try {
                        ds = itSources.next().getSource();
                    } catch (MapConfigurationFileException e) {
                        throw new MapException(e);
                    }
                    ds.endOfDocument(inst);
                }
            }
        }
        if (inputs != null) {
            try {
                for (Object input : inputs) {
                    if (input instanceof LabeledCSVParser) {
                        ((LabeledCSVParser) input).close();
                    }
                }
            } catch (IOException e) {
                throw new MapException("Closing sources:", e);
            }
        }
        if (LogUtils.isEnabledFor(log, Level.DEBUG))
            log.debug("End of instance creation process.");
        // Reloading parses the generated document into a new container that uses the static
        // resolver. The returned instance then has its URI cleared and the history of the clone
        // copied over.
        if (getSections().size() != 0
                && !(Boolean.parseBoolean(instance.getContainer()
                        .getProperties().getProperty(
                                "http://www.reportingstandard.com/properties/mapper-lazy")))) {
            DTSContainer newContainer = null;
            try {
                URI tempUri = DTSContainer.getTempURL().resolve(
                        "tempInstance.xbrl");
                inst.setURI(URI.create(URITools
                        .fixFileSchemeURIToString(new File(tempUri)
                                .getCanonicalFile().toURI())));
                XMLDocumentImpl document = inst.generateDocNode();
                newContainer = DTSContainer.newCompatibleContainer(instance
                        .getContainer().getConfiguration(), instance
                        .getContainer().getProperties());
                newContainer.getConfiguration().getUnderlyingConfiguration()
                        .setURIResolver(StaticIndependentResolvers.getStaticResolver());
                XBRLInstance inst2 = (XBRLInstance) newContainer.load(document
                        .getXdmNode().asSource());
                inst2.setURI(null);
                inst2.copyHistory(inst);
                fixNamespace(inst2);
                return inst2;
            } catch (XBRLDuplicateException e) {
                throw new MapException(e);
            } catch (LicenseVerificationException e) {
                throw new MapException(e);
            } catch (DTSDiscoveryException e) {
                throw new MapException(e);
            } catch (XBRLSerializationException e) {
                throw new MapException(e);
            } catch (IOException e) {
                throw new MapException(e);
            }
        } else {
            fixNamespace(inst);

            return inst;
        }
    }
    
	/**
	 * Removes namespace bindings the generated instance does not use: the default mapper namespace
	 * for this version, xbrldt, ref, and xsi when no fact is nil.
	 */
	private void fixNamespace(final XBRLInstance inst) {
		String ns = (version == MapVersion.V2011) ? MapNamespaceResolver.mapperNs3
				: MapNamespaceResolver.mapperNs4;
		inst.getInstanceRootNode().removeNamespace(new NamespaceBinding("", ns));
		// true while no fact is nil
		final Boolean noFacts[] = new Boolean[]{true};
		inst.getInstanceRootNode().forEachFact(
				(fact) -> {
					// The flag starts true and turns false at the first nil fact; the AND keeps it
					// false from then on, so xsi is kept whenever any fact is nil.
					noFacts[0] &= (noFacts[0] && (!fact.isNil()));
				});
		if (noFacts[0]) {
			inst.getInstanceRootNode().removeNamespace(
					new NamespaceBinding("xsi",
							"http://www.w3.org/2001/XMLSchema-instance"));
		}
		inst.getInstanceRootNode().removeNamespace(
				new NamespaceBinding("xbrldt", "http://xbrl.org/2005/xbrldt"));
		inst.getInstanceRootNode().removeNamespace(
				new NamespaceBinding("ref", "http://www.xbrl.org/2004/ref"));
		
	}
    
    /**
     * Generates the facts for a mapper fact.
     * @param mFact Mapper fact
     * @param parentNodeFacts Facts list receiving the new facts
     * @param index Index of the value
     * @param report Validation report
     * @throws MapException
     */
	private void newFact(MapperFact mFact,
			XBRLFactsList parentNodeFacts, int index, XBRLValidationReport report)
			throws MapException {
		// GROUP generates its children into a temporary list. A child counts as a duplicate when
		// an earlier unique fact is isDuplicate with it and has an equal value. Unique facts are
		// moved to the parent list. Duplicates are removed from the temporary list, their outgoing
		// relationships are detached, and a resource left with no relationships is detached from
		// its parent.
		switch (mFact.getType()) {
		case GROUP:
			XBRLFactsListImpl groupFactsList = new XBRLFactsListImpl(parentNodeFacts.getContainer(), parentNodeFacts);
			factsGeneration(mFact.getVFacts(), groupFactsList, 0, null, 0, report);
			
			Collection<XBRLFact> uniqueFacts = new LinkedList<XBRLFact>();
			Collection<XBRLFact> duplicateFacts = new LinkedList<XBRLFact>();
	
			for(XBRLFact it:GeneralIterable.asIterator(groupFactsList.iterator())){
				boolean foundDuplicate = false;
				for(XBRLFact origin:uniqueFacts){
					if (origin.isDuplicate(it)) {
	                    if (origin.valueEquals(it)){
	                    	foundDuplicate = true;
							duplicateFacts.add(it);
							break;
	                    }
	                }
				}
				if(!foundDuplicate){
					uniqueFacts.add(it);
				}
			}
			
			for(XBRLFact uFact: uniqueFacts){
				parentNodeFacts.add(uFact);
			}
			
			for(XBRLFact dupFact:duplicateFacts){
				groupFactsList.remove(dupFact);
				// The relationships are copied into a list first, because setParent(null) changes
				// the relationship set that the iterator would be walking.
				Collection<XBRLRelationship> fromRelationships = new LinkedList<XBRLRelationship>();
				for(XBRLRelationship fromRelationship: GeneralIterable.asIterator(dupFact.getFromRelationships())){
					fromRelationships.add(fromRelationship);
				}
				for(XBRLRelationship relationship:fromRelationships){
					try {
						XMLFragment toNode = relationship.getTo();
						relationship.setParent(null);
						if(toNode instanceof XBRLResource){
							if(toNode.getNumberOfFromRelationships() + toNode.getNumberOfToRelationships() == 0){
								((XBRLResource)toNode).setRawParentXBRL(null);
							}
						}
					} catch (XBRLInconsistentDTSException e) {
						// the relationship is left as it is
					}
				}
			}
			break;
		case ITEM:
		case TUPLE:
			// getFacts creates this fact's output. For the first tuple produced, a recorder
			// holding the action that created it is pushed, the children are generated inside the
			// tuple, and the recorder is popped. A second tuple ends the scan. If items were
			// produced, or facts is null, the action is added to the enclosing tuple's recorder,
			// unless a second tuple was found, so that multi="Single" can replay it.
			Collection<XBRLFact> facts = mFact.getFacts(parentNodeFacts, index, report);
			FactGenAction factGen = new FactGenAction(parentNodeFacts, index, mFact);
			boolean found = false;
			boolean tupleFound = false;
			boolean itemFound = false;
			if (facts != null){
				for(Iterator<XBRLFact> it2 = facts.iterator(); !found && it2.hasNext();){
                    final XBRLFact fact = it2.next();
                    if (fact instanceof XBRLFactTuple) {
                        if (tupleFound) {
                            found = true;
                            break;
                        }
                        tupleFound = true;
                        ActionsRecorder ac = new ActionsRecorder();
                        ac.add(factGen);
                        st.push(ac);
                        factsGeneration(mFact.getVFacts(), (XBRLFactTuple) fact,index, null, 0, report);
                        st.pop();
                        continue;
                    }
                    itemFound = true;
				}
			} else {
				itemFound = true;
			}
            if (itemFound) {
                if (found) {
                    break;
                }
                found = true;
                if (!st.isEmpty()) {
                    ActionsRecorder s = st.peek();
                    s.add(factGen);
                }
            }
            break;
		default:
		}
	}

    
    /**
     * Actions recorded for one tuple level during generation: first the action that created the
     * tuple, then each item action generated inside it, in order.
     */
    private class ActionsRecorder extends LinkedList<FactGenAction>{
        private static final long serialVersionUID = 550542722215696182L;
    }

    /**
     * One recorder per tuple level being generated. It is empty at root level, so multi="Single"
     * on a root-level fact hits EmptyStackException and is reported as a MapException.
     */
    private Stack<ActionsRecorder> st = new Stack<ActionsRecorder>();
    
    private class FactGenAction{
        private XBRLFactsList facts;
        private int index;
        private MapperFact currentFact;

        public FactGenAction(XBRLFactsList facts, int index, MapperFact currentFact) {
            this.facts = facts;
            this.index = index;
            this.currentFact = currentFact;
            
        }
        
        /**
         * Runs the recorded fact again at its recorded index, on the given list or, when that is
         * null, on the list it was first recorded against. It returns the first tuple produced, so
         * chained calls rebuild a tuple path, or the list unchanged when no tuple comes out.
         */
        public XBRLFactsList repeatAction(XBRLFactsList currentFactsList, XBRLValidationReport report) throws MapException{
            if (currentFactsList == null) {
                currentFactsList = this.facts;
            }
            for (XBRLFact fact : currentFact.getFacts(currentFactsList, index, report)) {
                if (fact instanceof XBRLFactTuple) {
                    return (XBRLFactTuple) fact;
                }
            }
            return currentFactsList;
        }
        
        
    }
    
    /**
     * A target list paired with the value index that multi="Iterate" facts generated into that
     * list should read.
     */
    private static class FactsGroupAndIndex{
        int index;
        XBRLFactsList facts;
    }
    
	/**
	 * Generate the facts into an instance document.
	 * 
	 * @param mFacts
	 *            List of mapper facts
	 * @param facts
	 *            Facts list receiving the new facts
	 * @param index
	 *            Index of the value
	 * @param dtslbi
	 *            The progress bar
	 * @param increment
	 *            Progress increment per mapper fact
	 * @param report
	 *            Validation report
	 * @throws MapException
	 */
	private void factsGeneration(List<MapperFact> mFacts, XBRLFactsList facts, final int index, final DTSLoadingBarInterface dtslbi, final float increment, XBRLValidationReport report)
			throws MapException {
        // The queue starts with the target list at index 0. Each mapper fact is applied to a
        // snapshot of every queued group. Multiple (-1) emits every value, and Iterate (-3) uses
        // the group's index. A positive multi reads value multi-1. Single (-2) writes value index
        // here, then replays recorded actions to build a new tuple for each extra value and queues
        // that tuple with its index. Any other multi produces no facts.
        LinkedList<FactsGroupAndIndex> queue = new LinkedList<FactsGroupAndIndex>();
        
        FactsGroupAndIndex groupAndIndex = new FactsGroupAndIndex();
        groupAndIndex.index = 0;
        groupAndIndex.facts = facts;
        queue.add(groupAndIndex);
        float totalIncrement = 0;
        if (dtslbi != null) {
            totalIncrement = dtslbi.getValue();
        }
        
        Iterator<MapperFact> itMapperFacts = mFacts.iterator();
        while (itMapperFacts.hasNext()) {
            MapperFact mFact = itMapperFacts.next();
            
            final String mapIdentifier = mFact.getMapIdentifier();
            if (dtslbi != null) {
                if (mapIdentifier != null) {
                    dtslbi.setMessage(String.format(Messages
                            .getString("Mapper.processingFact"), mapIdentifier)
                            + "...", null);
                }
                totalIncrement += increment;
                dtslbi.setValue((int) totalIncrement);
            }

            final int nValues = mFact.getNumberOfValues();
            if (LogUtils.isEnabledFor(log, Level.DEBUG)) {
                log.debug("Number of values is " + nValues);
            }
            
            // A snapshot is iterated because Single adds groups to the queue. Those new groups are
            // processed only by the mapper facts that come later in the list.
            for (FactsGroupAndIndex group: new LinkedList<FactsGroupAndIndex>(queue)){
                XBRLFactsList groupFacts = group.facts; 
                
                final int multi = mFact.getMulti();
                if (multi == -1) // multi="Multiple"
                {
                    for (int j = 0; j < nValues; j++) {

                        newFact(mFact, groupFacts, j, report);
                        
                    }
                } else if(multi == -2){ // multi="Single"
                    if(nValues > 0){
                        newFact(mFact, groupFacts, index, report);
                        XBRLFactsList reference;
                        try {
                            ActionsRecorder ac = st.peek();
                            // Example: the recorder holds [tuple action, earlier item] (size 2)
                            // and there are 2 values. For i = 1, only action 0 is replayed, which
                            // creates a new sibling tuple; value 1 is written into it, and the
                            // tuple is queued with index 1 for later Iterate siblings.
                            for(int i = 1; i < nValues; i++){
                                reference = null;
                                for(int s = 0;  s<ac.size()- i;s++){
                                    reference = ac.get(s).repeatAction(reference, report);
                                }
                                
                                newFact(mFact, reference, i, report);
                                groupAndIndex = new FactsGroupAndIndex();
                                groupAndIndex.facts = reference;
                                groupAndIndex.index = i;
                                queue.add(groupAndIndex);
                            }
                        } catch (EmptyStackException e) {
                            throw new MapException("multi=\"Single\" cannot be used elements at root level, " +
                                    "It is allowed only in elements inside tuples");
                        }
                    }
                }else if (multi == -3) // multi="Iterate"
                {
                    newFact(mFact, groupFacts, group.index, report);

                }else if (multi > 0) {
                    newFact(mFact, groupFacts, multi - 1, report);
                }
            }
        }
	}
    
	/**
	 * @return the version
	 */
	public MapVersion getVersion() {
		return version;
	}
    
	/**
	 * @return the uriOfConfigFile
	 */
	public URI getUriOfConfigFile() {
		return uriOfConfigFile;
	}

	/**
	 * @return the dtsURLs
	 */
	public String[] getDtsURLs() {
		return dtsURLs;
	}

	/**
	 * Returns an empty iterator rather than null when the template has no facts section.
	 */
	public Iterator<MapperFact> getChildrenFacts() {
		MapperFacts mFacts = this.mapperDoc.getFacts();
		if(mFacts == null){
			return new EmptyIterator<MapperFact>();
		}
		return mFacts.getChildrenFacts();
	}

	public int getChildrenFactsCount() {
		MapperFacts mFacts = this.mapperDoc.getFacts();
		if(mFacts == null){
			return 0;
		}
		return mFacts.getChildrenFactsCount();
	}
    

	
	/**
	 * Releases the DTS URLs, any recorders left on the stack and the template instance (cleared
	 * first, then dropped) before the base class clears the rest.
	 */
	@Override
	public void clear() throws Throwable{
		dtsURLs = null;
        if (st != null){
            st.clear();
        }
        if (instance != null) {
            instance.clear();
            instance = null;
        }
		super.clear();
	}

	/**
	 * Strips the typed dimensions in listDims out of every context and regroups facts by the
	 * stripped contexts. Clones are grouped by MapperContext equality. For each group, the new
	 * context is added, and for each original context the first fact of each concept is re-created
	 * on the new context with "_new" appended to its identifier. All old facts and contexts are
	 * deleted. It returns each distinct set of removed dimension values.
	 */
	public List<Map<String, String>> keyze(List<QName> listDims) throws MapConfigurationFileException {
		List<Map<String, String>> vDimensionValues = new LinkedList<Map<String, String>>();
		String keyref = this.addKey(listDims);
		Set<String> vUsedDimensionsCombinations = new HashSet<String>();
		Map<MapperContext, List<String>> groupedContexts = new HashMap<MapperContext, List<String>>();
		// The context list is copied before iterating, because addContext and delContext below
		// change the mapper's contexts.
		Iterator<MapperContext> itMapperContexts = new ArrayList<MapperContext>(this.getContexts()).iterator();
		while(itMapperContexts.hasNext()){
			MapperContext originalContext = itMapperContexts.next();
			MapperContext mContext = originalContext.clone();
			// The id is dropped from the clone, so clones that differ only by id can be grouped
			// together.
			mContext.delAttribute(XMLFragment.idQName);
			boolean processed = keyzeContext(mContext, listDims, vUsedDimensionsCombinations, vDimensionValues, keyref);
			if (processed){
				List<String> vListContexts = groupedContexts.get(mContext);
				if(vListContexts == null) {
					vListContexts = new LinkedList<String>();
					groupedContexts.put(mContext, vListContexts);
				}
				vListContexts.add(originalContext.getId());
			}
		}
		Iterator<Map.Entry<MapperContext, List<String>>> itEntrysGroupedContext = groupedContexts.entrySet().iterator();
		while(itEntrysGroupedContext.hasNext()){
			Map.Entry<MapperContext,List<String>> entry = itEntrysGroupedContext.next();
			MapperContext newMapperContext = entry.getKey(); 
			this.addContext(newMapperContext);
			List<String> contexts = entry.getValue(); 
			Set<QName> vQName = new HashSet<QName>();
			Iterator<String> itContexts = contexts.iterator();
			while(itContexts.hasNext()){
				String id = itContexts.next();
				MapperContext mContext = this.getContextById(id);
				for (MapperFact fact : this.getAllFactsForContextRef(mContext.getId())) {
					QName cptQName = fact.getConcept();	
					if(!vQName.contains(cptQName)){
						vQName.add(cptQName);
						MapperFact mfNew = new MapperFact(this, fact.getType(), fact.getMapperParent(), 
								fact.getSource(), newMapperContext, fact.getMapIdentifier()+"_new", 
								cptQName, fact.getUnit(), fact.getMulti());
						this.addFact(mfNew);
					}
					this.delFact(fact);
				}
				this.delContext(mContext);
			}
		}
		return vDimensionValues;
	}

	/**
	 * Processes the scenario first and then the segment, skipping missing or empty ones. It
	 * returns true if either one held at least one requested typed dimension.
	 */
	private boolean keyzeContext(MapperContext mContext, List<QName> listDims,
			Set<String> usedDimensionsCombinations, List<Map<String, String>> vDimensionsValues, String keyref) {

		boolean processed = false;
		XBRLScenario mc_scenario = mContext.getScenario(); 
		if(mc_scenario != null && !mc_scenario.isEmpty()){
			processed |= processDimsContainer(listDims, mc_scenario, usedDimensionsCombinations, vDimensionsValues, keyref);
		}
		XBRLSegment mc_segment = mContext.getEntity().getSegment(); 
		if(mc_segment != null && !mc_segment.isEmpty()){
			processed |= processDimsContainer(listDims, mc_segment, usedDimensionsCombinations, vDimensionsValues, keyref);
		}
		return processed;
		
	}

	/**
	 * Finds typedMember elements for dimensions in listDims; dimsLeft takes each dimension once,
	 * so the first element found wins. Matches are visited in QName order, and each value is
	 * recorded under its registered key in a string such as {k1###v1}{k2###v2}; the element is
	 * then deleted. A new string adds its value map. A keyref is added to the container, and true
	 * is returned.
	 */
	private boolean processDimsContainer(List<QName> listDims,
			XBRLDimensionsContainer ds, Set<String> usedDimensionsCombinations,
			List<Map<String, String>> vDimensionValues, String keyref) {
		Set<QName> dimsLeft = new HashSet<QName>(listDims);
		Map<QName, XMLFragment> mapTypedDimension = new HashMap<QName, XMLFragment>();
		Iterator<XMLFragment> itTypedDimension = ds.getElements();
		while(itTypedDimension.hasNext()){
			XMLFragment dimension = itTypedDimension.next();
			if(XDTProcessor.typedMemberContainerQName.equals(dimension.getNodeName())){
				QName dimensionQName = dimension.getAttributeQNameValue(XDTProcessor.dimensionQName);
				if(dimsLeft.remove(dimensionQName)){
					mapTypedDimension.put(dimensionQName, dimension);
				}
			}
		}
		if (!mapTypedDimension.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			// Sorting gives the key string a fixed order, so the same values found in a different
			// element order produce the same combination string and are counted once.
			Set<QName> sortedDimensionsQNames = new TreeSet<QName>(XMLTools.QNameComparatorINSTANCE);
			sortedDimensionsQNames.addAll(listDims);
			Map<String, String> dimensionValues = new HashMap<String, String>();
			Iterator<QName> itSortedDimensionsQNames = sortedDimensionsQNames.iterator();
			while(itSortedDimensionsQNames.hasNext()){
				QName qname = itSortedDimensionsQNames.next();
				XMLFragment fragment = mapTypedDimension.get(qname);
				if (fragment != null) {
					// The value is the string value of the first non-comment child of the typed
					// member, that is, the typed dimension's content element.
					String value = fragment.getFirstChildNoComment().getStringValue();
					String key = mapperDoc.getKeys().registerDimensionPartKey(qname);
					dimensionValues.put(key, value);
					sb.append('{');
					sb.append(key);
					sb.append("###");
					sb.append(value);
					sb.append('}');
					fragment.delete();
				}
			}
			String keyInstance = sb.toString();
			if (!usedDimensionsCombinations.contains(keyInstance)) {
				usedDimensionsCombinations.add(keyInstance);
				vDimensionValues.add(dimensionValues);
			}
			MapperKeyref.make(ds, keyref);
			return true;
		}
		return false;
	}

	/**
	 * Date override for one period in createConfigFile. A context uses it when its period equals
	 * this period. Instants take firstDate. Durations take firstDate as start and secondDate as
	 * end. Forever periods ignore both.
	 */
	public static class PeriodMapping{
		XBRLPeriod period;
		String firstDate;
		String secondDate;
		public PeriodMapping(XBRLPeriod period, String firstDate, String secondDate) {
			super();
			this.period = period;
			this.firstDate = firstDate;
			this.secondDate = secondDate;
		}
	}
}
