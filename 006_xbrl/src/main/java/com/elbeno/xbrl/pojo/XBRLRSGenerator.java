/*
 * Converts a graph of stored XBRL objects (instances, taxonomies, linkbases, facts, contexts,
 * concepts, relationships, resources and plain XML fragments) into the object model owned by one
 * DTSContainer, outDTS. Every generate overload first looks its input up in a hashtable keyed by
 * the stored object and builds a new object only on a miss, so shared references such as a context
 * used by many facts or a concept reached from several relationships stay shared in the output.
 * Documents, facts, concepts, role types, extended links, resources, scenarios and segments
 * register their new object before recursing, which stops the mutual recursion between concepts,
 * relationships, resources and documents from looping. Conversion usually starts at
 * generate(XBRLInstance) or generate(XBRLDocument), while obtainFromDB loads a document through
 * outDTS with a temporary resolver.
 */
package com.elbeno.xbrl.pojo;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLDuplicateException;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLAllowsDocumentation;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleAndArcroleTypes;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.taxonomy.XSDComposition;
import com.elbeno.xbrl.util.TimeUtils;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.xml.transform.URIResolver;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

import org.hibernate.Session;

/**
 * A generator keeps its caches for its whole life, so asking it twice for the same stored object
 * returns the first result; a new generator starts with empty tables.
 */
public class XBRLRSGenerator {
	/**
	 * Container in which every generated object is created; it is either a new empty container or
	 * the one the caller passes in.
	 */
	private DTSContainer outDTS;
	/**
	 * Cache shared by all stored XMLFragment kinds. For documents the value is the document's root
	 * node, and lookups get the document back through getInstance or getParentDocument.
	 */
	private Hashtable<XMLFragment, com.elbeno.xbrl.om.XMLFragment> htFragments = new Hashtable<XMLFragment, com.elbeno.xbrl.om.XMLFragment>();
	/**
	 * Role types and arcrole types share this table; each overload casts what it gets back to its
	 * own type.
	 */
	private Hashtable<XBRLRoleArcroleType, XBRLRoleAndArcroleTypes> htRoles = new Hashtable<XBRLRoleArcroleType, XBRLRoleAndArcroleTypes>();
	/**
	 * Per-kind caches keyed by the stored object. Hashtable rejects null keys, so each lookup in
	 * these tables needs a non-null input.
	 */
	private Hashtable<XBRLUnit, com.elbeno.xbrl.om.instance.XBRLUnit> htUnits = new Hashtable<XBRLUnit, com.elbeno.xbrl.om.instance.XBRLUnit>();
	private Hashtable<XBRLContext, com.elbeno.xbrl.om.instance.XBRLContext> htContexts = new Hashtable<XBRLContext, com.elbeno.xbrl.om.instance.XBRLContext>();
	private Hashtable<XBRLScenario, com.elbeno.xbrl.om.instance.XBRLScenario> htScenarios = new Hashtable<XBRLScenario, com.elbeno.xbrl.om.instance.XBRLScenario>();
	private Hashtable<XBRLPeriod, com.elbeno.xbrl.om.instance.XBRLPeriod> htPeriods = new Hashtable<XBRLPeriod, com.elbeno.xbrl.om.instance.XBRLPeriod>();
	private Hashtable<XBRLEntity, com.elbeno.xbrl.om.instance.XBRLEntity> htEntities = new Hashtable<XBRLEntity, com.elbeno.xbrl.om.instance.XBRLEntity>();
	private Hashtable<XBRLSegment, com.elbeno.xbrl.om.instance.XBRLSegment> htSegments = new Hashtable<XBRLSegment, com.elbeno.xbrl.om.instance.XBRLSegment>();
	private Hashtable<XBRLUsedOn, com.elbeno.xbrl.om.taxonomy.XBRLUsedOn> htUsedOns = new Hashtable<XBRLUsedOn, com.elbeno.xbrl.om.taxonomy.XBRLUsedOn>();

