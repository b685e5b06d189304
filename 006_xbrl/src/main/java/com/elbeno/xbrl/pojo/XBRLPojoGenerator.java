/*
 * Converts a loaded XBRL object model into persistence POJOs and saves them through a Hibernate
 * Session. This covers instances, taxonomies, linkbases, and the facts, contexts, units, concepts,
 * relationships and XML fragments they contain. Each generate overload first checks its own
 * identity map. Several types then ask the XBRLDBAccessor for a stored copy. Otherwise the
 * overload creates a new POJO and puts it in the map before filling it, so back-references met
 * during the fill return the same object. Relationship sets are queued as DoLater tasks, and every
 * finished POJO is appended to saveList. When the nesting counter saveDeepCount returns to zero,
 * checkBeforeFlush runs the queued tasks and saves the list. setSession must be called first,
 * because the accessor used by the queries is only assigned there.
 */
package com.elbeno.xbrl.pojo;

import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.manage.DbUtil;
import com.elbeno.xbrl.manage.DeadLockException;
import com.elbeno.xbrl.manage.LockHandler;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.exLinks.XBRLAllowsDocumentation;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleAndArcroleTypes;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.TextTools;
import com.elbeno.xbrl.util.XmlFormater;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.QNameValue;

import org.hibernate.Session;
import org.xml.sax.InputSource;

/**
 * Converts the object model into POJOs that can be serialized with persistence technologies (JPA, Hibernate, etc)
 */
public class XBRLPojoGenerator {

	/**
	 * Property key read by isReadAgainPropertySet. When its value equals READSOURCE,
	 * setDocumentProperties may re-read document content from http system ids; any other value, or
	 * no value, leaves the http case to the serialization fallback.
	 */
	public static final String EXTERNAL_FILES_DOCUMENT_CONTENT_METHOD = "http://www.reportingstandard.com/properties/external-files-to-document-content-method"; 
	/**
	 * Default used when the property is absent, so the usual behaviour is to serialize rather than
	 * download remote documents.
	 */
	public static final String SERIALIZE = "serialize";  
	public static final String READSOURCE = "readsource";

	/**
	 * Object counter (of POJOs). For informational (and debugging) purposes
	 */
	private int objCount = 0; 

	/**
	 * The session to which the POJOs are saved
	 */
	private Session session = null; 

	/**
	 * The DB accessor used for query operations related to this session.
	 */
	private XBRLDBAccessor accessor = null; 

	/** 
	 * Maps from object model objects to the POJOs already generated for them, so each POJO is generated once.
	 * Each counter keeps the number of entries removed from its map by clear().
	 * All of the following fields are similar maps.
	 */

	private Hashtable<com.elbeno.xbrl.om.XBRLDocument, XBRLDocument> generatedDocuments = null; 
	private long generatedDocumentsCount = 0;

	/**
	 * Holds both item and tuple POJOs, keyed by their element definition; generate(XBRLItem) and
	 * generate(XBRLTuple) each cast what they read back to their own type.
	 */
	private Hashtable<XMLElementDefinition, XBRLConcept> generatedConcepts = null; 
	private long generatedConceptsCount = 0;

	private Hashtable<com.elbeno.xbrl.om.exLinks.XBRLResource, XBRLResource> generatedResources = null; 
	private long generatedResourcesCount = 0;

	private Hashtable<com.elbeno.xbrl.om.exLinks.XBRLRelationship, XBRLRelationship> generatedRelationships = null; 
	private long generatedRelationshipsCount = 0;

	private Hashtable<com.elbeno.xbrl.om.taxonomy.XBRLArcroleType, XBRLArcroleType> generatedArcroleTypes = null; 
	private long generatedArcroleTypesCount = 0;

	private Hashtable<com.elbeno.xbrl.om.taxonomy.XBRLRoleType, XBRLRoleType> generatedRoleTypes = null; 
	private long generatedRoleTypesCount = 0;

	private Hashtable<com.elbeno.xbrl.om.exLinks.XBRLExtendedLink, XBRLExtendedLink> generatedExtendedLinks = null; 
	private long generatedExtendedLinksCount = 0;

	private Hashtable<com.elbeno.xbrl.om.exLinks.XBRLDocumentation, XBRLDocumentation> generatedDocumentations = null; 
	private long generatedDocumentationsCount = 0;

	/**
	 * Keyed by the string "prefix??namespaceURI" built in generateNamespace, so the same namespace
	 * URI bound to two prefixes yields two Namespace POJOs.
	 */
	private Hashtable<String, Namespace> generatedNamespaces = null; 
	private long generatedNamespacesCount = 0;

	private Hashtable<javax.xml.namespace.QName, QName> generatedQNames = null; 
	private long generatedQNamesCount = 0;

	private Hashtable<com.elbeno.xbrl.om.instance.XBRLUnit, XBRLUnit> generatedUnits = null; 
	private long generatedUnitsCount = 0;

	private Hashtable<com.elbeno.xbrl.om.instance.XBRLContext, XBRLContext> generatedContexts = null; 
	private long generatedContextsCount = 0;

	private Hashtable<com.elbeno.xbrl.om.instance.XBRLEntity, XBRLEntity> generatedEntities = null; 
	private long generatedEntitiesCount = 0;

	private Hashtable<XBRLAttribute, XMLAttribute> generatedAttributes = null; 
	private long generatedAttributesCount = 0;

	/**
	 * Shared by every fact kind (tuples, strings, doubles, nils and fractions); each typed
	 * generate method casts the value it finds to its own POJO class.
	 */
	private Hashtable<com.elbeno.xbrl.om.instance.XBRLFact, XBRLFact> generatedFacts = null;
	private long generatedFactsCount = 0;

	private Hashtable<com.elbeno.xbrl.om.instance.XBRLPeriod, XBRLPeriod> generatedPeriods = null;
	private long generatedPeriodsCount = 0;

	private Hashtable<com.elbeno.xbrl.om.instance.XBRLSegment, XBRLSegment> generatedSegments = null;
	private long generatedSegmentsCount = 0;

	private Hashtable<com.elbeno.xbrl.om.instance.XBRLScenario, XBRLScenario> generatedScenarios = null;
	private long generatedScenariosCount = 0;

	private Hashtable<com.elbeno.xbrl.om.taxonomy.XBRLImport, XBRLImport> generatedImports = null;
	private long generatedImportsCount = 0;

	private Hashtable<com.elbeno.xbrl.om.XMLFragment, XMLFragment> generatedFragments = null;
	private long generatedFragmentsCount = 0;

	/**
	 * Optional progress listener; when null, no progress messages are sent.
	 */
	private DTSLoadingBarInterface bar = null;

	/**
	 * Used to convert the URIs of documents located next to the instance into URIs under another base
	 */
	private String documentUriForConversion = null;
	/**
	 * Last path segment of the instance URI, set by setPathConversionRule;
	 * calculateConvertedDocumentURI compares against it to recognise the instance document itself.
	 */
	private String sourceInstanceFileName = null;
	/**
	 * Last path segment of baseForNewLinks; it replaces sourceInstanceFileName in the converted
	 * URI of the instance.
	 */
	private String instanceFileName = null;
	/**
	 * Directory part of baseForNewLinks, trailing slash included; it is prefixed to the relative
	 * path of every document found under documentUriForConversion.
	 */
	private String conversionURI = null;
	/**
	 * Read only by isReadAgainPropertySet; a null value makes that check return false.
	 */
	private Properties properties = null;

	/**
	 * Contains a map per class that has extensions to the POJO generation.
	 */
	private HashMap<Class<?>, HashSet<PojoExtension<?, ?>>> pojoExtensions = new HashMap<Class<?>, HashSet<PojoExtension<?, ?>>>();

	/**
	 * An Integers array of size one. Used to specify the database access lock count (for dead lock detection)
	 */
	private Integer[] lockCount = new Integer[] {0};

	/**
	 * Save operations depth. An information field. We can use this value to check if we can execute a flush operation on the database.
	 */
	private int saveDeepCount = 0;

	/**
	 * List objects to be saved (to the DB), if needed (new instances, typically).
	 */
	private LinkedList<Object> saveList = new LinkedList<Object>();

	/** abstract class used for pending operations */
	private static abstract class DoLater { 
		/**
		 * A method to process the operation.
		 * @throws XBRLPojoGenerationException 
		 */
		abstract void process() throws XBRLPojoGenerationException;}

	/**
	 * a list of pending operations.
	 */	
	private LinkedList<DoLater> doLaterProcesses = new LinkedList<DoLater>();

	/**
	 * Constructor
	 */
	public XBRLPojoGenerator() {
		// An empty Properties means getProperty returns the SERIALIZE default, so http sources are
		// never re-read with this constructor.
		this(new Properties());
	}

	/**
	 * Constructor
	 */
	public XBRLPojoGenerator(Properties properties) {
		super();
		// The maps must exist before any generate call or clear(), because both dereference them
		// without null checks.
		initializeHashtables();
		this.properties = properties;
	}

	/**
	 * Initializes the hash-tables where the POJO generator keeps lists of already generated POJOs 
	 */
	private void initializeHashtables() {
		// Every map starts empty; clear() later empties them in place instead of replacing them.
		generatedArcroleTypes = new Hashtable<com.elbeno.xbrl.om.taxonomy.XBRLArcroleType, XBRLArcroleType>(); 
		generatedAttributes = new Hashtable<XBRLAttribute, XMLAttribute>();
		generatedConcepts = new Hashtable<XMLElementDefinition, XBRLConcept>(); 
		generatedContexts = new Hashtable<com.elbeno.xbrl.om.instance.XBRLContext, XBRLContext>(); 
		generatedDocumentations = new Hashtable<com.elbeno.xbrl.om.exLinks.XBRLDocumentation, XBRLDocumentation>(); 
		generatedDocuments = new Hashtable<com.elbeno.xbrl.om.XBRLDocument, XBRLDocument>(); 
		generatedEntities = new Hashtable<com.elbeno.xbrl.om.instance.XBRLEntity, XBRLEntity>(); 
		generatedExtendedLinks = new Hashtable<com.elbeno.xbrl.om.exLinks.XBRLExtendedLink, XBRLExtendedLink>();
		generatedFacts = new Hashtable<com.elbeno.xbrl.om.instance.XBRLFact, XBRLFact>();
		generatedNamespaces = new Hashtable<String, Namespace>(); 
		generatedQNames = new Hashtable<javax.xml.namespace.QName, QName>(); 
		generatedRelationships = new Hashtable<com.elbeno.xbrl.om.exLinks.XBRLRelationship, XBRLRelationship>(); 
		generatedResources = new Hashtable<com.elbeno.xbrl.om.exLinks.XBRLResource, XBRLResource>();
		generatedRoleTypes = new Hashtable<com.elbeno.xbrl.om.taxonomy.XBRLRoleType, XBRLRoleType>(); 
		generatedUnits = new Hashtable<com.elbeno.xbrl.om.instance.XBRLUnit, XBRLUnit>(); 
		generatedPeriods = new Hashtable<com.elbeno.xbrl.om.instance.XBRLPeriod, XBRLPeriod>(); 
		generatedSegments = new Hashtable<com.elbeno.xbrl.om.instance.XBRLSegment, XBRLSegment>(); 
		generatedScenarios = new Hashtable<com.elbeno.xbrl.om.instance.XBRLScenario, XBRLScenario>(); 
		generatedImports = new Hashtable<com.elbeno.xbrl.om.taxonomy.XBRLImport, XBRLImport>();
		generatedFragments = new Hashtable<com.elbeno.xbrl.om.XMLFragment, XMLFragment>();
	}

	/**
	 * Turn the object graph with the given instance into a POJO that can be saved with Hibernate.
	 * If the instance is already stored in the DB, the stored POJO is returned.
	 * @param instance
	 * @return
	 * @throws XBRLPojoGenerationException
	 */
	public XBRLInstance generate(com.elbeno.xbrl.om.instance.XBRLInstance instance) throws XBRLPojoGenerationException {
		// With forUpdate false, an instance found in the database is returned as stored, without
		// refilling it.
		return generate(instance, false);
	}
	
	/**
	 * Turn the object graph with the given instance into a POJO that can be saved with Hibernate.
	 * @param instance
	 * @param forUpdate if True will not return a stored instance (pojo) if it was already persisted.
	 * @return
	 * @throws XBRLPojoGenerationException
	 */
	public XBRLInstance generate(com.elbeno.xbrl.om.instance.XBRLInstance instance, boolean forUpdate) throws XBRLPojoGenerationException {
		// A null base means the conversion rule is reset, so every document keeps its own URI.
		return generate(instance, forUpdate, null);
	}

	/**
	 * Turn the object graph with the given instance into a POJO that can be saved with Hibernate.
	 * @param instance
	 * @param forUpdate if True will not return a stored instance (pojo) if it was already persisted.
	 * @param baseForNewLinks - if not null, the instance and the documents located next to it are saved under this URI instead of their own.
	 * @return
	 * @throws XBRLPojoGenerationException
	 */
	public XBRLInstance generate(com.elbeno.xbrl.om.instance.XBRLInstance instance, boolean forUpdate, final String baseForNewLinks) throws XBRLPojoGenerationException {
		if (instance == null) return null;
		// An instance already handled since the last clear() is returned at once, skipping the
		// query and the lock.
		XBRLInstance pojoInstance = (XBRLInstance) generatedDocuments.get(instance);
		if (pojoInstance == null) {
			// The conversion state is set again for each new instance, because
			// calculateConvertedDocumentURI reads it for every taxonomy and linkbase reached from
			// this instance as well.
			if (baseForNewLinks == null) {
				setPathConversionRule(null, null);
			} else {
				URI uri = instance.getDocumentURI();
				if (uri == null) {
					throw new XBRLPojoGenerationException("The instance document does not have a valid URI");
				}
				// Example: instance URI "dir/a/report.xml" with base "out/new.xml" gives
				// documentUriForConversion "dir/a/", sourceInstanceFileName "report.xml",
				// conversionURI "out/" and instanceFileName "new.xml".
				setPathConversionRule(uri.toString(), baseForNewLinks);
			}
			URI uri;
			try {
				// The lookup uses the converted URI, so a converted instance is matched against
				// its new location rather than its source location.
				uri = new URI(calculateConvertedDocumentURI(instance));
				pojoInstance = (XBRLInstance) accessor.queryDocument(uri, session, new LinkedList<>() );
			} catch (URISyntaxException e) {
				throw new XBRLPojoGenerationException(e);
			}
			final URI finalUri = uri;
			// A stored instance is cached. Without forUpdate it is returned before any lock is
			// taken; with forUpdate the stored object is kept and refilled inside the lock.
			if (pojoInstance != null) {
				generatedDocuments.put(instance, pojoInstance);
				if (!forUpdate) return pojoInstance;
			}
			/**
			 * Generate and save the instance while holding the lock for its URI
			 */
			String constraintKey = TextTools.md5(uri.toString());
			// Copied into a final local so the anonymous Callable can read it.
			final XBRLInstance existingObject = pojoInstance;
			boolean repeat = true;
			while (repeat) {
				repeat = false;
				try {
					pojoInstance = LockHandler.withLock(lockCount, session, constraintKey, new Callable<XBRLInstance>() {

						@Override
						public XBRLInstance call() throws XBRLPojoGenerationException {
							try {
								XBRLInstance pojoInstance = existingObject;
								// A new POJO is created unless forUpdate asked to refill an
								// existing stored one. It is mapped before the fill because facts
								// call generate(fact.getInstance()) and must get this same object
								// back instead of starting a second generation.
								if (!forUpdate || existingObject == null) {
									pojoInstance = new XBRLInstance();
									objCount++;
									generatedDocuments.put(instance, pojoInstance);
								}
								// Raising the depth keeps nested generate calls from flushing
								// halfway through. Their own finally blocks see a count above
								// zero, so only this outermost block reaches checkBeforeFlush.
								saveDeepCount++;
								try {
									/**
									 * set Schemas
									 */
									pojoInstance.setSchemas(generateTaxonomiesByURI(instance.getInstanceRootNode().getXBRLDocuments(com.elbeno.xbrl.om.XBRLDocument.XBRLDocumentType.TAXONOMY), instance.getContainer()));
									/**
									 * set Linkbases
									 */
									pojoInstance.setLinkbases(generateLinkbasesByURI(instance.getInstanceRootNode().getXBRLDocuments(com.elbeno.xbrl.om.XBRLDocument.XBRLDocumentType.LINKBASE), instance.getContainer()));
									/**
									 * set ExtendedLinks
									 */
									generatedExtendedLinks(pojoInstance, instance.getDocumentRootNode().getExtendedLinks());
									/**
									 * set FactsList properties
									 */
									setFactsListProperties(pojoInstance, instance.getInstanceRootNode());
									/**
									 * Set document properties
									 */
									setDocumentProperties(pojoInstance, instance);
								} finally {
									saveDeepCount--;
									// The instance is queued even when filling failed, since this
									// runs in the finally block.
									saveList.add(pojoInstance);
									/**
									 * Only the outermost save operation flushes the pending objects to the session.
									 */
									if ((saveDeepCount == 0) && (session != null)) {
										checkBeforeFlush();
									}
								}
								// Extensions see the POJO after the flush. clear() then empties
								// every identity map, so a later instance re-queries shared
								// taxonomies instead of reusing POJOs from this one; the cleared
								// sizes are still added to the statistics counters.
								checkExtensions(pojoInstance, instance);
								clear();
								return pojoInstance;
							} finally {
								// The accessor is told the document is finished whether the body
								// returned or threw.
								accessor.endDocument(finalUri);
							}
						}

					});
				} catch (DeadLockException e) {
					// checkRaise decides whether the deadlock propagates. If it returns normally,
					// the loop runs the whole locked block again with the same key.
					e.checkRaise();
					repeat = true;
				}
			}
		}
		// Holds either the cached POJO or the result of the locked block.
		return pojoInstance;
	}

	/**
	 * Splits each path at its last '/' into a directory and a file name. A null docPath clears the
	 * source side, and a null base clears the target side, which disables conversion.
	 */
	private void setPathConversionRule(String docPath, String baseForNewLinks) {
		if (docPath == null) {
			documentUriForConversion = null;
			sourceInstanceFileName = null;
		} else {
			int index = docPath.lastIndexOf('/');
			if (index < 0) index = baseForNewLinks.length();
			// Example: "dir/a/report.xml" has its last slash at index 5, giving "dir/a/" and
			// "report.xml". A path ending in '/' gives an empty file name.
			documentUriForConversion = docPath.substring(0, index + 1);
			if (docPath.length() > index + 1) {
				sourceInstanceFileName = docPath.substring(index + 1);
			} else {
				sourceInstanceFileName = "";
			}
		}
		if (baseForNewLinks == null) {
			conversionURI = null;
			instanceFileName = null;
		} else {
			int index = baseForNewLinks.lastIndexOf('/');
			if (index < 0) index = baseForNewLinks.length();
			// Same split for the target. For "out/new.xml" the result is "out/" and "new.xml".
			conversionURI = baseForNewLinks.substring(0, index + 1);
			if (baseForNewLinks.length() > index + 1) {
				instanceFileName = baseForNewLinks.substring(index + 1);
			} else {
				instanceFileName = "";
			}
		}
	}

	private void setFactsListProperties(XBRLFactList pojo, XBRLFactsList omList) throws XBRLPojoGenerationException {
		// The facts list is read only through its iterator.
		generate(pojo, omList.iterator());
	}

	private void generate(XBRLFactList pojo, Iterator<com.elbeno.xbrl.om.instance.XBRLFact> facts) throws XBRLPojoGenerationException {
		// Existing facts are removed first, so refilling a stored instance with forUpdate replaces
		// its fact list rather than appending duplicates.
		if (pojo.getFacts().size() > 0) pojo.getFacts().clear();
		while (facts.hasNext()) {
			pojo.addFact(generate(facts.next()));
		}
	}

	/**
	 * Resolves the container a fact sits in. An instance root node maps to its instance, and
	 * instances and tuples go to their own generators; any other list type is reported as an
	 * error.
	 */
	public XBRLFactList generate(XBRLFactsList factsList) throws XBRLPojoGenerationException {
		if (factsList instanceof XBRLInstanceRootNode) return generate(((XBRLInstanceRootNode) factsList).getInstance());
		if (factsList instanceof com.elbeno.xbrl.om.instance.XBRLInstance) return generate((com.elbeno.xbrl.om.instance.XBRLInstance) factsList);
		if (factsList instanceof com.elbeno.xbrl.om.instance.XBRLFactTuple) return generate((com.elbeno.xbrl.om.instance.XBRLFactTuple) factsList); 
		throw new XBRLPojoGenerationException("Internal error");
	}

	private Set<XBRLLinkbase> generateLinkbasesByURI(Iterator<URI> iterator, com.elbeno.xbrl.om.DTSContainer container) throws XBRLPojoGenerationException {
		Set<XBRLLinkbase> r = new LinkedHashSet<XBRLLinkbase>();
		while (iterator.hasNext()) {
			// The cached value is double-cast through Object; a value that is not a linkbase fails
			// with ClassCastException. A LinkedHashSet keeps URI order and drops repeated POJOs.
			r.add(generate((com.elbeno.xbrl.om.exLinks.XBRLLinkbase) (Object) container.cacheGet(iterator.next())));
		}
		return r;
	}

	private Set<XBRLTaxonomy> generateTaxonomiesByURI(Iterator<URI> iterator, com.elbeno.xbrl.om.DTSContainer container) throws XBRLPojoGenerationException {
		Set<XBRLTaxonomy> r = new LinkedHashSet<XBRLTaxonomy>();
		while (iterator.hasNext()) {
			// Same as the linkbase loop, but each cached value is treated as a taxonomy.
			r.add(generate((com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy) (Object) container.cacheGet(iterator.next())));
		}
		return r;
	}

	public XBRLFact generate(com.elbeno.xbrl.om.instance.XBRLFact fact) throws XBRLPojoGenerationException {
		if (fact == null) return null;
		// A cache hit skips both dispatch and extensions. Facts that are neither items nor tuples
		// are rejected.
		XBRLFact pojo = generatedFacts.get(fact);
		if (pojo == null) {
			if (fact instanceof com.elbeno.xbrl.om.instance.XBRLFactItem) {
				pojo = generate((com.elbeno.xbrl.om.instance.XBRLFactItem) fact);
			} else if (fact instanceof com.elbeno.xbrl.om.instance.XBRLFactTuple){
				pojo = generate((com.elbeno.xbrl.om.instance.XBRLFactTuple) fact);
			} else {
				throw new XBRLPojoGenerationException("Fact is not an item and not a tuple. The instance may not be valid XBRL!.");
			}
			checkExtensions(pojo, fact);
		}
		return pojo;
	}

	public XBRLFactItem generate(com.elbeno.xbrl.om.instance.XBRLFactItem item) throws XBRLPojoGenerationException {
		if (item == null) return null;
		// Numeric items go to the numeric generator and non-numeric items become string facts; any
		// other item kind raises an error.
		XBRLFactItem pojo = (XBRLFactItem) generatedFacts.get(item);
		if (pojo == null) {
			if (item instanceof com.elbeno.xbrl.om.instance.XBRLFactNumeric) {
				pojo = generate((com.elbeno.xbrl.om.instance.XBRLFactNumeric) item);
			} else if (item instanceof XBRLFactNonNumeric){
				pojo = generate((XBRLFactNonNumeric) item);
			} else {
				throw new XBRLPojoGenerationException("FactItem is not numeric or non numeric. The instance may not be valid XBRL!.");
			}
			checkExtensions(pojo, item);
		}
		return pojo;
	}