	/**
	 * Creating the empty container can fail the license check; that failure is rethrown unchecked,
	 * so a generator is never left without a container.
	 */
	public XBRLRSGenerator(){
		try {
			outDTS = DTSContainer.newEmptyContainer();
		} catch (LicenseVerificationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Generated objects join the given container, next to whatever it already holds.
	 */
	public XBRLRSGenerator(DTSContainer outDTS){
		this.outDTS = outDTS;
	}

	/**
	 * The root node is cached before schemas, linkbases and facts are generated. A context that
	 * asks for its own instance while facts are being built therefore gets this root back instead
	 * of starting a second instance.
	 */
	public com.elbeno.xbrl.om.instance.XBRLInstance generate(XBRLInstance inXBRLInstance) throws XBRLRSGeneratorException{
		com.elbeno.xbrl.om.XMLFragment cachedRoot = htFragments.get(inXBRLInstance);
		// The cache holds the root node, not the instance, so the instance is recovered from it.
		com.elbeno.xbrl.om.instance.XBRLInstance outXBRLInstance = cachedRoot == null ? null : ((XBRLInstanceRootNode)cachedRoot).getInstance();
		if(outXBRLInstance == null){
			outXBRLInstance = new com.elbeno.xbrl.om.instance.XBRLInstance(outDTS);
			com.elbeno.xbrl.om.instance.XBRLInstanceRootNode o = outXBRLInstance.getInstanceRootNode();
			htFragments.put(inXBRLInstance, o);
			setDocumentProperties(outXBRLInstance, inXBRLInstance);
			// Facts come last; the concepts they need are generated on demand and come from the
			// cache when the schemas have already produced them.
			for(XBRLTaxonomy x : inXBRLInstance.getSchemas())
				o.addXBRLDocument(generate(x), null);
			for(XBRLLinkbase x : inXBRLInstance.getLinkbases())
				o.addXBRLDocument(generate(x), null);
			// Top-level facts are attached to the instance root node, which serves as their facts
			// list.
			for(XBRLFact f : inXBRLInstance.getFacts())
				generate(f, o);
		}

		return outXBRLInstance;
	}

	/**
	 * Installs a DatabaseUriResolver, built around the current resolver and the Hibernate session,
	 * on the shared configuration and loads the document by URI through outDTS.
	 */
	public com.elbeno.xbrl.om.XBRLDocument obtainFromDB(String uriString, Session session) throws XBRLRSGeneratorException{
		URIResolver oldResolver = outDTS.getConfiguration().getUnderlyingConfiguration().getURIResolver();
		DatabaseUriResolver myResolver = new DatabaseUriResolver(oldResolver, session);
		      
        outDTS.getConfiguration().getUnderlyingConfiguration().setURIResolver(myResolver);
        
		// Bad URI syntax, discovery failures and license failures all surface as
		// XBRLRSGeneratorException with the cause attached.
		try {
			return outDTS.load(new URI(uriString));
		} catch (DTSDiscoveryException e) {
			throw new XBRLRSGeneratorException("Cannot retrieve document from database", e);
		} catch (URISyntaxException e) {
			throw new XBRLRSGeneratorException("Cannot retrieve document from database", e);
		} catch (LicenseVerificationException e) {
			throw new XBRLRSGeneratorException("Cannot retrieve document from database", e);
		} finally{
			// Restoring in finally puts the previous resolver back after success and after every
			// failure, so later loads through this container do not keep using the session.
			outDTS.getConfiguration().getUnderlyingConfiguration().setURIResolver(oldResolver);			                                   
        }		
	}
	

	/**
	 * Converts one fact into list, which is the instance root for top-level facts or the generated
	 * parent tuple for nested ones. The concept is generated first and cast to the tuple or item
	 * definition type that matches the fact's kind.
	 */
	public com.elbeno.xbrl.om.instance.XBRLFact generate(XBRLFact fact, XBRLFactsList list) throws XBRLRSGeneratorException{
		com.elbeno.xbrl.om.instance.XBRLFact generatedFact = (com.elbeno.xbrl.om.instance.XBRLFact)htFragments.get(fact);
		if(generatedFact == null){
			XMLElementDefinition definition = generate(fact.getConcept());
			if(fact instanceof XBRLFactTuple){
				generatedFact = com.elbeno.xbrl.om.instance.XBRLFact.createTupleInstance(list, (com.elbeno.xbrl.om.taxonomy.XBRLTuple)definition, true);
			} else {
				// Each item branch assigns the generated context before its factory call.
				com.elbeno.xbrl.om.instance.XBRLContext context = null;
				if(fact instanceof XBRLFactString){
					XBRLFactString sFact = (XBRLFactString)fact;
					context = generate(sFact.getContext());
					// A non-numeric value is taken as the local name of the stored QName value.
					generatedFact = com.elbeno.xbrl.om.instance.XBRLFact.createNonNumericItemInstance(list, (com.elbeno.xbrl.om.taxonomy.XBRLItem)definition, context, sFact.getValue().getName(), true);
				} else if(fact instanceof XBRLFactNumeric){
					com.elbeno.xbrl.om.instance.XBRLUnit unit = null;
					Object val = null;
					// Unit and context are resolved before the double and fraction split because
					// both kinds of numeric item need them.
					unit = generate(((XBRLFactNumeric)fact).getUnit());
					context = generate(((XBRLFactNumeric)fact).getContext());
					if(fact instanceof XBRLFactDouble){
						Double dVal = ((XBRLFactDouble)fact).getDoubleValue();
						// The stored format string is parsed into an ExactitudeMode, and the
						// precision is passed on as stored.
						XBRLNumber.ExactitudeMode formatMode = XBRLNumber.ExactitudeMode.parse(((XBRLFactNumeric) fact).getFormat());
						int precision = ((XBRLFactNumeric) fact).getPrecision();
						generatedFact = com.elbeno.xbrl.om.instance.XBRLFact.createNumericItemInstance(list, (com.elbeno.xbrl.om.taxonomy.XBRLItem)definition, context, unit, dVal, formatMode, precision, true);
					} else if(fact instanceof XBRLFactFraction){
						XBRLFactFraction fFact = (XBRLFactFraction)fact;
						Double num = fFact.getNumeratorValue();
						Double denom = fFact.getDenominatorValue();
						generatedFact = com.elbeno.xbrl.om.instance.XBRLFact
								.createFractionItemInstance(list, (com.elbeno.xbrl.om.taxonomy.XBRLItem)definition, context, unit, num, denom, true);
					}
				}
			}
			// A numeric fact that is neither double nor fraction, or a fact of no recognised kind,
			// leaves generatedFact null. Null is returned and nothing is cached, so a later call
			// tries again.
			if(generatedFact == null){
				return null; // TODO We should log this case... 
			}
			// Cached before attributes and nested facts are processed, so recursion reaching this
			// fact again finds it.
			htFragments.put(fact, generatedFact);
			// No child elements are copied here; a tuple's nested facts are generated through the
			// loop below instead.
			setFragmentProperties(generatedFact, fact, false);
			if(fact instanceof XBRLFactTuple){
				// Each nested fact uses the generated tuple as its list, which keeps the nesting
				// of the stored facts.
				for(XBRLFact f : ((XBRLFactTuple) fact).getFacts()){
					generate(f, (com.elbeno.xbrl.om.instance.XBRLFactTuple) generatedFact);
				}
			} else if(fact instanceof XBRLFactNumeric){
				XBRLFactNumeric nFact = (XBRLFactNumeric)fact;
				com.elbeno.xbrl.om.instance.XBRLFactNumeric newNFact = (com.elbeno.xbrl.om.instance.XBRLFactNumeric)generatedFact;
				// This runs after setFragmentProperties, which has just set the node value from
				// the stored value; the numeric value is set again here, so this step must stay
				// after that call.
				if(fact instanceof XBRLFactDouble){
					newNFact.setValue(((XBRLFactDouble)fact).getDoubleValue(), nFact.getPrecision(), XBRLNumber.ExactitudeMode.parse(nFact.getFormat()), null);
				} else if(fact instanceof XBRLFactFraction){
					XBRLFactFraction fFact = (XBRLFactFraction)fact;
					newNFact.setValue(fFact.getNumeratorValue(), fFact.getDenominatorValue());
				}
			}
		}
		return generatedFact;
	}

	/**
	 * Numerator and denominator QNames are converted in their stored order before the unit is
	 * built and cached.
	 */
	public com.elbeno.xbrl.om.instance.XBRLUnit generate(XBRLUnit inXBRLUnit){
		com.elbeno.xbrl.om.instance.XBRLUnit outXBRLUnit = htUnits.get(inXBRLUnit);
		if(outXBRLUnit == null){
			Collection<javax.xml.namespace.QName> numerator = generateQNames(inXBRLUnit.getNumerator());
			Collection<javax.xml.namespace.QName> denominator = generateQNames(inXBRLUnit.getDenominator());
			outXBRLUnit = new com.elbeno.xbrl.om.instance.XBRLUnit(outDTS, numerator, denominator);
			htUnits.put(inXBRLUnit, outXBRLUnit);
		}

		return outXBRLUnit;
	}

	/**
	 * Keeps the input order; an empty collection gives an empty vector.
	 */
	private Collection<javax.xml.namespace.QName> generateQNames(Collection<QName> qNamesSaxon){
		Vector<javax.xml.namespace.QName> qNamesJavaX = new Vector<javax.xml.namespace.QName>();
		for(QName qName : qNamesSaxon){
			qNamesJavaX.add(generate(qName));
		}

		return qNamesJavaX;
	}

	/**
	 * Entity, period and scenario are generated first, and the context is cached only once it is
	 * complete and attached to its instance.
	 */
	public com.elbeno.xbrl.om.instance.XBRLContext generate(XBRLContext inXBRLContext) throws XBRLRSGeneratorException{
		com.elbeno.xbrl.om.instance.XBRLContext outXBRLContext = htContexts.get(inXBRLContext);
		if(outXBRLContext == null){
			com.elbeno.xbrl.om.instance.XBRLEntity outEntity = generate(inXBRLContext.getEntity());
			com.elbeno.xbrl.om.instance.XBRLPeriod outPeriod = generate(inXBRLContext.getPeriod());

			com.elbeno.xbrl.om.instance.XBRLScenario outScenario = generate(inXBRLContext.getScenario());

			outXBRLContext = new com.elbeno.xbrl.om.instance.XBRLContext(outDTS, outEntity, outPeriod, outScenario);
			// Attaches the context to the generated instance's root node; while that instance is
			// still being built, this resolves through its cached root rather than creating a new
			// instance.
			outXBRLContext.setRawParentXBRL(generate(inXBRLContext.getInstance()).getInstanceRootNode());
			htContexts.put(inXBRLContext, outXBRLContext);
		}

		return outXBRLContext;
	}

	/**
	 * Registered before its content is converted, then filled with the generated child fragments
	 * in stored order.
	 */
	private com.elbeno.xbrl.om.instance.XBRLScenario generate(XBRLScenario inXBRLScenario) throws XBRLRSGeneratorException{
		com.elbeno.xbrl.om.instance.XBRLScenario outXBRLScenario = htScenarios.get(inXBRLScenario);
		if(outXBRLScenario == null){
			outXBRLScenario = com.elbeno.xbrl.om.instance.XBRLScenario.make(outDTS);
			htScenarios.put(inXBRLScenario, outXBRLScenario);
			Collection<com.elbeno.xbrl.om.XMLFragment> generatedElements = generateElements(inXBRLScenario.getContent());
			outXBRLScenario.setContent(generatedElements);
		}

		return outXBRLScenario;
	}

	/**
	 * Forever takes precedence over any dates, then an instant if one is set; otherwise start and
	 * end form a duration. The three dates are read before the cache check, so their getters run
	 * even on a cache hit.
	 */
	private com.elbeno.xbrl.om.instance.XBRLPeriod generate(XBRLPeriod inXBRLPeriod){
		com.elbeno.xbrl.om.instance.XBRLPeriod outPeriod = htPeriods.get(inXBRLPeriod);
		Date startDate = inXBRLPeriod.getStart();
		Date endDate = inXBRLPeriod.getEnd();
		Date instantDate = inXBRLPeriod.getInstant();
		if(outPeriod == null){
			if (inXBRLPeriod.isForever())
				outPeriod = com.elbeno.xbrl.om.instance.XBRLPeriod.make(outDTS);
			else if (inXBRLPeriod.getInstant() != null)
			{
				// The calendar's time zone is normalised before the Date is applied, so the ISO
				// 8601 text reflects that normalised zone.
				GregorianCalendar calendar = TimeUtils.normalizeTimeZone(new GregorianCalendar());
				calendar.setTime(instantDate);
				outPeriod = new com.elbeno.xbrl.om.instance.XBRLPeriod(outDTS, com.elbeno.xbrl.om.instance.XBRLPeriod.iso8601(calendar, false, false));
			} else{
				// The duration branch needs both start and end dates; setTime is given each one
				// directly.
				GregorianCalendar startCalendar = TimeUtils.normalizeTimeZone(new GregorianCalendar());
				GregorianCalendar endCalendar = TimeUtils.normalizeTimeZone(new GregorianCalendar());
				startCalendar.setTime(startDate);
				endCalendar.setTime(endDate);
				outPeriod = new com.elbeno.xbrl.om.instance.XBRLPeriod(outDTS, com.elbeno.xbrl.om.instance.XBRLPeriod.iso8601(startCalendar, false, false), com.elbeno.xbrl.om.instance.XBRLPeriod.iso8601(endCalendar, false, false));
			}
			htPeriods.put(inXBRLPeriod, outPeriod);
		}
		return outPeriod;
	}

	/**
	 * Scheme and identifier are copied as they are, and the segment goes through its own cached
	 * conversion.
	 */
	private com.elbeno.xbrl.om.instance.XBRLEntity generate(XBRLEntity inXBRLEntity) throws XBRLRSGeneratorException{
		com.elbeno.xbrl.om.instance.XBRLEntity outEntity = htEntities.get(inXBRLEntity);
		if(outEntity == null){
			outEntity = new com.elbeno.xbrl.om.instance.XBRLEntity(outDTS, inXBRLEntity.getScheme(), inXBRLEntity.getIdentifier(), generate(inXBRLEntity.getSegment()));
			htEntities.put(inXBRLEntity, outEntity);
		}

		return outEntity;
	}

	/**
	 * Same steps as the scenario: register the empty segment, then set its generated content.
	 */
	private com.elbeno.xbrl.om.instance.XBRLSegment generate(XBRLSegment inXBRLSegment) throws XBRLRSGeneratorException{
		com.elbeno.xbrl.om.instance.XBRLSegment outXBRLSegment = htSegments.get(inXBRLSegment);
		if(outXBRLSegment == null){
			outXBRLSegment = com.elbeno.xbrl.om.instance.XBRLSegment.make(outDTS);
			htSegments.put(inXBRLSegment, outXBRLSegment);
			Collection<com.elbeno.xbrl.om.XMLFragment> generatedElements = generateElements(inXBRLSegment.getContent());
			outXBRLSegment.setContent(generatedElements);
		}

		return outXBRLSegment;
	}

	/**
	 * A null taxonomy gives null. On a cache hit the taxonomy is recovered as the parent document
	 * of its cached root node.
	 */
	public com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy generate(XBRLTaxonomy inXBRLTaxonomy) throws XBRLRSGeneratorException {
		if(inXBRLTaxonomy == null)
			return null;

		com.elbeno.xbrl.om.XMLFragment cachedRoot = htFragments.get(inXBRLTaxonomy);
		com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy outXBRLTaxonomy = cachedRoot == null ? null : (com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy)cachedRoot.getParentDocument();
		if(outXBRLTaxonomy == null){
			outXBRLTaxonomy = new com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy(outDTS, true);
			// Registered before any content, so concepts whose parent is this taxonomy and role
			// types that point back to it reuse this object instead of building another.
			htFragments.put(inXBRLTaxonomy, outXBRLTaxonomy.getDocumentRootNode());
			setDocumentProperties(outXBRLTaxonomy, inXBRLTaxonomy);
			// The target namespace is the URI part of the stored namespace.
			outXBRLTaxonomy.setTargetNamespace(inXBRLTaxonomy.getNamespace().getNamespace());
			for(XBRLImport imp : inXBRLTaxonomy.getImports())
				generate(imp, outXBRLTaxonomy);
			// The key of each role and arcrole map entry is passed as the id. These types are
			// linked to the taxonomy by setting their raw parent, not by an add call here.
			Iterator<String> iter = inXBRLTaxonomy.getRoles().keySet().iterator();
			String uri;
			while(iter.hasNext()){
				uri = iter.next();
				generate(inXBRLTaxonomy.getRole(uri), uri);
			}
			iter = inXBRLTaxonomy.getArcroles().keySet().iterator();
			while(iter.hasNext()){
				uri = iter.next();
				generate(inXBRLTaxonomy.getArcrole(uri), uri);
			}
			// Each concept adds itself to this taxonomy at the end of generate(XBRLConcept).
			for(XBRLConcept con : inXBRLTaxonomy.getConcepts().values()){
				generate(con);
			}
			// Each linkbase is generated (or taken from the cache) and then attached to this
			// taxonomy.
			for(XBRLLinkbase lb : inXBRLTaxonomy.getLinkbases()){
				outXBRLTaxonomy.addLinkbase(generate(lb));
			}
		}
		return outXBRLTaxonomy;
	}

	/**
	 * Only the imported taxonomy's namespace and URI are recorded under parent; the imported
	 * taxonomy itself is not generated by this method.
	 */
	public com.elbeno.xbrl.om.taxonomy.XBRLImport generate(XBRLImport inXBRLImport, com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy parent){
		com.elbeno.xbrl.om.taxonomy.XBRLImport outXBRLImport = (com.elbeno.xbrl.om.taxonomy.XBRLImport)htFragments.get(inXBRLImport);
		if(outXBRLImport == null){
			XBRLTaxonomy x = inXBRLImport.getContent();
			outXBRLImport = new com.elbeno.xbrl.om.taxonomy.XBRLImport(parent, x.getNamespace().getNamespace(), x.getURI());
			htFragments.put(inXBRLImport, outXBRLImport);
		}

		return outXBRLImport;
	}

	/**
	 * Same pattern as the taxonomy: root node cached first, document recovered through
	 * getParentDocument on a hit, then documentation and extended links generated under it.
	 */
	public com.elbeno.xbrl.om.exLinks.XBRLLinkbase generate(XBRLLinkbase inXBRLLinkbase) throws XBRLRSGeneratorException{
		com.elbeno.xbrl.om.XMLFragment cachedRoot = htFragments.get(inXBRLLinkbase);
		com.elbeno.xbrl.om.exLinks.XBRLLinkbase outXBRLLinkbase = cachedRoot == null ? null : (com.elbeno.xbrl.om.exLinks.XBRLLinkbase)cachedRoot.getParentDocument();
		if(outXBRLLinkbase == null){
			outXBRLLinkbase = new com.elbeno.xbrl.om.exLinks.XBRLLinkbase(outDTS, true);
			htFragments.put(inXBRLLinkbase, outXBRLLinkbase.getDocumentRootNode());
			setDocumentProperties(outXBRLLinkbase, inXBRLLinkbase);
			for(XBRLDocumentation doc : inXBRLLinkbase.getDocs())
				generate(doc, outXBRLLinkbase);
			for(XBRLExtendedLink l : inXBRLLinkbase.getExtLinks())
				generate(l, outXBRLLinkbase);
		}

		return outXBRLLinkbase;
	}

	/**
	 * The parent is a linkbase or an extended link; the stored documentation text is copied after
	 * the object is cached.
	 */
	public com.elbeno.xbrl.om.exLinks.XBRLDocumentation generate(XBRLDocumentation inXBRLDocumentation, XBRLAllowsDocumentation parent){
		com.elbeno.xbrl.om.exLinks.XBRLDocumentation outXBRLDocumentation = (com.elbeno.xbrl.om.exLinks.XBRLDocumentation)htFragments.get(inXBRLDocumentation);
		if(outXBRLDocumentation == null){
			outXBRLDocumentation = new com.elbeno.xbrl.om.exLinks.XBRLDocumentation(parent);
			htFragments.put(inXBRLDocumentation, outXBRLDocumentation);
			outXBRLDocumentation.setText(inXBRLDocumentation.getDocumentation());
		}

		return outXBRLDocumentation;
	}

	/**
	 * The DTSBase comes from the container, keyed by the link element's QName and its generated
	 * role type; an inconsistent DTS during creation becomes an XBRLRSGeneratorException.
	 */
	public com.elbeno.xbrl.om.exLinks.XBRLExtendedLink generate(XBRLExtendedLink inXBRLExtendedLink, com.elbeno.xbrl.om.XBRLDocument parent) throws XBRLRSGeneratorException{
		com.elbeno.xbrl.om.exLinks.XBRLExtendedLink outXBRLExtendedLink = (com.elbeno.xbrl.om.exLinks.XBRLExtendedLink)htFragments.get(inXBRLExtendedLink);
		if(outXBRLExtendedLink == null){
			javax.xml.namespace.QName qName = generate(inXBRLExtendedLink.getName());
			DTSBase base = outDTS.getBase(qName, generate(inXBRLExtendedLink.getRole(), null));
			try {
				outXBRLExtendedLink = com.elbeno.xbrl.om.exLinks.XBRLExtendedLink.createExtendedLink(parent, base);
			} catch (XBRLInconsistentDTSException e) {
				throw new XBRLRSGeneratorException("Cannot create extended link due to an inconsistent DTS Exception", e);
			}
			// Cached before documentation, resources and relationships, because those generate
			// their parent link again and must get this object back.
			htFragments.put(inXBRLExtendedLink, outXBRLExtendedLink);
			for(XBRLDocumentation doc : inXBRLExtendedLink.getDocs())
				generate(doc, outXBRLExtendedLink);
			for(XBRLResource res : inXBRLExtendedLink.getRes())
				generate(res);
			for(XBRLRelationship rel : inXBRLExtendedLink.getRels())
				generate(rel);
		}

		return outXBRLExtendedLink;
	}

	/**
	 * Registered in htRoles before the parent taxonomy and the usedOn entries are generated, since
	 * both lead back here: taxonomy generation walks its roles and each usedOn asks for its parent
	 * role type.
	 */
	public com.elbeno.xbrl.om.taxonomy.XBRLRoleType generate(XBRLRoleType inXBRLRoleType, String id) throws XBRLRSGeneratorException{
		com.elbeno.xbrl.om.taxonomy.XBRLRoleType outXBRLRoleType = (com.elbeno.xbrl.om.taxonomy.XBRLRoleType)htRoles.get(inXBRLRoleType);
		if(outXBRLRoleType == null){
			outXBRLRoleType = com.elbeno.xbrl.om.taxonomy.XBRLRoleType.make(outDTS);
			htRoles.put(inXBRLRoleType, outXBRLRoleType);
			outXBRLRoleType.setDefinition(inXBRLRoleType.getDefinition());
			outXBRLRoleType.setVirtual(inXBRLRoleType.isVirtual());
			outXBRLRoleType.setStatic(inXBRLRoleType.is_static());
			outXBRLRoleType.setRoleAndArcroleURI(inXBRLRoleType.getUri());
			// The raw parent is the root node of the generated parent taxonomy.
			outXBRLRoleType.setRawParentXBRL(generate(inXBRLRoleType.getParent()).getDocumentRootNode());
			try{
				// The id is set only when given; extended links, resources and usedOn entries pass
				// null.
				if(id != null)
					outXBRLRoleType.setId(id);
			} catch(XBRLInconsistentDTSException e){
				throw new XBRLRSGeneratorException("Internal Error", e);
			}
			for(XBRLUsedOn u : inXBRLRoleType.getUsedOn())
				generate(u);
		}

		return outXBRLRoleType;
	}

	/**
	 * The parent is chosen by the stored parent's runtime type, arcrole first; for any other type
	 * it stays null. Parents normally come from the cache, as role types register before walking
	 * their usedOn list.
	 */
	public com.elbeno.xbrl.om.taxonomy.XBRLUsedOn generate(XBRLUsedOn inXBRLUsedOn) throws XBRLRSGeneratorException{
		com.elbeno.xbrl.om.taxonomy.XBRLUsedOn outXBRLUsedOn = htUsedOns.get(inXBRLUsedOn);
		if(outXBRLUsedOn == null){
			XBRLRoleAndArcroleTypes parent = null;
			if(inXBRLUsedOn.getParent() instanceof XBRLArcroleType)
				parent = generate((XBRLArcroleType)inXBRLUsedOn.getParent(), null);
			else if(inXBRLUsedOn.getParent() instanceof XBRLRoleType)
				parent = generate((XBRLRoleType)inXBRLUsedOn.getParent(), null);
			outXBRLUsedOn = new com.elbeno.xbrl.om.taxonomy.XBRLUsedOn(parent, generate(inXBRLUsedOn.getTarget()));
			htUsedOns.put(inXBRLUsedOn, outXBRLUsedOn);
		}

		return outXBRLUsedOn;
	}

	/**
	 * Same steps as generate(XBRLRoleType, String), plus the cycles setting, mapped from the
	 * stored value through XBRLArcroleType.getCyclesAllowed.
	 */
	public com.elbeno.xbrl.om.taxonomy.XBRLArcroleType generate(XBRLArcroleType inXBRLArcroleType, String id) throws XBRLRSGeneratorException{
		com.elbeno.xbrl.om.taxonomy.XBRLArcroleType outXBRLArcroleType = (com.elbeno.xbrl.om.taxonomy.XBRLArcroleType)htRoles.get(inXBRLArcroleType);
		if(outXBRLArcroleType == null){
			outXBRLArcroleType = com.elbeno.xbrl.om.taxonomy.XBRLArcroleType.make(outDTS);
			htRoles.put(inXBRLArcroleType, outXBRLArcroleType);
			outXBRLArcroleType.setDefinition(inXBRLArcroleType.getDefinition());
			outXBRLArcroleType.setVirtual(inXBRLArcroleType.isVirtual());
			outXBRLArcroleType.setStatic(inXBRLArcroleType.is_static());
			outXBRLArcroleType.setCyclesAllowed(com.elbeno.xbrl.om.taxonomy.XBRLArcroleType.getCyclesAllowed(inXBRLArcroleType.getCycles()));
			outXBRLArcroleType.setRoleAndArcroleURI(inXBRLArcroleType.getUri());
			outXBRLArcroleType.setRawParentXBRL(generate(inXBRLArcroleType.getParent()).getDocumentRootNode());
			try{
				if(id != null)
					outXBRLArcroleType.setId(id);
			} catch(XBRLInconsistentDTSException e){
				throw new XBRLRSGeneratorException("Internal Error", e);
			}
			for(XBRLUsedOn u : inXBRLArcroleType.getUsedOn())
				generate(u);
		}

		return outXBRLArcroleType;
	}

	/**
	 * Dispatches on runtime type to the taxonomy, linkbase or instance overload; any other
	 * document type is rejected with an exception.
	 */
	public com.elbeno.xbrl.om.XBRLDocument generate(XBRLDocument inXBRLDocument) throws XBRLRSGeneratorException{
		if(inXBRLDocument instanceof XBRLTaxonomy)
			return generate((XBRLTaxonomy)inXBRLDocument);
		else if(inXBRLDocument instanceof XBRLLinkbase)
			return generate((XBRLLinkbase)inXBRLDocument);
		else if(inXBRLDocument instanceof XBRLInstance)
			return generate((XBRLInstance)inXBRLDocument);
		else
			throw new XBRLRSGeneratorException("Invalid document type");
	}

	/**
	 * Generates the parent extended link (with its document), the element name, both endpoints,
	 * the arcrole and the attributes, then builds and caches the relationship.
	 */
	public com.elbeno.xbrl.om.exLinks.XBRLRelationship generate(XBRLRelationship inXBRLRelationship) throws XBRLRSGeneratorException{
		com.elbeno.xbrl.om.exLinks.XBRLRelationship outXBRLRelationshipo = (com.elbeno.xbrl.om.exLinks.XBRLRelationship)htFragments.get(inXBRLRelationship);
		if(outXBRLRelationshipo == null){
			XBRLExtendedLink b = inXBRLRelationship.getParent();
			com.elbeno.xbrl.om.exLinks.XBRLExtendedLink parent = generate(b, generate(b.getParent()));
			javax.xml.namespace.QName qName = generate(inXBRLRelationship.getName());
			// Endpoints go through generate(XMLFragment); converting a concept or resource
			// endpoint walks that endpoint's relationships, which can include this one.
			com.elbeno.xbrl.om.XMLFragment from = generate(inXBRLRelationship.getFrom());
			com.elbeno.xbrl.om.XMLFragment to = generate(inXBRLRelationship.getTo());
			// Second cache check: if the endpoint recursion already created this relationship,
			// that object is returned instead of building a duplicate.
			outXBRLRelationshipo = (com.elbeno.xbrl.om.exLinks.XBRLRelationship)htFragments.get(inXBRLRelationship);
			if(outXBRLRelationshipo != null)
				return outXBRLRelationshipo;
			com.elbeno.xbrl.om.taxonomy.XBRLArcroleType arc = generate(inXBRLRelationship.getArcrole(), null);
			Set<XMLAttribute> attr = inXBRLRelationship.getAttributes();
			// The array is sized from the attribute set and filled in its iteration order; an
			// empty set gives an empty array.
			XBRLAttribute[] attrs = new XBRLAttribute[attr.size()];
			Iterator<XMLAttribute> iter = attr.iterator();
			int i = 0;
			while(iter.hasNext()){
				XMLAttribute a = iter.next();
				attrs[i] = generate(a);
				i++;
			}
			try {
				// A validation failure in the constructor is wrapped in XBRLRSGeneratorException.
				outXBRLRelationshipo = new com.elbeno.xbrl.om.exLinks.XBRLRelationship(parent, qName, from, to, arc, attrs, false);
			} catch (XBRLValidationException e) {
				throw new XBRLRSGeneratorException("The creation of a relationships generates an XBRLValidation Exception", e);
			}
			htFragments.put(inXBRLRelationship, outXBRLRelationshipo);
			setFragmentProperties(outXBRLRelationshipo, inXBRLRelationship, false);
		}

		return outXBRLRelationshipo;
	}

	/**
	 * Builds the resource under its generated extended link, caches it, copies name, attributes,
	 * children and namespaces, sets its role type, then generates its outgoing and incoming
	 * relationships.
	 */
	public com.elbeno.xbrl.om.exLinks.XBRLResource generate(XBRLResource inXBRLResource) throws XBRLRSGeneratorException{
		com.elbeno.xbrl.om.exLinks.XBRLResource outXBRLResource = (com.elbeno.xbrl.om.exLinks.XBRLResource)htFragments.get(inXBRLResource);
		if(outXBRLResource == null){
			XBRLExtendedLink b = inXBRLResource.getParent();
			com.elbeno.xbrl.om.exLinks.XBRLExtendedLink parent = generate(b, generate(b.getParent()));
			javax.xml.namespace.QName qName = generate(inXBRLResource.getName());
			try {
				outXBRLResource = new com.elbeno.xbrl.om.exLinks.XBRLResource(parent, qName, false);
			} catch (XBRLDuplicateException e1) {
				throw new XBRLRSGeneratorException("Invalid resource creation", e1);
			}
			htFragments.put(inXBRLResource, outXBRLResource);
			// Resources are one of the two callers that pass true, so their child elements are
			// copied too.
			setFragmentProperties(outXBRLResource, inXBRLResource, true);
			// The role type is generated with a null id, so no id is set on it here.
			outXBRLResource.setRoleType(generate(inXBRLResource.getRole(), null));
			try {
				outXBRLResource.setRawParentXBRL(parent);
			} catch (XBRLDuplicateException e) {
				throw new XBRLRSGeneratorException("Invalid resource creation", e);
			}
			// Relationship generation finds this resource in the cache when it resolves the
			// endpoints.
			for(XBRLRelationship rel : inXBRLResource.getFrom())
				generate(rel);
			for(XBRLRelationship rel : inXBRLResource.getTo())
				generate(rel);
		}

		return outXBRLResource;
	}

	/**
	 * Converts the stored concept into an item, tuple or plain element definition under the
	 * generated parent taxonomy, caches it, generates its relationships and only then adds it to
	 * the taxonomy.
	 */
	public XMLElementDefinition generate(XBRLConcept inXBRLConcept) throws XBRLRSGeneratorException{
		XMLElementDefinition outXBRLElement = (XMLElementDefinition)htFragments.get(inXBRLConcept);
		if(outXBRLElement == null){
			com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy parent = generate(inXBRLConcept.getParent());
			String name = inXBRLConcept.getConceptName();
			QName rawType = inXBRLConcept.getType();
			// The stored type QName becomes an XBRLXSDTypeDefinition created in outDTS.
			XBRLXSDTypeDefinition type = new XBRLXSDTypeDefinition(outDTS, generate(rawType));
			javax.xml.namespace.QName substitutionGroup = generate(inXBRLConcept.getSubstitutionGroup());
			Boolean abstract_ = inXBRLConcept.is_abstract();
			Boolean nillable = inXBRLConcept.isNillable();
			// Block and final settings are mapped from their stored form into the int form taken
			// by the constructors.
			int block = XMLElementDefinition.getBlock(inXBRLConcept.getBlock());
			int final_ = XMLElementDefinition.getFinal(inXBRLConcept.get_final());
			String fixed = inXBRLConcept.getFixed();
			if(inXBRLConcept instanceof XBRLItem){
				String default_ = ((XBRLItem)inXBRLConcept).get_default();
				// Period type and balance are looked up through the enum helpers on the item
				// class.
				com.elbeno.xbrl.om.taxonomy.XBRLItem.PeriodType periodType = com.elbeno.xbrl.om.taxonomy.XBRLItem.PeriodType.getPeriodType(((XBRLItem)inXBRLConcept).getPeriodType());
				com.elbeno.xbrl.om.taxonomy.XBRLItem.BalanceType balance = com.elbeno.xbrl.om.taxonomy.XBRLItem.BalanceType.getBalance(((XBRLItem)inXBRLConcept).getBalance());
				try {
					outXBRLElement = new com.elbeno.xbrl.om.taxonomy.XBRLItem(parent, name, default_, type, substitutionGroup,
							periodType, balance, abstract_, nillable, block, final_, fixed);
				} catch (XBRLValidationException e) {
					throw new XBRLRSGeneratorException("Conversion of a stored item to a real item caused an XBRLValidation Exception", e);
				}
				((com.elbeno.xbrl.om.taxonomy.XBRLItem)outXBRLElement).setIsNumeric(((XBRLItem)inXBRLConcept).isNumericType());
				((com.elbeno.xbrl.om.taxonomy.XBRLItem)outXBRLElement).setIsXBRLType(((XBRLItem)inXBRLConcept).isXbrlType());
				((com.elbeno.xbrl.om.taxonomy.XBRLItem)outXBRLElement).setIsMonetaryType(((XBRLItem)inXBRLConcept).isMonetaryType());
			} else if(inXBRLConcept instanceof XBRLTuple){
				XSDComposition elements = new XSDComposition(2, 1, Integer.MAX_VALUE); // TODO Find out why these three values (and why they are hardcoded)
				outXBRLElement = new com.elbeno.xbrl.om.taxonomy.XBRLTuple(parent, name, substitutionGroup, abstract_, nillable, block, final_, elements);
			} else {
				outXBRLElement = new XMLElementDefinition(parent, name, type, substitutionGroup, abstract_, nillable, block, final_, fixed);
			}
			// Cached before its relationships are generated, so relationships whose endpoint is
			// this concept find it instead of recursing.
			htFragments.put(inXBRLConcept, outXBRLElement);
			setFragmentProperties(outXBRLElement, inXBRLConcept, false);
			for(XBRLRelationship r : inXBRLConcept.getFrom())
				generate(r);
			for(XBRLRelationship r : inXBRLConcept.getTo())
				generate(r);
			// The concept is added to the taxonomy only after all its relationships have been
			// generated.
			parent.addElement(outXBRLElement);
		}

		return outXBRLElement;
	}

	/**
	 * Copies name, value, attributes and namespaces onto the document root node (without
	 * children), then parses and sets the stored URI; URI and discovery errors are wrapped.
	 */
	private void setDocumentProperties(com.elbeno.xbrl.om.XBRLDocument outXBRLOM, XBRLDocument inXBRLRS) throws XBRLRSGeneratorException{
		com.elbeno.xbrl.om.XMLFragment frg = outXBRLOM.getDocumentRootNode();
		setFragmentProperties(frg, inXBRLRS, false);
		try {
			outXBRLOM.setURI(new URI(inXBRLRS.getURI()));
		} catch (URISyntaxException e) {
			throw new XBRLRSGeneratorException("URISyntaxException in the database!",e);
		} catch (DTSDiscoveryException e) {
			throw new XBRLRSGeneratorException("DTSDiscoveryException in the database!",e);
		}
	}

	/**
	 * Copies node name and value, attributes and namespaces; child elements are copied only when
	 * withChildren is true, which resources and plain fragments request.
	 */
	private void setFragmentProperties(com.elbeno.xbrl.om.XMLFragment outXBRLOM, XMLFragment inXBRLRS, boolean withChildren) throws XBRLRSGeneratorException{
		setNodeProperties(outXBRLOM, inXBRLRS);
		outXBRLOM.setAttributes(generateAttributeSet(inXBRLRS.getAttributes()));
		if(withChildren)
			outXBRLOM.setElements(generateElementsAsIterator(inXBRLRS.getChildren()));
		outXBRLOM.setNamespaces(generateNamespaces(inXBRLRS.getNamespaces()));
	}
	
	private void setNodeProperties(com.elbeno.xbrl.om.XMLFragment outXBRLOM, XMLNode inXBRLRS){
		outXBRLOM.setNodeName(generate(inXBRLRS.getName()));
		outXBRLOM.setValue(generateValue(inXBRLRS.getValue()));
	}

	/**
	 * Null stays null. A value whose prefix and namespace are both empty becomes a plain string,
	 * for example name "abc" gives StringValue "abc"; any other value becomes a QNameValue,
	 * including an empty prefix with a non-empty namespace.
	 */
	private AtomicValue generateValue(QName value){
		if(value == null)
			return null;
		
		Namespace ns = value.getNamespace();
		
		if(ns.getPrefix().isEmpty() && ns.getNamespace().isEmpty()){
			return new StringValue(value.getName());
		} else {
			return new QNameValue(ns.getPrefix(), ns.getNamespace(), value.getName());
		}		
	}
	
	/**
	 * Each stored namespace becomes a prefix and URI binding, in stored order, in a vector
	 * presized to the input.
	 */
	private Collection<NamespaceBinding> generateNamespaces(Collection<Namespace> ns){
		Vector<NamespaceBinding> v = new Vector<NamespaceBinding>(ns.size());
		for(Namespace s : ns)
			v.add(new NamespaceBinding(s.getPrefix(), s.getNamespace()));
		return v;
	}

	/**
	 * Items, tuples and resources are handed to their own overloads. Anything else becomes a plain
	 * fragment, cached before its properties and children are copied, so fragment trees are
	 * converted recursively through generateElements.
	 */
	public com.elbeno.xbrl.om.XMLFragment generate(XMLFragment fragment) throws XBRLRSGeneratorException{
		if(fragment instanceof XBRLItem)
			return generate((XBRLItem)fragment);
		else if(fragment instanceof XBRLTuple)
			return generate((XBRLTuple)fragment);
		else if(fragment instanceof XBRLResource)
			return generate((XBRLResource)fragment);
		else {
			com.elbeno.xbrl.om.XMLFragment outFragment = htFragments.get(fragment);
			if(outFragment == null){
				outFragment = new com.elbeno.xbrl.om.XMLFragment(outDTS);
				htFragments.put(fragment, outFragment);
				setFragmentProperties(outFragment, fragment, true);
			}
			return outFragment;
		}
	}

	/**
	 * The iterator runs over a fully built vector, so every child is generated before the caller
	 * starts iterating.
	 */
	private Iterator<com.elbeno.xbrl.om.XMLFragment> generateElementsAsIterator(Collection<XMLFragment> elements) throws XBRLRSGeneratorException{
		return generateElements(elements).iterator();
	}


	/**
	 * Converts each child through generate(XMLFragment) in stored order, so cached children are
	 * reused rather than copied.
	 */
	private Collection<com.elbeno.xbrl.om.XMLFragment> generateElements(Collection<XMLFragment> elements) throws XBRLRSGeneratorException{
		Vector<com.elbeno.xbrl.om.XMLFragment> v = new Vector<com.elbeno.xbrl.om.XMLFragment>();
		for(XMLFragment frg : elements)
			v.add(generate(frg));
		return v;
	}

	/**
	 * The javax constructor takes namespace URI, local name and prefix in that order.
	 */
	private javax.xml.namespace.QName generate(QName inQName){
		Namespace x = inQName.getNamespace();
		return new javax.xml.namespace.QName(x.getNamespace(), inQName.getName(), x.getPrefix());
	}

	/**
	 * Attributes are not cached; each call builds a new XBRLAttribute from the converted name and
	 * value.
	 */
	public XBRLAttribute generate(XMLAttribute attr){
		return new XBRLAttribute(generate(attr.getName()), generateValue(attr.getValue()));
	}

	/**
	 * The result is a HashSet, so attributes that XBRLAttribute treats as equal collapse into one.
	 */
	private Set<XBRLAttribute> generateAttributeSet(Set<XMLAttribute> attrSet){
		Set<XBRLAttribute> set = new HashSet<XBRLAttribute>(attrSet.size());
		for(XMLAttribute a : attrSet)
			set.add(generate(a));
		return set;
	}
}