	public XBRLFactTuple generate(com.elbeno.xbrl.om.instance.XBRLFactTuple tuple) throws XBRLPojoGenerationException {
		if (tuple == null) return null;
		XBRLFactTuple pojo = (XBRLFactTuple) generatedFacts.get(tuple);
		if (pojo == null) {
			// The tuple is mapped before its children are generated. Each child sets its parent
			// through generate(getParentXBRLFactsList()), which then finds this tuple instead of
			// creating another.
			pojo = new XBRLFactTuple();
			generatedFacts.put(tuple, pojo);
			objCount++;
			saveDeepCount++;
			try {
				setFactProperties(pojo, tuple);
				setFactsListProperties(pojo, tuple);
				// The parent is the tuple or instance that contains this tuple, resolved through
				// the facts-list dispatcher.
				pojo.setParent(generate(tuple.getParentXBRLFactsList()));
			} finally {
				saveDeepCount--;
				saveList.add(pojo);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(pojo, tuple);
		}
		return pojo;
	}

	public XBRLFactString generate(XBRLFactNonNumeric fact) throws XBRLPojoGenerationException {
		if (fact == null) return null;
		XBRLFactString pojo = (XBRLFactString) generatedFacts.get(fact);
		if (pojo == null) {
			// Non-numeric facts are stored as XBRLFactString. They get the common fact fields plus
			// their context and its dimension properties.
			pojo = new XBRLFactString();
			generatedFacts.put(fact, pojo);
			objCount++;
			saveDeepCount++;
			try {
				setFactProperties(pojo, fact);
				setItemProperties(pojo, fact);
			} finally {
				saveDeepCount--;
				saveList.add(pojo);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(pojo, fact);
		}
		return pojo;
	}

	private void setItemProperties(XBRLFactItem pojo, com.elbeno.xbrl.om.instance.XBRLFactItem fact)
			throws XBRLPojoGenerationException {
		// The context is generated here first, so the lookup in setItemContextProperties is a map
		// hit.
		pojo.setContext(generate(fact.getContext()));
		setItemContextProperties(pojo, fact);
	}

	private void setItemContextProperties(XBRLFactItem pojo, com.elbeno.xbrl.om.instance.XBRLFactItem fact)
			throws XBRLPojoGenerationException {
		// Because the context was just mapped by setItemProperties, this returns the same POJO
		// rather than a second one.
		XBRLContext context = generate(fact.getContext());
		Set<XBRLFactProperty> props = pojo.getProperties();
		// Properties start as a fresh set or a cleared one, so regeneration never accumulates
		// stale entries.
		if (props == null) {
			pojo.setProperties(new HashSet<XBRLFactProperty>());
		} else {
			props.clear();
		}
		// Scenario content is stored with container 1 and segment content with container 0; either
		// is skipped when absent.
		setItemContextScenarioProperties(context.getScenario(), pojo, context);
		setItemContextSegmentProperties(context.getEntity().getSegment(), pojo, context);
	}

	private void setItemContextSegmentProperties(XBRLSegment segment, XBRLFactItem pojo, XBRLContext context) throws XBRLPojoGenerationException {
		if (segment == null) return;
		// container 0: segment
		setItemContextProperties(0, pojo, context, segment.getContent());
	}

	private void setItemContextScenarioProperties(XBRLScenario scenario, XBRLFactItem pojo, XBRLContext context) throws XBRLPojoGenerationException {
		if (scenario == null) return;
		// container 1: scenario
		setItemContextProperties(1, pojo, context, scenario.getContent());
	}

	/**
	 * For each content fragment, a property that already exists for this fact, container and
	 * fragment is reused. Otherwise a new one is created according to the fragment's element name:
	 * an explicit member stores its value, a typed member stores its first child, and anything
	 * else becomes a plain property.
	 */
	private void setItemContextProperties(int container, XBRLFactItem pojo, XBRLContext context, Collection<XMLFragment> content)
			throws XBRLPojoGenerationException {
		XBRLFactProperty prop;
		for (Object element : content) {
			XMLFragment contentNode = (XMLFragment) element;
			/**
			 * Since a property is a member of a context, it may already exist, so let's try to query it.
			 */
			prop = accessor.queryFactProperty(pojo, container, contentNode);
			if (prop == null) {
				// Element names are compared as POJO QNames produced by generate, so both sides
				// come from the same QName map or database lookup.
				if (contentNode.getName().equals(generate(XDTProcessor.explicitMemberContainerQName))) {
					prop = new XBRLFactExplicitProperty();
					((XBRLFactExplicitProperty) prop).setExplicitDimensionValue(contentNode.getValue());
				} else if (contentNode.getName().equals(generate(XDTProcessor.typedMemberContainerQName))) {
					prop = new XBRLFactTypedProperty();
					((XBRLFactTypedProperty) prop).setTypedDimensionValue(contentNode.getChildren().iterator().next());
				} else {
					prop = new XBRLFactProperty();
				}
				// Explicit and typed properties take their dimension from the first attribute
				// named like the dimension attribute. The search stops at that match, and the
				// dimension stays unset when no attribute matches.
				if (prop instanceof XBRLFactDimensionalProperty) {
					Iterator<XMLAttribute> it = contentNode.getAttributes().iterator();
					boolean found = false;
					while (it.hasNext() && !found) {
						XMLAttribute xmlAttr = it.next();
						if (xmlAttr.getName().equals(generate(XDTProcessor.dimensionQName))) {
							((XBRLFactDimensionalProperty) prop).setDimension(xmlAttr.getValue());
							found = true;
						}
					}
				}
				// Only newly created properties are counted and queued for saving; reused ones are
				// just attached below.
				objCount++;
				saveDeepCount++;
				try {
					prop.setContainer(container);
					prop.setContext(context);
					prop.setFact(pojo);
					prop.setValue(contentNode);
				} finally {
					saveDeepCount--;
					saveList.add(prop);
					if ((saveDeepCount == 0) && (session != null)) {
						checkBeforeFlush();
					}
				}
			}
			// Both reused and new properties join the fact's set, which was emptied beforehand.
			pojo.getProperties().add(prop);
		}
	}

	private void setFactProperties(XBRLFact pojo, com.elbeno.xbrl.om.instance.XBRLFact fact)
			throws XBRLPojoGenerationException {
		setFragmentProperties(pojo, fact);
		// The element definition goes through the reflective fragment dispatcher, which picks
		// generate(XBRLItem) or generate(XBRLTuple) from its runtime class; the result is used as
		// a concept.
		pojo.setConcept((XBRLConcept) generate((com.elbeno.xbrl.om.XMLFragment) fact.getElementDefinition()));
		pojo.setInstance(generate(fact.getInstance()));
		pojo.setParent(generate(fact.getParentXBRLFactsList()));
		pojo.setNill(fact.isNil());
		final XBRLFact pfact = pojo;
		// Relationship sets are queued and built by checkBeforeFlush. Building a relationship
		// generates both of its endpoints, so it starts only when the outermost save step finishes
		// rather than recursing from inside this fact.
		doLaterProcesses.add(new DoLater() {void process() throws XBRLPojoGenerationException{
			pfact.setFrom(generateRelationships(fact.getFromRelationships()));
			pfact.setTo(generateRelationships(fact.getToRelationships()));
		}});
	}

	public XBRLFactNumeric generate(com.elbeno.xbrl.om.instance.XBRLFactNumeric numeric) throws XBRLPojoGenerationException {
		if (numeric == null) return null;
		XBRLFactNumeric pojo = (XBRLFactNumeric) generatedFacts.get(numeric);
		if (pojo == null) {
			// Plain numbers become a nil marker or a double. Fractions store numerator and
			// denominator separately. Both kinds are mapped before their fields are filled.
			if (numeric.isNumber()) {
				if (numeric.isNil()) {
					pojo = new XBRLFactNumericNill();
				} else {
					pojo = new XBRLFactDouble();
				}
				generatedFacts.put(numeric, pojo);
				objCount++;
				saveDeepCount++;
				try {
					setFactProperties(pojo, numeric);
					setItemProperties(pojo, numeric);
					if (pojo instanceof XBRLFactDouble) {
						Number bd = numeric.getBigDecimal();
						// A missing decimal value is stored as NaN instead of failing.
						if (bd == null) {
							((XBRLFactDouble) pojo).setDoubleValue(Double.NaN);
						} else {
							((XBRLFactDouble) pojo).setDoubleValue(new Double(bd.doubleValue())); 
						}
						// Format and precision apply only to the double form; nil facts keep just
						// the common fields and the unit.
						pojo.setFormat(numeric.getFormat().getOldIntValue());
						pojo.setPrecision(numeric.getNumericValue().getPrecisionRealOrInferred());
					}
					// The unit is set for nil facts too, since nil numeric facts still refer to
					// one.
					pojo.setUnit(generate(numeric.getUnit()));
				} finally {
					saveDeepCount--;
					saveList.add(pojo);
					if ((saveDeepCount == 0) && (session != null)) {
						checkBeforeFlush();
					}
				}
			} else if (numeric.isFraction()) {
				// Numerator and denominator are converted to doubles, so very large or very
				// precise parts are rounded.
				pojo = new XBRLFactFraction();
				generatedFacts.put(numeric, pojo);
				objCount++;
				saveDeepCount++;
				try {
					setFactProperties(pojo, numeric);
					setItemProperties(pojo, numeric);
					((XBRLFactFraction) pojo).setNumeratorValue(
							new Double(numeric.getNumerator().doubleValue()));
					((XBRLFactFraction) pojo).setDenominatorValue(
							new Double(numeric.getDenominator().doubleValue()));
					pojo.setUnit(generate(numeric.getUnit()));
				} finally {
					saveDeepCount--;
					saveList.add(pojo);
					if ((saveDeepCount == 0) && (session != null)) {
						checkBeforeFlush();
					}
				}
			}
			checkExtensions(pojo, numeric);
		}
		return pojo;
	}

	public XBRLUnit generate(com.elbeno.xbrl.om.instance.XBRLUnit unit) throws XBRLPojoGenerationException {
		// Unlike most generators this one has no null check. A unit found in the database is
		// mapped and returned early, so extensions do not run for it.
		XBRLUnit pojo = generatedUnits.get(unit);
		if (pojo == null) {
			pojo = accessor.queryUnit(unit, session, new LinkedList<>() );
			if (pojo != null) {
				generatedUnits.put(unit, pojo);
				return pojo;
			}
			// Numerator and denominator measures become lists of QName POJOs in their original
			// order.
			pojo = new XBRLUnit();
			generatedUnits.put(unit, pojo);
			objCount++;
			saveDeepCount++;
			try {
				pojo.setNumerator(generateQNamesCollection(unit.getNumerator()));
				pojo.setDenominator(generateQNamesCollection(unit.getDenominator()));
			} finally {
				saveDeepCount--;
				saveList.add(pojo);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(pojo, unit);
		}
		return pojo;
	}

	private Collection<QName> generateQNamesCollection(
			Collection<javax.xml.namespace.QName> numerator) throws XBRLPojoGenerationException {
		// A Vector keeps order and duplicates, so a measure listed twice stays listed twice.
		Collection<QName> r = new Vector<QName>();
		for (javax.xml.namespace.QName q : numerator) {
			r.add(generate(q));
		}
		return r;
	}

	public XBRLContext generate(com.elbeno.xbrl.om.instance.XBRLContext context) throws XBRLPojoGenerationException {
		if (context == null) return null;
		XBRLContext pojo = generatedContexts.get(context);
		if (pojo == null) {
			// The context is mapped before its entity, period and scenario are built, so a call
			// that reaches this context again gets the same POJO.
			pojo = new XBRLContext();
			generatedContexts.put(context, pojo);
			objCount++;
			saveDeepCount++;
			try {
				pojo.setEntity(generate(context.getEntity()));
				pojo.setPeriod(generate(context.getPeriod()));
				com.elbeno.xbrl.om.instance.XBRLScenario scenario = context.getScenario();
				if (scenario != null) {
					pojo.setScenario(generate(scenario));
				}
				// The parent document is cast to an instance; a context held by any other document
				// kind fails with ClassCastException.
				pojo.setInstance(generate((com.elbeno.xbrl.om.instance.XBRLInstance) context.getParentDocument()));
			} finally {
				saveDeepCount--;
				saveList.add(pojo);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(pojo, context);
		}
		return pojo;
	}

	public XBRLScenario generate(com.elbeno.xbrl.om.instance.XBRLScenario scenario) throws XBRLPojoGenerationException {
		if (scenario == null) return null;
		XBRLScenario pojo = generatedScenarios.get(scenario);
		if (pojo == null) {
			// Scenario content fragments become the scenario's children through the fragment
			// dispatcher.
			pojo = new XBRLScenario();
			generatedScenarios.put(scenario, pojo);
			objCount++;
			saveDeepCount++;
			try {
				generateChildren(pojo, scenario.getContent());
			} finally {
				saveDeepCount--;
				saveList.add(pojo);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(pojo, scenario);
		}
		return pojo;
	}

	public XBRLPeriod generate(com.elbeno.xbrl.om.instance.XBRLPeriod period) throws XBRLPojoGenerationException {
		if (period == null) return null;
		XBRLPeriod pojo = generatedPeriods.get(period);
		if (pojo == null) {
			pojo = new XBRLPeriod();
			generatedPeriods.put(period, pojo);
			objCount++;
			saveDeepCount++;
			try {
				// Exactly one branch runs: forever sets a flag, duration sets start and end, and
				// instant sets one date. A period matching none of them leaves all three unset.
				if (period.isForever()) {
					pojo.setForever(true);
				} else if (period.isDuration()) {
					// 1: start date, 2: end date
					pojo.setStart(period.getRawDateUtil(1));
					pojo.setEnd(period.getRawDateUtil(2));
				} else if (period.isInstant()) {
					// 0: instant date
					pojo.setInstant(period.getRawDateUtil(0));
				}
			} finally {
				saveDeepCount--;
				saveList.add(pojo);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(pojo, period);
		}
		return pojo;
	}

	public XBRLEntity generate(com.elbeno.xbrl.om.instance.XBRLEntity entity) throws XBRLPojoGenerationException {
		if (entity == null) return null;
		XBRLEntity pojo = generatedEntities.get(entity);
		if (pojo == null) {
			// Identifier and scheme are copied directly; the segment is generated only when the
			// entity has one.
			pojo = new XBRLEntity();
			objCount++;
			generatedEntities.put(entity, pojo);
			saveDeepCount++;
			try {
				pojo.setIdentifier(entity.getIdentifier());
				pojo.setScheme(entity.getScheme());
				com.elbeno.xbrl.om.instance.XBRLSegment omSegment = entity.getSegment();
				if (omSegment != null) {
					pojo.setSegment(generate(omSegment));
				}
			} finally {
				saveDeepCount--;
				saveList.add(pojo);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(pojo, entity);
		}
		return pojo;
	}

	public XBRLSegment generate(com.elbeno.xbrl.om.instance.XBRLSegment segment) throws XBRLPojoGenerationException {
		if (segment == null) return null;
		XBRLSegment pojo = generatedSegments.get(segment);
		if (pojo == null) {
			// Segment content fragments become children through the fragment dispatcher, after the
			// old content is cleared.
			pojo = new XBRLSegment();
			objCount++;
			generatedSegments.put(segment, pojo);
			saveDeepCount++;
			try {
				generateChildren(pojo, segment.getContent());
			} finally {
				saveDeepCount--;
				saveList.add(pojo);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(pojo, segment);
		}
		return pojo;
	}

	public DTSContainer generate(com.elbeno.xbrl.om.DTSContainer container) throws XBRLPojoGenerationException {
		if (container == null) return null;
		// There is no identity map for containers, so every call builds a new DTSContainer POJO.
		// clear() afterwards empties all maps, as after an instance.
		DTSContainer pojo = new DTSContainer();
		objCount++;
		saveDeepCount++;
		try {
			pojo.setName(container.getName());
			pojo.setRoots(generateRoots(container));
			pojo.setConcepts(generateConceptsQ(container.getConcepts()));
			pojo.setResources(generateResources(container.getResources()));
		} finally {
			saveDeepCount--;
			saveList.add(pojo);
			if ((saveDeepCount == 0) && (session != null)) {
				checkBeforeFlush();
			}
		}
		checkExtensions(pojo, container);
		clear();
		return pojo;
	}

	/**
	 * Each size is added to its counter before the map is emptied, so getStatistics keeps counting
	 * across clears. For example, 5 facts cleared and then 3 more generated report 8.
	 */
	public void clear() {
		generatedArcroleTypesCount += generatedArcroleTypes.size();
		generatedArcroleTypes.clear(); 
		generatedAttributesCount += generatedAttributes.size();
		generatedAttributes.clear();
		generatedConceptsCount += generatedConcepts.size();
		generatedConcepts.clear(); 
		generatedContextsCount += generatedContexts.size();
		generatedContexts.clear(); 
		generatedDocumentationsCount += generatedDocumentations.size();
		generatedDocumentations.clear(); 
		generatedDocumentsCount += generatedDocuments.size();
		generatedDocuments.clear(); 
		generatedEntitiesCount += generatedEntities.size();
		generatedEntities.clear(); 
		generatedExtendedLinksCount += generatedExtendedLinks.size();
		generatedExtendedLinks.clear();
		generatedFactsCount += generatedFacts.size();
		generatedFacts.clear();
		generatedNamespacesCount += generatedNamespaces.size();
		generatedNamespaces.clear(); 
		generatedQNamesCount += generatedQNames.size();
		generatedQNames.clear(); 
		generatedRelationshipsCount += generatedRelationships.size();
		generatedRelationships.clear(); 
		generatedResourcesCount += generatedResources.size();
		generatedResources.clear();
		generatedRoleTypesCount += generatedRoleTypes.size();
		generatedRoleTypes.clear(); 
		generatedUnitsCount += generatedUnits.size();
		generatedUnits.clear(); 
		generatedPeriodsCount += generatedPeriods.size();
		generatedPeriods.clear(); 
		generatedScenariosCount += generatedScenarios.size();
		generatedScenarios.clear(); 
		generatedSegmentsCount += generatedSegments.size();
		generatedSegments.clear(); 		
		generatedImportsCount += generatedImports.size();
		generatedImports.clear();
		generatedFragmentsCount += generatedFragments.size();
		generatedFragments.clear();
	}

	/**
	 * Concepts are keyed by QName POJO. Definitions that are neither items nor tuples are skipped,
	 * and a LinkedHashMap keeps the container's order.
	 */
	private HashMap<QName, XBRLConcept> generateConceptsQ(Iterator<XMLElementDefinition> iterator) throws XBRLPojoGenerationException {
		HashMap<QName, XBRLConcept> r = new LinkedHashMap<QName, XBRLConcept>();
		while (iterator.hasNext()) {
			Object o = iterator.next();
			if (o instanceof com.elbeno.xbrl.om.taxonomy.XBRLItem) {
				r.put(generate(((XMLElementDefinition) o).getQName()), generate((com.elbeno.xbrl.om.taxonomy.XBRLItem) o));
			} else if (o instanceof com.elbeno.xbrl.om.taxonomy.XBRLTuple) {
				r.put(generate(((XMLElementDefinition) o).getQName()), generate((com.elbeno.xbrl.om.taxonomy.XBRLTuple) o));
			}
		}
		return r;
	}

	private Set<XBRLDocument> generateRoots(com.elbeno.xbrl.om.DTSContainer container) throws XBRLPojoGenerationException {
		Set<XBRLDocument> r = new LinkedHashSet<XBRLDocument>();
		URI[] rootURIs = container.getRootURIs();
		for (URI uri : rootURIs) {
			// Each root URI is resolved through the container cache and dispatched by document
			// kind.
			r.add(generate((com.elbeno.xbrl.om.XBRLDocument) (Object) container.cacheGet(uri)));
		}
		return r;
	}

	public XBRLItem generate(com.elbeno.xbrl.om.taxonomy.XBRLItem dtsItem) throws XBRLPojoGenerationException {
		if (dtsItem == null) return null;
		// A concept already stored in its parent taxonomy is reused, matched by local name, which
		// is the key generateConcepts uses. When the stored concept is not an XBRLItem, the item
		// is queried by id instead. While the parent taxonomy is still being built, its concepts
		// are not yet set, so a new item is created.
		XBRLItem fItem = (XBRLItem) generatedConcepts.get(dtsItem);
		if (fItem == null) {
			/**
			 * If the parent taxonomy already holds the concept, reuse it.
			 */
			XBRLTaxonomy parent = generate(dtsItem.getParentDocument());
			if (parent != null) {
				String conceptName = dtsItem.getName();
				XBRLConcept concept = null;
				if (parent.getConcepts() != null) {
					concept = parent.getConcepts().get(conceptName);
					if (concept != null) {
						XBRLItem result;
						try {
							result = (XBRLItem) concept;
						} catch (ClassCastException e) {
							result = accessor.queryConceptItem(concept.getId());
						}
						generatedConcepts.put(dtsItem, result);
						return result;
					}
				}
			}
			fItem = new XBRLItem();
			objCount++;
			generatedConcepts.put(dtsItem, fItem);
			saveDeepCount++;
			try {
				fItem.setParent(parent);
				fItem.setConceptName(dtsItem.getName());
				javax.xml.namespace.QName omQName = dtsItem.getType().getName();
				// Concepts with an anonymous type are rejected, because the type is stored only as
				// a QName.
				if (omQName.equals(XBRLXSDTypeDefinition.Anonymous)) {
					throw new XBRLPojoGenerationException("dtsItem " + dtsItem.getName() + " has an anonymous type");
				}
				fItem.setType(generate(omQName));
				fItem.setSubstitutionGroup(generate(dtsItem.getSubstitutionGroup()));
				fItem.setNillable(dtsItem.getNillable());
				fItem.set_abstract(dtsItem.isAbstract());
				// Block and final values go through static helpers on the object-model item class
				// before storage.
				fItem.setBlock(com.elbeno.xbrl.om.taxonomy.XBRLItem.getBlock(dtsItem.getBlock()));
				fItem.setFixed(dtsItem.getFixed());
				fItem.set_final(com.elbeno.xbrl.om.taxonomy.XBRLItem.getFinal(dtsItem.getFinal()));
				fItem.setXbrlType(dtsItem.isXBRLType());
				fItem.setNumericType(dtsItem.isNumeric());
				fItem.setMonetaryType(dtsItem.isMonetaryType());
				final XBRLItem pItem = fItem;
				// Incoming and outgoing relationships are queued for checkBeforeFlush, as for
				// facts.
				doLaterProcesses.add(new DoLater() {void process() throws XBRLPojoGenerationException {
					pItem.setFrom(generateRelationships(dtsItem.getFromRelationships()));
					pItem.setTo(generateRelationships(dtsItem.getToRelationships()));
				}});
				fItem.setPeriodType(com.elbeno.xbrl.om.taxonomy.XBRLItem.PeriodType.getPeriodType(dtsItem.getPeriodType())); 
				fItem.setBalance(com.elbeno.xbrl.om.taxonomy.XBRLItem.BalanceType.getBalance(dtsItem.getBalance()));
				fItem.set_default(dtsItem.getDefault());
				// Name, value, attributes, children, namespaces and hash are filled last, after
				// the concept-specific fields.
				setFragmentProperties(fItem, dtsItem);
			} finally {
				saveDeepCount--;
				saveList.add(fItem);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(fItem, dtsItem);
		}
		return fItem;
	}

	public QName generate(javax.xml.namespace.QName qname) throws XBRLPojoGenerationException {
		// No null check. The order is map, then database, then a new POJO. A stored QName is
		// returned early without running extensions.
		QName pojo = generatedQNames.get(qname);
		if (pojo == null) {
			pojo = accessor.queryQName(qname, session, new LinkedList<>() );
			if (pojo != null) {
				generatedQNames.put(qname, pojo);
				return pojo;
			}
			pojo = new QName();
			objCount++;
			generatedQNames.put(qname, pojo);
			saveDeepCount++;
			try {
				pojo.setName(qname.getLocalPart());
				pojo.setNamespace(generateNamespace(qname));
			} finally {
				saveDeepCount--;
				saveList.add(pojo);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(pojo, qname);
		}
		return pojo;
	}

	private QName generateQName(QNameValue omVal) throws XBRLPojoGenerationException {
		// The namespace, local name and prefix of the typed value are copied into a standard
		// QName.
		return generate(new javax.xml.namespace.QName(omVal.getNamespaceURI(), omVal.getLocalName(), omVal.getPrefix()));
	}

	private QName generateQName(String qName) throws XBRLPojoGenerationException {
		// Plain values are stored as unqualified QNames; for example, the value "true" becomes
		// local part "true" with an empty namespace and prefix.
		return generate(new javax.xml.namespace.QName("", qName, ""));
	}

	Namespace generateNamespace(javax.xml.namespace.QName qName) throws XBRLPojoGenerationException {
		// Example key: prefix "p" with namespace "urn:x" gives "p??urn:x".
		StringBuffer key = new StringBuffer();
		key.append(qName.getPrefix());
		key.append("??");
		key.append(qName.getNamespaceURI());		
		Namespace pojo = generatedNamespaces.get(key.toString());
		if (pojo == null) {
			pojo = accessor.queryNamespace(qName, session, new LinkedList<>() );
			if (pojo != null) {
				generatedNamespaces.put(key.toString(), pojo);
				return pojo;
			}
			pojo = new Namespace();
			objCount++;
			generatedNamespaces.put(key.toString(), pojo);
			saveDeepCount++;
			try {
				pojo.setPrefix(qName.getPrefix());
				pojo.setNamespace(qName.getNamespaceURI());
			} finally {
				saveDeepCount--;
				saveList.add(pojo);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(pojo, qName);
		}
		return pojo;
	}

	public Namespace generate(NamespaceBinding ns) throws XBRLPojoGenerationException {
		// A namespace binding becomes a QName with an empty local part, so it shares the
		// prefix-plus-URI key scheme.
		return generateNamespace(new javax.xml.namespace.QName(ns.getURI(), "", ns.getPrefix()));
	}

	private Namespace generateNamespace(String uri) throws XBRLPojoGenerationException {
		// A bare URI uses an empty prefix, giving the key "??" followed by the URI.
		return generateNamespace(new javax.xml.namespace.QName(uri, "", ""));
	}

	public XMLAttribute generate(XBRLAttribute attr) throws XBRLPojoGenerationException {
		if (attr == null) return null;
		XMLAttribute pojo = generatedAttributes.get(attr);
		if (pojo == null) {
			// Attributes store only a name and a value, both as QName POJOs, through the attribute
			// overload of setNodeProperties.
			pojo = new XMLAttribute();
			objCount++;
			generatedAttributes.put(attr, pojo);
			saveDeepCount++;
			try {
				setNodeProperties(pojo, attr);
			} finally {
				saveDeepCount--;
				saveList.add(pojo);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(pojo, attr);
		}
		return pojo;
	}

	/**
	 * Generates the pojo object of the given tuple definition. If the parent taxonomy already holds the concept, it is reused. Otherwise a new instance is created.
	 * @param dtsTuple
	 * @return
	 * @throws XBRLPojoGenerationException 
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public XBRLTuple generate(com.elbeno.xbrl.om.taxonomy.XBRLTuple dtsTuple) throws XBRLPojoGenerationException {
		if (dtsTuple == null) return null;
		// Follows the same path as item generation: reuse from the parent taxonomy by local name,
		// query by id when the stored concept is not a tuple, or create a new one. Tuples carry no
		// numeric, monetary, period or balance fields.
		XBRLTuple fTuple = (XBRLTuple) generatedConcepts.get(dtsTuple);
		if (fTuple == null) {
			/**
			 * If the parent taxonomy already holds the concept, reuse it.
			 */
			XBRLTaxonomy parent = generate(dtsTuple.getParentDocument());
			if (parent != null) {
				String conceptName = dtsTuple.getName();
				XBRLConcept concept = null;
				if (parent.getConcepts() != null) {
					concept = parent.getConcepts().get(conceptName);
					if (concept != null) {
						XBRLTuple result;
						try {
							result = (XBRLTuple) concept;
						} catch (ClassCastException e) {
							result = accessor.queryConceptTuple(concept.getId());
						}
						((Hashtable) generatedConcepts).put(dtsTuple, result);
						return result;
					}
				}
			}
			fTuple = new XBRLTuple();
			objCount++;
			((Hashtable) generatedConcepts).put(dtsTuple, fTuple);
			saveDeepCount++;
			try {
				fTuple.setParent(parent);
				fTuple.setConceptName(dtsTuple.getName());
				javax.xml.namespace.QName omQName = dtsTuple.getType().getName();
				if (omQName.equals(XBRLXSDTypeDefinition.Anonymous)) {
					throw new XBRLPojoGenerationException("dtsItem " + dtsTuple.getName() + " has an anonymous type");
				}
				// The type must be named; its QName becomes the stored type.
				fTuple.setType(generate(omQName));
				fTuple.setSubstitutionGroup(generate(dtsTuple.getSubstitutionGroup()));
				fTuple.setNillable(dtsTuple.getNillable());
				fTuple.set_abstract(dtsTuple.isAbstract());
				fTuple.setBlock(com.elbeno.xbrl.om.taxonomy.XBRLItem.getBlock(dtsTuple.getBlock()));
				fTuple.setFixed(dtsTuple.getFixed());
				fTuple.set_final(com.elbeno.xbrl.om.taxonomy.XBRLItem.getFinal(dtsTuple.getFinal()));
				final XBRLTuple pTuple = fTuple;
				doLaterProcesses.add(new DoLater() {void process() throws XBRLPojoGenerationException{
					pTuple.setFrom(generateRelationships(dtsTuple.getFromRelationships()));
					pTuple.setTo(generateRelationships(dtsTuple.getToRelationships()));
				}});
				setFragmentProperties(fTuple, dtsTuple);
			} finally {
				saveDeepCount--;
				saveList.add(fTuple);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(fTuple, dtsTuple);
		}
		return fTuple;
	}

	public XBRLTaxonomy generate(com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy dtsTaxonomy) throws XBRLPojoGenerationException {
		if (dtsTaxonomy == null) return null;
		// The order is map, then database lookup by converted URI, then generation under a lock
		// keyed by the MD5 of that URI. There is no forUpdate path, so a stored taxonomy is always
		// returned as found.
		XBRLTaxonomy pojo = (XBRLTaxonomy) generatedDocuments.get(dtsTaxonomy);
		if (pojo == null) {
			URI uri;
			try {
				uri = new URI(calculateConvertedDocumentURI(dtsTaxonomy));
				pojo = (XBRLTaxonomy) accessor.queryDocument(uri, session, new LinkedList<>() );
			} catch (URISyntaxException e) {
				throw new XBRLPojoGenerationException(e);
			}
			if (pojo != null) {
				generatedDocuments.put(dtsTaxonomy, pojo);
				return pojo;
			}
			if (bar != null) {
				bar.setMessage("Processing taxonomy: " + dtsTaxonomy.getTargetNamespace(), dtsTaxonomy.getDocumentURI().toString());
			}
			final URI finalUri = uri;
			// Same key scheme as instances and linkbases, so any two generators of one converted
			// URI contend for the same lock.
			String constraintKey = TextTools.md5(finalUri.toString());
			boolean repeat = true;
			while (repeat) {
				repeat = false;
				try {
					pojo = LockHandler.withLock(lockCount, session, constraintKey, new Callable<XBRLTaxonomy>() {

						@Override
						public XBRLTaxonomy call() throws Exception {
							try {
								// Mapped before its parts are built, so roles, arcroles, imports
								// and concepts whose parent is this taxonomy get it back from the
								// map.
								XBRLTaxonomy pojo = new XBRLTaxonomy();
								objCount++;
								generatedDocuments.put(dtsTaxonomy, pojo);
								saveDeepCount++;
								try {
									pojo.setNamespace(generateNamespace(dtsTaxonomy.getTargetNamespace()));
									pojo.setRoles(generateRoles(dtsTaxonomy.getRoleTypes()));
									pojo.setArcroles(generateArcroles(dtsTaxonomy.getArcroleTypes()));
									pojo.setImports(generateImports(dtsTaxonomy.getImports()));
									pojo.setLinkbases(generateLinkbases(dtsTaxonomy.getLinkbases()));
									// Concepts come after roles, arcroles, imports and linkbases.
									// Concept generation asks this taxonomy for its concepts and
									// finds them unset until this call returns.
									pojo.setConcepts(generateConcepts(dtsTaxonomy.getConcepts()));
									setDocumentProperties(pojo, dtsTaxonomy);
								} finally {
									saveDeepCount--;
									saveList.add(pojo);
									if ((saveDeepCount == 0) && (session != null)) {
										checkBeforeFlush();
									}
								}
								return pojo;
							} finally {
								// The document is ended with the accessor whether the body
								// returned or threw.
								accessor.endDocument(finalUri);
							}						
						}

					});
				} catch (DeadLockException e) {
					e.checkRaise();
					repeat = true;
				}
			}
			// Extensions run after the lock is released and only for newly built taxonomies.
			checkExtensions(pojo, dtsTaxonomy);
		} 
		return pojo;
	}

	public XBRLImport generate(com.elbeno.xbrl.om.taxonomy.XBRLImport dtsImport) throws XBRLPojoGenerationException {
		if (dtsImport == null) return null;
		XBRLImport pojo = generatedImports.get(dtsImport);
		if (pojo == null) {
			pojo = new XBRLImport();
			generatedImports.put(dtsImport, pojo);
			objCount++;
			saveDeepCount++;
			try {
				// The parent comes through the document dispatcher, cast to a taxonomy.
				pojo.setParent((XBRLTaxonomy) generate(dtsImport.getParentDocument()));
				setFragmentProperties(pojo, dtsImport);
				pojo.setContent(generate(dtsImport.getContent()));
			} finally {
				saveDeepCount--;
				saveList.add(pojo);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(pojo, dtsImport);
		}
		return pojo;
	}

	public XBRLResource generate(com.elbeno.xbrl.om.exLinks.XBRLResource dtsRes) throws XBRLPojoGenerationException {
		if (dtsRes == null) return null;
		XBRLResource fRes = generatedResources.get(dtsRes);
		if (fRes == null) {
			fRes = new XBRLResource();
			objCount++;
			generatedResources.put(dtsRes, fRes);
			saveDeepCount++;
			try {
				// The resource is mapped first. Its relationships are queued for checkBeforeFlush,
				// while parent and role are generated immediately.
				fRes.setParent(generate(dtsRes.getParentXBRL()));
				fRes.setRole(generate(dtsRes.getRoleType()));
				final XBRLResource finalRes = fRes; 
				doLaterProcesses.add(new DoLater() {void process() throws XBRLPojoGenerationException {
					finalRes.setFrom(generateRelationships(dtsRes.getFromRelationships()));
					finalRes.setTo(generateRelationships(dtsRes.getToRelationships()));
				}});		
				setFragmentProperties(fRes, dtsRes);
			} finally {
				saveDeepCount--;
				saveList.add(fRes);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(fRes, dtsRes);
		}
		return fRes;
	}

	public XBRLExtendedLink generate(com.elbeno.xbrl.om.exLinks.XBRLExtendedLink dtsExtLink) throws XBRLPojoGenerationException {
		if (dtsExtLink == null) return null;
		XBRLExtendedLink pojo = generatedExtendedLinks.get(dtsExtLink);
		if (pojo == null) {
			pojo = new XBRLExtendedLink();
			objCount++;
			generatedExtendedLinks.put(dtsExtLink, pojo);
			saveDeepCount++;
			try {
				// Parent, role and documentation are generated now. Relationships are queued, and
				// resources are generated at once.
				pojo.setParent(generate(dtsExtLink.getParentDocument()));
				pojo.setRole(generate(dtsExtLink.getRoleType()));
				pojo.setDocs(generateDocumentation(dtsExtLink.getDocumentation()));
				XBRLExtendedLink omLink = pojo;
				doLaterProcesses.add(new DoLater() {void process() throws XBRLPojoGenerationException{
					omLink.setRels(generateRelationships(dtsExtLink.getRelationships()));
				}});
				omLink.setRes(generateResources(dtsExtLink.getResources()));
				setFragmentProperties(pojo, dtsExtLink);
			} finally {
				saveDeepCount--;
				saveList.add(pojo);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(pojo, dtsExtLink);
		}
		return pojo;
	}

	public XBRLDocument generate(com.elbeno.xbrl.om.XBRLDocument document) throws XBRLPojoGenerationException {
		if (document == null) return null;
		// Dispatches on the runtime document kind; any other document type is rejected.
		if (document instanceof com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy) return generate((com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy) document);
		if (document instanceof com.elbeno.xbrl.om.exLinks.XBRLLinkbase) return generate((com.elbeno.xbrl.om.exLinks.XBRLLinkbase) document);
		if (document instanceof com.elbeno.xbrl.om.instance.XBRLInstance) return generate((com.elbeno.xbrl.om.instance.XBRLInstance) document);
		throw new XBRLPojoGenerationException("Unsuported operation. parent of an extended link is an unknown document");
	}

	public XBRLRelationship generate(com.elbeno.xbrl.om.exLinks.XBRLRelationship dtsRel) throws XBRLPojoGenerationException {
		if (dtsRel == null) return null;
		XBRLRelationship fRel = generatedRelationships.get(dtsRel);
		if (fRel == null) {
			// Both endpoints, the arcrole and the parent are generated before the fragment fields.
			// The relationship is mapped first, so endpoints that refer back to it get this POJO.
			fRel = new XBRLRelationship();
			objCount++;
			generatedRelationships.put(dtsRel, fRel);
			saveDeepCount++;
			try {
				fRel.setParent(generate(dtsRel.getParentXBRL()));
				fRel.setFrom(generate(dtsRel.getFrom()));
				fRel.setTo(generate(dtsRel.getTo()));
				fRel.setArcrole(generate(dtsRel.getArcroleType()));
				fRel.setOrder(dtsRel.getOrder());
				fRel.setUse(com.elbeno.xbrl.om.exLinks.XBRLRelationship.getUse(dtsRel.getUse()));
				fRel.setPriority(dtsRel.getPriority());
				setFragmentProperties(fRel, dtsRel);
			} finally {
				saveDeepCount--;
				saveList.add(fRel);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(fRel, dtsRel);
		}
		return fRel;
	}

	/**
	 * Looks for a public generate overload whose parameter type is the fragment's exact runtime
	 * class, then tries each superclass below the generic fragment type. The first overload that
	 * returns a POJO fragment type is invoked. For an object-model XBRLItem, this calls
	 * generate(XBRLItem). If an overload returns another type, the search stops and the generic
	 * path below is used. Any failure, including one thrown inside the invoked method, is wrapped
	 * in XBRLPojoGenerationException.
	 */
	public XMLFragment generate(com.elbeno.xbrl.om.XMLFragment fragment) throws XBRLPojoGenerationException {
		if (fragment == null) return null;
		XMLFragment pojo = generatedFragments.get(fragment);
		if (pojo == null) {
			try {
				// Dispatch to a more specific generate method when one exists for the fragment's class
				Class<?> genericFragmentClass = com.elbeno.xbrl.om.XMLFragment.class; 
				Method m = null;
				Class<?> curClass = fragment.getClass();
				while (!curClass.equals(genericFragmentClass)) {
					m = null;
					try {
						m = this.getClass().getMethod("generate", curClass);
					} catch (NoSuchMethodException e) {
						curClass = curClass.getSuperclass();
						continue;
					}
					if (m != null) {
						if (XMLFragment.class.isAssignableFrom(m.getReturnType())) {
							return (XMLFragment) m.invoke(this, new Object[] {fragment});
						} else {
							break;
						}
					}
				}
			} catch (Exception e) {
				throw new XBRLPojoGenerationException(e);
			}
			// Generic fragments are mapped only here, after dispatch found no specific overload.
			pojo = new XMLFragment();
			generatedFragments.put(fragment, pojo);
			objCount++;
			saveDeepCount++;
			try {
				setFragmentProperties(pojo, fragment);
			} finally {
				saveDeepCount--;
				saveList.add(pojo);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(pojo, fragment);
		}
		return pojo;
	}

	private void setNodeProperties(XMLNode pojo, com.elbeno.xbrl.om.XMLFragment fragment) throws XBRLPojoGenerationException {
		pojo.setName(generate(fragment.getNodeName()));
		// The value is stored as a QName. A QName-typed value keeps its namespace and prefix; any
		// other value becomes an unqualified QName built from the fragment's string value. A null
		// value leaves the POJO value unset.
		XdmValue omVal = fragment.getValue();
		if (omVal != null) {
			if (omVal.getUnderlyingValue() instanceof QNameValue) {
				pojo.setValue(generateQName((QNameValue) omVal.getUnderlyingValue()));
			} else {
				pojo.setValue(generateQName(fragment.getStringValue()));
			}
		}
	}

	private void setNodeProperties(XMLNode pojo, XBRLAttribute omAttr) throws XBRLPojoGenerationException {
		pojo.setName(generate(omAttr.getNodeName()));
		// Same rule for attributes, testing the grounded value itself rather than its underlying
		// value.
		GroundedValue omVal = omAttr.getValue();
		if (omVal != null) {
			if (omVal instanceof QNameValue) {
				pojo.setValue(generateQName((QNameValue) omVal));
			} else {
				pojo.setValue(generateQName(omAttr.getStringValue()));
			}
		}
	}

	private void setFragmentProperties(XMLFragment pojo, com.elbeno.xbrl.om.XMLFragment fragment) throws XBRLPojoGenerationException {
		setNodeProperties(pojo, fragment);
		generateAttributes(pojo, fragment.getAttributes());
		generateChildren(pojo, fragment.getElements());
		pojo.setNamespaces(generateNamespaces(fragment.getDeclaredNamespaces(null)));
		// The stored hash is the object-model fragment's own hashCode.
		pojo.setHash(fragment.hashCode());
	}

	/**
	 * Calculates the URI under which the document is saved to the database.
	 * Documents located under the directory of the converted instance are moved under the conversion base;
	 * the instance document itself gets the new instance file name. Other documents keep their own URI.
	 * @param xd
	 * @return
	 */
	private String calculateConvertedDocumentURI(com.elbeno.xbrl.om.XBRLDocument xd) {
		String uri = xd.getDocumentURI().toString();
		if (conversionURI == null || documentUriForConversion == null || !uri.startsWith(documentUriForConversion)) {
			return xd.getDocumentURI().toString();
		}
		String newUri = uri.substring(documentUriForConversion.length());
		if (newUri.equals(sourceInstanceFileName)) {
			return conversionURI + instanceFileName;
		} else {
			return conversionURI + newUri;
		}
	}

	private void setDocumentProperties(XBRLDocument pojo, com.elbeno.xbrl.om.XBRLDocument omDocument) throws XBRLPojoGenerationException {
		// Fragment fields come from the document root node, and the stored URI is the converted
		// one.
		setFragmentProperties(pojo, omDocument.getDocumentRootNode());
		pojo.setURI(calculateConvertedDocumentURI(omDocument));
		byte[] content = null;
		String systemID = "";
		try {
			try {
				// The parsed document's own source is used first; when it has none, the
				// configuration's URI resolver is asked to resolve the document URI.
				Source source = omDocument.getDocument().asSource();
				if (source == null) {
					source = omDocument.getContainer().getConfiguration().getUnderlyingConfiguration().getURIResolver().resolve(omDocument.getDocumentURI().toString(), null);
				}
				if (source != null) {
					// Only the source class name is kept, and only for the progress message shown
					// before falling back to serialization.
					systemID = source.getClass().getCanonicalName();
				}
				if (source instanceof SAXSource) {
					/**
					 * We will simply want to use the same input to produce our content for POJO
					 */
					InputSource input = SAXSource.sourceToInputSource(source);
					if (input != null) {
						// A byte stream is preferred over a character stream. When both exist,
						// only the bytes are kept and the reader is still closed.
						InputStream stream = input.getByteStream();
						Reader reader = input.getCharacterStream();
						if (stream != null) {
							ByteArrayOutputStream bao = new ByteArrayOutputStream();
							byte[] bytes = new byte[8192];
							int read;
							while ((read = stream.read(bytes)) >= 0) {
								bao.write(bytes, 0, read);
							}
							content = bao.toByteArray();
							stream.close();
							bao.close();
							if (reader != null) reader.close();
						} else if (reader != null) {
							CharArrayWriter caw = new CharArrayWriter();
							char[] chars = new char[8192];
							int read;
							while ((read = reader.read(chars)) >= 0) {
								caw.write(chars, 0, read);
							}
							char[] chararr = caw.toCharArray();
							String string = new String(chararr);
							// Characters are stored as UTF-8 bytes, whatever encoding the original
							// file used.
							content = string.getBytes("UTF-8");
							reader.close();
							caw.close();
						}
					}
				}
				// For a StreamSource only the byte stream is read; a StreamSource that offers only
				// a reader leaves content empty here.
				if (source instanceof StreamSource) {
					StreamSource ss = (StreamSource) source;
					InputStream stream = ss.getInputStream();
					if (stream != null) {
						ByteArrayOutputStream bao = new ByteArrayOutputStream();
						byte[] bytes = new byte[8192];
						int read;
						while ((read = stream.read(bytes)) >= 0) {
							bao.write(bytes, 0, read);
						}
						content = bao.toByteArray();
						stream.close();
						bao.close();
					}
				}
				// A node source is serialized as indented XML from its document root. A
				// SaxonApiException leaves content null, so the later fallbacks apply.
				if (source instanceof NodeInfo) {
					ByteArrayOutputStream bao = new ByteArrayOutputStream();
					XdmNode n = new XdmNode(((NodeInfo) source).getDocumentRoot());
					Serializer s = omDocument.getContainer().getConfiguration().newSerializer();
					try {
						s.setProcessor(omDocument.getContainer().getConfiguration());
						s.setOutputProperty(Serializer.Property.INDENT, "yes");
						s.setOutputProperty(Serializer.Property.METHOD, "xml");
						s.setOutputStream(bao);
						s.serializeNode(n);
						content = bao.toByteArray();
					} catch (SaxonApiException e) {
						content = null;
					} finally {
						bao.close();
					}
				}
				// When no bytes were obtained, the system id is read again. File URIs are always
				// read; http URIs are read only when the read-source property is set.
				if (source != null && (content == null || content.length == 0)) {
					/** 
					 * No content could be taken from the source. Read it again from its system id:
					 * local files always, http resources only when the readsource property is set.
					 */					
					String systemIdStr = source.getSystemId();
					InputStream is = null;
					if (systemIdStr != null && systemIdStr.startsWith("file:")) {
						File f = new File(new URI(systemIdStr));  
						is = new FileInputStream(f);  
					} else if (systemIdStr != null && systemIdStr.startsWith("http:") && isReadAgainPropertySet()) {
						URL url = null;
						try {
							// A malformed URL is retried through URI.toURL. If that also fails,
							// the stream stays null and serialization is used.
							url = new URL(systemIdStr);
						} catch (MalformedURLException e) {
							try {
								url = (new URI(systemIdStr)).toURL();
							} catch (URISyntaxException e2) {
								//Silent
							}
						}
						if (url != null) {
							is = url.openStream();
						}
					}
					if (is != null) {
						try {
							ByteArrayOutputStream bao = new ByteArrayOutputStream();
							byte[] bytes = new byte[8192];
							int read;
							while ((read = is.read(bytes)) >= 0) {
								bao.write(bytes, 0, read);
							}
							content = bao.toByteArray();
						} finally {
							if (is != null) {
								is.close();
							}
						}
					}
				}
			} catch (URISyntaxException | TransformerException e) {
				// the content is serialized from the object model below
			}
			// Final fallback: the object model regenerates the document node, formatted as
			// indented UTF-8 XML with a declaration.
			if (content == null || content.length == 0) {
				if (bar != null) {
					bar.setMessage("Generating XML: Source class is " + systemID, "");
				}
				Properties prop = new Properties();
				prop.setProperty("method", "xml");
				prop.setProperty("indent", "yes");
				prop.setProperty("encoding", "UTF-8");
				prop.setProperty("omit-xml-declaration", "no");
				content = XmlFormater.format(omDocument.generateDocNode(), prop); //Use the OM to generate the content
			}
			pojo.setContent(content);
		} catch (IOException e) {
			// Read and close failures from any stream are reported with this message and their
			// cause.
			throw new XBRLPojoGenerationException("Cannot convert the document content to a byte array", e);
		}
	}

	private boolean isReadAgainPropertySet() {
		if (properties == null) return false;
		// Example: with no value set, getProperty returns SERIALIZE, so the result is false; only
		// the exact value READSOURCE gives true.
		return READSOURCE.equals(properties.getProperty(EXTERNAL_FILES_DOCUMENT_CONTENT_METHOD, SERIALIZE));
	}

	public XBRLLinkbase generate(com.elbeno.xbrl.om.exLinks.XBRLLinkbase dtsLinkbase) throws XBRLPojoGenerationException {
		if (dtsLinkbase == null) return null;
		// Same path as taxonomies: map, then database by converted URI, then generation under the
		// URI lock, with the deadlock retry loop.
		XBRLLinkbase pojo = (XBRLLinkbase) generatedDocuments.get(dtsLinkbase);
		if (pojo == null) {
			URI uri;
			try {
				uri = new URI(calculateConvertedDocumentURI(dtsLinkbase));
				pojo = (XBRLLinkbase) accessor.queryDocument(uri, session, new LinkedList<>() );
			} catch (URISyntaxException e) {
				throw new XBRLPojoGenerationException(e);
			}
			if (pojo != null) {
				generatedDocuments.put(dtsLinkbase, pojo);
				return pojo;
			}
			final URI finalUri = uri;
			String constraintKey = TextTools.md5(finalUri.toString());
			boolean repeat = true;
			while (repeat) {
				repeat = false;
				try {
					pojo = LockHandler.withLock(lockCount, session, constraintKey, new Callable<XBRLLinkbase>() {
						@Override
						public XBRLLinkbase call() throws Exception {
							try {
								if (bar != null) {
									// The progress text shows only the last path segment;
									// "dir/cal.xml" is shown as "...cal.xml".
									String k = dtsLinkbase.getDocumentURI().toString();
									int i = k.lastIndexOf("/");
									k = "..." + k.substring(i + 1);
									bar.setMessage("Processing linkbase: " + k, dtsLinkbase.getDocumentURI().toString());
								}
								XBRLLinkbase pojo = new XBRLLinkbase();
								objCount++;
								generatedDocuments.put(dtsLinkbase, pojo);
								saveDeepCount++;
								try {
									/**
									 * The linkbase is already registered, so documentation that has it as parent finds it
									 */
									pojo.setDocs(generateDocumentation(dtsLinkbase.getDocumentation()));
									// Existing extended links are cleared and then regenerated
									// from the root node, so the list mirrors the document.
									generatedExtendedLinks(pojo, dtsLinkbase.getDocumentRootNode().getExtendedLinks());
									setDocumentProperties(pojo, dtsLinkbase);
								} finally {
									saveDeepCount--;
									saveList.add(pojo);
									if ((saveDeepCount == 0) && (session != null)) {
										checkBeforeFlush();
									}
								}
								return pojo;
							} finally {
								accessor.endDocument(finalUri);
							}
						}

					});
				} catch (DeadLockException e) {
					e.checkRaise();
					repeat = true;
				}
			}
			// Extensions run only for newly generated linkbases, after the lock is released.
			checkExtensions(pojo, dtsLinkbase);
		}
		return pojo;
	}

	private Collection<Namespace> generateNamespaces(NamespaceBinding[] nInfo) throws XBRLPojoGenerationException {
		Collection<Namespace> r = new Vector<Namespace>();
		// One Namespace POJO is produced per declared binding, in order, through the shared
		// namespace map.
		for (int i = 0; i < nInfo.length; i++) {
			r.add(generate(nInfo[i]));
		}
		return r;
	}

	/**
	 * Converts an object model arcrole type to its POJO version.
	 * @param dtsArcroleType is an object model arcrole type
	 * @return the POJO version of dtsArcroleType
	 * @throws XBRLPojoGenerationException
	 */
	public XBRLArcroleType generate(com.elbeno.xbrl.om.taxonomy.XBRLArcroleType dtsArcroleType) throws XBRLPojoGenerationException {
		if (dtsArcroleType == null) return null;
		// A cached arcrole is returned first. Otherwise it is looked up in its parent taxonomy by
		// id, or queried from the database when there is no parent taxonomy; a hit is mapped and
		// returned without extensions.
		XBRLArcroleType pojo = generatedArcroleTypes.get(dtsArcroleType);
		if (pojo == null) {
			/**
			 * Reuse the arcrole held by the parent taxonomy, or query it when there is no parent taxonomy
			 */
			XBRLTaxonomy currParent = generate(dtsArcroleType.getParentDocument());
			if (currParent != null) {
				pojo = currParent.getArcrole(dtsArcroleType.getId());
			} else {
				pojo = accessor.queryArcrole(dtsArcroleType, session, new LinkedList<>() );
			}
			if (pojo != null) {
				generatedArcroleTypes.put(dtsArcroleType, pojo);
				return pojo;
			}
			try {
				pojo = new XBRLArcroleType();
				objCount++;
				generatedArcroleTypes.put(dtsArcroleType, pojo);
				saveDeepCount++;
				try {
					// Static arcroles are never virtual. Non-static ones are either virtual, with
					// no parent, or get the parent taxonomy, which the repeated generate call
					// returns from the map.
					if (dtsArcroleType.isStatic()) {
						pojo.set_static(true);
						pojo.setVirtual(false);
					} else {
						pojo.set_static(false);
						if (dtsArcroleType.isVirtual()) {
							pojo.setVirtual(true);
						} else {
							pojo.setVirtual(false);
							pojo.setParent(generate(dtsArcroleType.getParentDocument()));
						}
					}
					pojo.setDefinition(dtsArcroleType.getDefinition());
					pojo.setUsedOn(generateUsedOn(dtsArcroleType.getUsedOn()));
					pojo.setUri(dtsArcroleType.getRoleAndArcroleURI());
					pojo.setCycles(com.elbeno.xbrl.om.taxonomy.XBRLArcroleType.getCyclesAllowed(dtsArcroleType.getCyclesAllowed()));
				} finally {
					saveDeepCount--;
					saveList.add(pojo);
					if ((saveDeepCount == 0) && (session != null)) {
						checkBeforeFlush();
					}
				}
			} finally {
				// endArcrole runs whether creation succeeded or failed.
				accessor.endArcrole(dtsArcroleType);
			}
			checkExtensions(pojo, dtsArcroleType);
		}
		return pojo;
	}

	/**
	 * Converts an object model role type to its POJO version, as done for arcrole types.
	 * @param dtsRoleType
	 * @return
	 * @throws XBRLPojoGenerationException 
	 */
	public XBRLRoleType generate(com.elbeno.xbrl.om.taxonomy.XBRLRoleType dtsRoleType) throws XBRLPojoGenerationException {
		if (dtsRoleType == null) return null;
		// Mirrors arcrole generation but sets the parent from the taxonomy already looked up and
		// has no cycles field; endRole runs in every case.
		XBRLRoleType pojo = generatedRoleTypes.get(dtsRoleType);
		if (pojo == null) {
			XBRLTaxonomy currParent = generate(dtsRoleType.getParentDocument());
			if (currParent != null) {
				pojo = currParent.getRole(dtsRoleType.getId());
			} else {
				pojo = accessor.queryRole(dtsRoleType, session, new LinkedList<>() );
			}
			if (pojo != null) {
				generatedRoleTypes.put(dtsRoleType, pojo);
				return pojo;
			}
			try {
				pojo = new XBRLRoleType();
				objCount++;
				generatedRoleTypes.put(dtsRoleType, pojo);
				saveDeepCount++;
				try {
					if (dtsRoleType.isStatic()) {
						pojo.set_static(true);
						pojo.setVirtual(false);
					} else {
						pojo.set_static(false);
						if (dtsRoleType.isVirtual()) {
							pojo.setVirtual(true);
						} else {
							pojo.setVirtual(false);
							pojo.setParent(currParent);
						}
					}
					pojo.setDefinition(dtsRoleType.getDefinition());
					pojo.setUsedOn(generateUsedOn(dtsRoleType.getUsedOn()));
					pojo.setUri(dtsRoleType.getRoleAndArcroleURI());
				}  finally {
					saveDeepCount--;
					saveList.add(pojo);
					if ((saveDeepCount == 0) && (session != null)) {
						checkBeforeFlush();
					}
				}
			} finally {
				accessor.endRole(dtsRoleType);
			}
			checkExtensions(pojo, dtsRoleType);
		}
		return pojo;
	}

	public XBRLDocumentation generate(com.elbeno.xbrl.om.exLinks.XBRLDocumentation dtsDoc) throws XBRLPojoGenerationException {
		if (dtsDoc == null) return null;
		XBRLDocumentation pojo = generatedDocumentations.get(dtsDoc);
		if (pojo == null) {
			// The parent is resolved through the documentation-parent dispatcher before the
			// fragment fields and text are copied.
			pojo = new XBRLDocumentation();
			objCount++;
			generatedDocumentations.put(dtsDoc, pojo);
			saveDeepCount++;
			try {
				pojo.setParent(generate(dtsDoc.getHasDocumentationParent()));
				setFragmentProperties(pojo, dtsDoc);
				pojo.setDocumentation(dtsDoc.getText());
			} finally {
				saveDeepCount--;
				saveList.add(pojo);
				if ((saveDeepCount == 0) && (session != null)) {
					checkBeforeFlush();
				}
			}
			checkExtensions(pojo, dtsDoc);
		}
		return pojo;
	}

	public XBRLHasDocumentation generate(XBRLAllowsDocumentation docParent) throws XBRLPojoGenerationException {
		if (docParent == null) return null;
		// Only linkbases and extended links can hold documentation; anything else is rejected.
		if (docParent instanceof com.elbeno.xbrl.om.exLinks.XBRLLinkbase) return generate((com.elbeno.xbrl.om.exLinks.XBRLLinkbase) docParent);
		if (docParent instanceof com.elbeno.xbrl.om.exLinks.XBRLExtendedLink) return generate((com.elbeno.xbrl.om.exLinks.XBRLExtendedLink) docParent);
		throw new XBRLPojoGenerationException("Parent of a documentation element is not a linkbase or extended link");
	}

	public XBRLRoleArcroleType generate(XBRLRoleAndArcroleTypes roleArcroleTypes) throws XBRLPojoGenerationException {
		if (roleArcroleTypes == null) return null;
		// The casts through Object allow the instanceof tests and narrowing casts between the
		// role-and-arcrole type and the concrete classes.
		if ((Object) roleArcroleTypes instanceof com.elbeno.xbrl.om.taxonomy.XBRLRoleType) return generate((com.elbeno.xbrl.om.taxonomy.XBRLRoleType) (Object) roleArcroleTypes);
		if ((Object) roleArcroleTypes instanceof com.elbeno.xbrl.om.taxonomy.XBRLArcroleType) return generate((com.elbeno.xbrl.om.taxonomy.XBRLArcroleType) (Object) roleArcroleTypes);
		throw new XBRLPojoGenerationException("Parent of a role or arcrole type is not a role or arcrole");
	}

	public XBRLUsedOn generate(com.elbeno.xbrl.om.taxonomy.XBRLUsedOn dtsU) throws XBRLPojoGenerationException {
		if (dtsU == null) return null;
		// There is no identity map here, so each used-on entry becomes a new POJO on every call.
		XBRLUsedOn pojo = new XBRLUsedOn();
		objCount++;
		saveDeepCount++;
		try {
			pojo.setParent(generate(dtsU.getParentXBRL()));
			pojo.setTarget(generate(dtsU.getQName()));
		} finally {
			saveDeepCount--;
			saveList.add(pojo);
			if ((saveDeepCount == 0) && (session != null)) {
				checkBeforeFlush();
			}
		}
		checkExtensions(pojo, dtsU);
		return pojo;
	}

	private void generatedExtendedLinks(XBRLInstance pojo, Iterator<com.elbeno.xbrl.om.exLinks.XBRLExtendedLink> iterator) throws XBRLPojoGenerationException {
		// Footnote links are cleared and then refilled from the iterator, so regeneration does not
		// duplicate them.
		if (!pojo.getFootnoteLinks().isEmpty()) pojo.getFootnoteLinks().clear();
		while (iterator.hasNext()) {
			pojo.addFootnoteLink(generate(iterator.next()));
		}
	}

	private void generatedExtendedLinks(XBRLLinkbase pojo, Iterator<com.elbeno.xbrl.om.exLinks.XBRLExtendedLink> iterator) throws XBRLPojoGenerationException {
		if (!pojo.getExtLinks().isEmpty()) pojo.getExtLinks().clear();
		while (iterator.hasNext()) {
			pojo.addExtendedLink(generate(iterator.next()));
		}
	}

	private void generateChildren(XMLFragment pojoFragment, Iterator<com.elbeno.xbrl.om.XMLFragment> iterator) throws XBRLPojoGenerationException {
		// Children are cleared and refilled in iterator order, each through the fragment
		// dispatcher.
		if (!pojoFragment.getChildren().isEmpty()) pojoFragment.getChildren().clear();
		while (iterator.hasNext()) {
			pojoFragment.addChildren(generate(iterator.next()));
		}
	}

	private void generateChildren(XBRLSegment pojo, Iterator<com.elbeno.xbrl.om.XMLFragment> iterator) throws XBRLPojoGenerationException {
		// Content is cleared even when empty, and then refilled from the fragment iterator.
		pojo.getContent().clear();
		while (iterator.hasNext()) {
			pojo.addChildren(generate(iterator.next()));
		}
	}

	private void generateChildren(XBRLScenario pojo, Iterator<com.elbeno.xbrl.om.XMLFragment> iterator) throws XBRLPojoGenerationException {
		pojo.getContent().clear();
		while (iterator.hasNext()) {
			pojo.addChildren(generate(iterator.next()));
		}
	}

	private Collection<XBRLDocumentation> generateDocumentation(Iterator<com.elbeno.xbrl.om.exLinks.XBRLDocumentation> iterator) throws XBRLPojoGenerationException {
		Collection<XBRLDocumentation> c = new Vector<XBRLDocumentation>();
		while (iterator.hasNext()) c.add(generate(iterator.next()));
		return c;
	}

	private Set<XBRLUsedOn> generateUsedOn(Iterator<com.elbeno.xbrl.om.taxonomy.XBRLUsedOn> iterator) throws XBRLPojoGenerationException {
		Set<XBRLUsedOn> r = new LinkedHashSet<XBRLUsedOn>();
		while (iterator.hasNext()) r.add(generate(iterator.next()));
		return r;
	}

	private Set<XBRLResource> generateResources(Iterator<com.elbeno.xbrl.om.exLinks.XBRLResource> iterator) throws XBRLPojoGenerationException {
		Set<XBRLResource> r = new LinkedHashSet<XBRLResource>();
		while (iterator.hasNext()) r.add(generate(iterator.next()));
		return r;
	}

	private void generateAttributes(XMLFragment to, Iterator<XBRLAttribute> iterator) throws XBRLPojoGenerationException {
		// Attributes are replaced rather than appended, so a regenerated fragment matches the
		// current object model.
		if (to.getAttributes().size() > 0) to.getAttributes().clear();
		while (iterator.hasNext()) {
			XBRLAttribute attr = iterator.next();
			to.addAttribute(generate(attr));
		}
	}

	private Set<XBRLRelationship> generateRelationships(Iterator<com.elbeno.xbrl.om.exLinks.XBRLRelationship> iterator) throws XBRLPojoGenerationException {
		// Relationships keep iteration order, and a relationship reached twice is stored once.
		Set<XBRLRelationship> r = new LinkedHashSet<XBRLRelationship>();
		while (iterator.hasNext()) {
			r.add(generate(iterator.next()));
		}
		return r;
	}

	private HashMap<String, XBRLConcept> generateConcepts(Iterator<XMLElementDefinition> iterator) throws XBRLPojoGenerationException {
		// Keyed by local name, the same key the item and tuple generators use to find reusable
		// concepts in a stored taxonomy.
		HashMap<String, XBRLConcept> r = new LinkedHashMap<String, XBRLConcept>();
		while (iterator.hasNext()) {
			Object o = iterator.next();
			if (o instanceof com.elbeno.xbrl.om.taxonomy.XBRLItem) {
				r.put(((XMLElementDefinition) o).getName(), generate((com.elbeno.xbrl.om.taxonomy.XBRLItem) o));
			} else if (o instanceof com.elbeno.xbrl.om.taxonomy.XBRLTuple) {
				r.put(((XMLElementDefinition) o).getName(), generate((com.elbeno.xbrl.om.taxonomy.XBRLTuple) o));
			}
		}
		return r;
	}

	private Set<XBRLImport> generateImports(Iterator<com.elbeno.xbrl.om.taxonomy.XBRLImport> iterator) throws XBRLPojoGenerationException {
		Set<XBRLImport> r = new LinkedHashSet<XBRLImport>();
		while (iterator.hasNext()) {
			r.add(generate(iterator.next()));
		}
		return r;
	}

	private Set<XBRLLinkbase> generateLinkbases(Iterator<com.elbeno.xbrl.om.exLinks.XBRLLinkbase> iterator) throws XBRLPojoGenerationException {
		Set<XBRLLinkbase> r = new LinkedHashSet<XBRLLinkbase>();
		while (iterator.hasNext()) {
			r.add(generate(iterator.next()));
		}
		return r;
	}

	private Map<String, XBRLArcroleType> generateArcroles(Iterator<com.elbeno.xbrl.om.taxonomy.XBRLArcroleType> iterator) throws XBRLPojoGenerationException {
		// Keyed by arcrole id, the key the arcrole generator passes to getArcrole.
		HashMap<String, XBRLArcroleType> r = new LinkedHashMap<String, XBRLArcroleType>();
		while (iterator.hasNext()) {
			com.elbeno.xbrl.om.taxonomy.XBRLArcroleType at = iterator.next();
			r.put(at.getId(), generate(at));
		}
		return r;
	}

	private Map<String, XBRLRoleType> generateRoles(Iterator<com.elbeno.xbrl.om.taxonomy.XBRLRoleType> iterator) throws XBRLPojoGenerationException {
		// Keyed by role id, the key the role generator passes to getRole.
		HashMap<String, XBRLRoleType> r = new LinkedHashMap<String, XBRLRoleType>();
		while (iterator.hasNext()) {
			com.elbeno.xbrl.om.taxonomy.XBRLRoleType at = iterator.next();
			r.put(at.getId(), generate(at));
		}
		return r;
	}

	/**
	 * Registers a progress bar that receives messages about the document being processed.
	 * @param dtsLoadingBar
	 */
	public void registerBar(DTSLoadingBarInterface dtsLoadingBar) {
		// Registering the same bar again does nothing; a different non-null bar is reset to 0.
		if (this.bar == dtsLoadingBar) return;
		this.bar = dtsLoadingBar;
		if (dtsLoadingBar != null) dtsLoadingBar.setValue(0);
	}

	public int getObjectsCount() {
		// Counts every POJO created since construction; clear() does not reset it.
		return objCount;
	}

	public String getStatistics() {
		StringBuffer s = new StringBuffer();
		s.append("Objects generation statistics:\n");
		s.append("Total objects generated: ");
		s.append(getObjectsCount());
		s.append("\nOf which:\nDocuments: ");
		// Each figure is the counter of cleared entries plus the current map size, so it stays
		// correct across clears.
		s.append(generatedDocumentsCount + generatedDocuments.size());
		s.append("\nConcepts: ");
		s.append(generatedConceptsCount + generatedConcepts.size());
		s.append("\nResources: ");
		s.append(generatedResourcesCount + generatedResources.size());
		s.append("\nRelationships: ");
		s.append(generatedRelationshipsCount + generatedRelationships.size());
		s.append("\nfacts: ");
		s.append(generatedFactsCount + generatedFacts.size());
		s.append("\nArcroleTypes: ");
		s.append(generatedArcroleTypesCount + generatedArcroleTypes.size());
		s.append("\nRoleTypes: ");
		s.append(generatedRoleTypesCount + generatedRoleTypes.size());
		s.append("\nExtendedLinks: ");
		s.append(generatedExtendedLinksCount + generatedExtendedLinks.size());
		s.append("\nDocumentation: ");
		s.append(generatedDocumentationsCount + generatedDocumentations.size());
		s.append("\nNamespaces: ");
		s.append(generatedNamespacesCount + generatedNamespaces.size());
		s.append("\nQNames: ");
		s.append(generatedQNamesCount + generatedQNames.size());
		s.append("\nUnits: ");
		s.append(generatedUnitsCount + generatedUnits.size());
		s.append("\nContexts: ");
		s.append(generatedContextsCount + generatedContexts.size());
		s.append("\nEntities: ");
		s.append(generatedEntitiesCount + generatedEntities.size());
		s.append("\nPeriods: ");
		s.append(generatedPeriodsCount + generatedPeriods.size());
		s.append("\nSegments: ");
		s.append(generatedSegmentsCount + generatedSegments.size());
		s.append("\nScenarios: ");
		s.append(generatedScenariosCount + generatedScenarios.size());
		s.append("\nImports: ");
		s.append(generatedImportsCount + generatedImports.size());
		s.append("\nAttributes: ");
		s.append(generatedAttributesCount + generatedAttributes.size());
		s.append("\nFragments: ");
		s.append(generatedFragmentsCount + generatedFragments.size());
		return s.toString();
	}

	public void setSession(Session session, DbUtil.Database db) {
		this.session  = session;
		// The accessor comes from the factory for this session and database and serves every query
		// this generator makes afterwards.
		accessor = XBRLDBAccessorFactory.getInstance().getAccessor(session, db);
	}

	public XBRLDBAccessor clearSession(Session session, DbUtil.Database db) {
		// Removes the accessor from the factory and returns it; this generator keeps its own
		// session and accessor fields unchanged.
		return XBRLDBAccessorFactory.getInstance().removeAccesor(session, db);
	}

	@SuppressWarnings("rawtypes")
	public boolean addClassExtension(PojoExtension<?, ?> extension) {
		// Extensions are grouped by their POJO class. Adding one that the set already holds
		// returns false.
		HashSet<PojoExtension<?, ?>> set = pojoExtensions.get(extension.getPojoClass());
		if (set == null) {
			set = new HashSet<PojoExtension<?, ?>>();
			pojoExtensions.put(extension.getPojoClass(), set);
		}
		return set.add(extension);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void checkExtensions(Object pojo, Object omObj) throws XBRLPojoGenerationException {
		if (pojoExtensions == null || pojoExtensions.size() == 0) return;
		// Walks from the POJO's class up through its superclasses, so an extension registered for
		// a superclass also runs. For each extension, executePojoExtension is looked up with the
		// exact parameter types (generator, Session, the matched class, the extension's
		// object-model class). It is then invoked with the POJO and object-model values cast to
		// those types. Reflection failures are wrapped in XBRLPojoGenerationException.
		for (Class clazz = pojo.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			HashSet<PojoExtension<?, ?>> set = pojoExtensions.get(clazz);
			if (set == null) continue;
			for (Object e : set) {
				try {
					e.getClass().getMethod("executePojoExtension", XBRLPojoGenerator.class, Session.class, clazz, ((PojoExtension) e).getOmClass()).invoke(e, this, session, clazz.cast(pojo), ((PojoExtension) e).getOmClass().cast(omObj));
				} catch (SecurityException e1) {
					throw new XBRLPojoGenerationException(e1);
				} catch (NoSuchMethodException e1) {
					throw new XBRLPojoGenerationException(e1);
				} catch (IllegalArgumentException e1) {
					throw new XBRLPojoGenerationException(e1);
				} catch (IllegalAccessException e1) {
					throw new XBRLPojoGenerationException(e1);
				} catch (InvocationTargetException e1) {
					throw new XBRLPojoGenerationException(e1);
				}
			}
		}
	}

	/**
	 * Executes all pending operations and then saves the collected objects to the session.
	 * @throws XBRLPojoGenerationException
	 */
	private void checkBeforeFlush() throws XBRLPojoGenerationException {
		if (session == null) return;
		// Raising the depth makes generate calls inside the tasks skip their own flush. Each batch
		// is copied and the list cleared before running, so tasks queued while processing are
		// picked up in the next pass, until none remain.
		saveDeepCount++;
		try {
			while (!doLaterProcesses.isEmpty()) {
				DoLater[] doL = doLaterProcesses.toArray(new DoLater[] {});
				doLaterProcesses.clear();
				for (DoLater dl : doL) {
					dl.process();
				}
			}
		} finally {
			saveDeepCount--;
		}
		/**
		 * Save the collected objects to the session.
		 */
		HashSet<Object> hs = new HashSet<Object>();
		// Objects are written to the session in the order they were queued.
		for (Object o: saveList) {
			if (hs.contains(o)) {
				session.update(o);
			} else {
				session.save(o);
			}
		}
		// The list is emptied after saving, so the next flush writes only objects queued later.
		saveList.clear();
	}

}
