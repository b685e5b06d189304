/*
 * Builds a table of enumerable concepts from the DTS and checks that enumeration facts in an
 * instance hold allowed domain members. compileResources walks every concept once through
 * checkNewItem, which keeps only concepts whose type derives from enumerationItemType. It reads
 * their domain, linkrole and headUsable attributes and stores one EnumerationElement per concept
 * QName, recording definition errors in a shared report. Both validate methods merge that report
 * and then check each fact of an instance, recursing into tuples. Instances come from create,
 * which returns the processor already registered in the container if there is one.
 */
package com.elbeno.xbrl.om.xenum;

import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCompilableProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.om.xenum.errors.ENenumError;
import com.elbeno.xbrl.om.xenum.errors.ENenumieInvalidFactValue;
import com.elbeno.xbrl.om.xenum.errors.ENenumteInvalidDomainError;
import com.elbeno.xbrl.om.xenum.errors.ENenumteMissingDomainError;
import com.elbeno.xbrl.om.xenum.errors.ENenumteMissingLinkRoleError;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import net.sf.saxon.value.QNameValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link ExtensibleEnumerationsProcessor} manages extensible enumerations: it collects the
 * enumerable concepts of the DTS and validates the values of enumeration facts.
 */
public class ExtensibleEnumerationsProcessor implements XBRLCompilableProcessor 
{
	private static final Logger log = LogManager.getLogger(ExtensibleEnumerationsProcessor.class);

	/**
	 * Key under which the constructor registers this processor in the container and under which
	 * create looks it up.
	 */
	public static final String PROCESSORNAME = "ExtensibleEnumerations";
	
	public static final String enumNS = "http://xbrl.org/2014/extensible-enumerations"; //$NON-NLS-1$
	public static final String enumPfx = "enum"; //$NON-NLS-1$
	
	public static final String enumteNS = "http://xbrl.org/2014/extensible-enumerations/taxonomy-errors"; //$NON-NLS-1$
	public static final String enumtePfx = "enumte"; //$NON-NLS-1$

	public static final String enumieNS = "http://xbrl.org/2014/extensible-enumerations/instance-errors"; //$NON-NLS-1$
	public static final String enumiePfx = "enumie"; //$NON-NLS-1$
	
	/**
	 * Concepts whose type derives from this type are treated as enumerable.
	 */
	public static final QName enumerationItemType = new QName(enumNS, "enumerationItemType", enumPfx); //$NON-NLS-1$
	
	// concept attributes
	public static final QName enumDomain = new QName(enumNS, "domain", enumPfx); //$NON-NLS-1$
	/**
	 * Required on every enumerable concept; when it is absent the concept is reported and not
	 * registered.
	 */
	public static final QName enumLinkrole = new QName(enumNS, "linkrole", enumPfx);	 //$NON-NLS-1$
	/**
	 * Optional concept attribute, read with a default of false.
	 */
	public static final QName enumHeadUsable = new QName(enumNS, "headUsable", enumPfx);	 //$NON-NLS-1$

	/**
	 * Set once in the constructor and nulled by clear.
	 */
	private DTSContainer theValidatedDTS;  
	
	// caching compilation
	private boolean bResourcesCompiled = false;
    /**
     * Concept QName mapped to its enumeration; filled only by checkNewItem, while the lookup
     * methods other than isEnumerable(QName) read it without compiling first.
     */
    private Map<QName, EnumerationElement>	enumerableConcepts = new HashMap<QName, EnumerationElement>();
	/**
	 * Holds the definition errors found during compilation and is handed back by every later
	 * compileResources call.
	 */
	private XBRLValidationReport report = null;
    /**
     * Created lazily by isEnumerable(type); freeUnnecessary and clear drop it, and it is rebuilt
     * on the next type check.
     */
    private HashMap<QName, Boolean> cacheTypes = null;	

	/**
	 * Intentionally empty; registration happens per container in the constructor.
	 */
	public static void registerProcessorStatic()
	{
	}
	
	// registers the processor in the container so that "create" finds it
	private ExtensibleEnumerationsProcessor(DTSContainer theValidatedDTS){
		this.theValidatedDTS = theValidatedDTS;
		theValidatedDTS.registerProcessor(PROCESSORNAME,  this);
	}
	
	

	@Override
	public XBRLValidationReport validate() 
	{
		// The compile report is merged first, so definition errors appear even when the root is
		// not an XBRL document.
		XBRLValidationReport result = new XBRLValidationReport(theValidatedDTS);
		if (!bResourcesCompiled)
			result.merge(compileResources());
		else
			result.merge(report);
		
		// Validate the root document if it is an XBRL document
		XMLDocumentURI rooturi = theValidatedDTS.cacheGet(theValidatedDTS.getRootURI());
		// Only an XBRL document root gets its facts checked; any other root adds nothing beyond
		// the compile report.
		if (rooturi instanceof XBRLDocument)
			result.merge(validate((XBRLDocument)rooturi));
		return result;
	}


	@Override
	public XBRLValidationReport validate(XBRLDocument theValidatedDocument) 
	{
		XBRLValidationReport result = new XBRLValidationReport(theValidatedDTS);
		
		if (!bResourcesCompiled)
			result.merge(compileResources());
		else
			result.merge(report);
		
		if (theValidatedDocument instanceof XBRLInstance)
		{
			XBRLInstance theInstance = (XBRLInstance)theValidatedDocument; 
			// Walks the top-level facts of the root node; facts nested in tuples are reached
			// through the recursion in validateFact.
			Iterator<XBRLFact> factsIter = GeneralIterable.asIterator(theInstance.getInstanceRootNode().iterator()).iterator();
			while(factsIter.hasNext()) 
			{
				XBRLFact fact = factsIter.next();
				result.merge(validateFact(fact));
			}
		}
		return result;
	}

	@Override
	public String getName() {
		return PROCESSORNAME;
	}

	@Override
	public String getDescription() {
		return getDescriptionStatic();
	}
	public static String getDescriptionStatic()
	{
		return Messages.getString("ENUMPROCESSOR_TOOLTIP"); //$NON-NLS-1$
	}

	@Override
	public void configure(Properties configurationProperties) {
		// Nothing to do					
	}

	@Override
	public boolean isHidden() {
		return true;	// We don't want this one to show
	}

	/**
	 * Releases the compiled map, the type cache, the report and the container reference, and
	 * resets the compiled flag; nothing here rebuilds them.
	 */
	@Override
	public void clear() throws Throwable {
		if (enumerableConcepts != null) {
			// Clear enums
			for (EnumerationElement mem : enumerableConcepts.values())
				mem.clear();
			enumerableConcepts.clear();
			enumerableConcepts = null;
		}
		if (cacheTypes != null) {
			cacheTypes.clear();
			cacheTypes = null;
		}
		bResourcesCompiled =false;
		report = null;
		
		theValidatedDTS = null;	
		
    }
    
    //---------------------------------------------------------------------------------------
    // Enumeration resource compilation in the DTS
    //---------------------------------------------------------------------------------------
    /**
     * Collects the enumerable concepts of the DTS once and reports their definition errors.
     */
    @Override
    public XBRLValidationReport compileResources() 
    {
    	// If already computed then return existing report (to avoid rebuilding resources)
    	if (bResourcesCompiled)
			return report;   	
    	// Set before the walk, so a call back into compileResources during the loop returns the
    	// report instead of walking the concepts again.
    	bResourcesCompiled = true;
    	
    	// Else create it
		if (report == null)
			report = new XBRLValidationReport(getContainer());
		
		// Every concept of the DTS is offered to checkNewItem, which decides whether it is
		// enumerable and whether its definition is valid.
		Iterator<XMLElementDefinition> iterator = GeneralIterable.asIterator(theValidatedDTS.getConcepts()).iterator();
		while(iterator.hasNext()) 
		{
			XMLElementDefinition item = iterator.next();
			checkNewItem(item);		
		}
		return report;
    }
    
	// a valid domain is any XBRLItem which is not a dimensionItem or hypercubeItem
	public XMLElementDefinition checkValidQNameIsConcept(QName qname) throws ENenumteInvalidDomainError
	{
		// An unknown QName or a concept that is not an item is rejected with the offending QName.
		XMLElementDefinition item = theValidatedDTS.getConcept(qname);
		if (item==null)
			throw new ENenumteInvalidDomainError(qname);
		if (!(item instanceof XBRLItem))
			throw new ENenumteInvalidDomainError(item.getQName());
		
		// The dimension checks run only when a processor named XBRLDimensions is registered in the
		// container.
		XDTProcessor xdtProcessor = (XDTProcessor) theValidatedDTS.getProcessor("XBRLDimensions");	
		// Nothing to do if XDTProcessor is not available
		if (xdtProcessor != null) 
		{
			// Without a dimensionItem concept in the DTS the dimension schemas are not loaded, so
			// the domain is accepted without the hypercube check.
			if (theValidatedDTS.getConcept(XDTProcessor.dimensionItemQName)==null)
				return item;	// Namespace not there maybe
			// The domain is rejected when the dimensionItem or hypercubeItem definition reports
			// being in a substitution group with it.
			if (theValidatedDTS.getConcept(XDTProcessor.dimensionItemQName).isInSubstitutionGroup(item))
							throw new ENenumteInvalidDomainError(qname);
			if (theValidatedDTS.getConcept(XDTProcessor.hypercubeItemQName).isInSubstitutionGroup(item))
							throw new ENenumteInvalidDomainError(qname);
		}
		return item;
	}

	@Override
	public void freeUnnecessary() throws LicenseVerificationException, XBRLValidationException {
		// Free (after validate)
		if (cacheTypes != null) {
			cacheTypes.clear();
			cacheTypes = null;
		}		
	}
    
    public static ExtensibleEnumerationsProcessor create(DTSContainer theValidatedDTS) 
    {
    	// A null container yields null rather than a processor.
    	if (theValidatedDTS==null)
    		return null;
    	
    	ExtensibleEnumerationsProcessor enumProc = (ExtensibleEnumerationsProcessor)theValidatedDTS.getProcessor(PROCESSORNAME);
    	if (enumProc!=null)
    		return enumProc;
    	// The constructor registers the new instance, so a second create on the same container
    	// returns this same object.
    	return new ExtensibleEnumerationsProcessor(theValidatedDTS);
    }

    
	@Override
	public DTSContainer getContainer() {
		return theValidatedDTS;
	}

	public XBRLValidationReport validateFact(XBRLFact fact)
	{
		// For an enumerable item whose value is not in the domain, an ENenumieInvalidFactValue
		// carrying the value and the domain QName is added; for a tuple, the results of its
		// children are merged.
		XBRLValidationReport result = new XBRLValidationReport(fact.getContainer());
		
		if (fact instanceof XBRLFactItem)
		{
			XBRLFactItem factItem = (XBRLFactItem)fact;
			EnumerationElement enam = enumerableConcepts.get(factItem.getNodeName());
			// A non-enumerable item returns null instead of an empty report.
			if (enam==null) 	// Not enumerable
				return null;
			// Nil facts carry no value, so they are never checked against the domain.
			if (!factItem.isNil() && (!enam.contains(factItem.getQNameValue())))
				result.addException(new ENenumieInvalidFactValue(factItem.getQNameValue(), enam.getDomain().getQName())); 
		}
		else if (fact instanceof XBRLFactTuple)
		{
			for (Iterator<XBRLFact> iterFact = ((XBRLFactTuple)fact).iterator() ; iterFact.hasNext() ;)
			{
				XBRLFact theFact = iterFact.next();
				result.merge(validateFact(theFact));
			}
		}
		return result;
	}


	/**
	 * The item overloads reduce to the concept QName.
	 */
	public boolean isEnumerable(XBRLFactItem item)
    {
		return isEnumerable(item.getElementDefinition());
    }

	public boolean isEnumerable(XBRLItem item)
	{
		return isEnumerable(item.getQName());
	}

    public boolean isEnumerable(QName qname)
    {
		// Only this overload compiles on demand, keeping the report in the field.
		if (!bResourcesCompiled)
			report = compileResources();
		return enumerableConcepts.get(qname)!=null;
	}    

    /**
     * Answers from the type hierarchy and caches the answer by type name; for example, a type
     * derived from enumerationItemType is stored as true, and later checks of the same name skip
     * isDerivedFrom.
     */
    public boolean isEnumerable(XBRLXSDTypeDefinition type)
    {
		if (type==null)
		{
			// A null type is logged and treated as not enumerable rather than failing the compile
			// loop.
			log.warn("Element type is null while trying to detect if it is enumerable. Schemas not properly loaded?"); //$NON-NLS-1$
			return false;
		}
		
		// Find out if type is derived from enumeration type
        QName tName = type.getName();

		// Check caches
    	if (cacheTypes==null)
    	{
    		cacheTypes = new HashMap<QName, Boolean>();
    	}
    	Boolean enumerable = cacheTypes.get(tName);
		if (enumerable==null)
		{
			enumerable = type.isDerivedFrom(enumerationItemType);
			cacheTypes.put(tName, enumerable);
		}
		return enumerable;
    }
    
	/**
	 * Returns the domain members allowed for the concept of the fact.
	 * 
	 * @param fact
	 * @return the domain members, or an empty iterator if the concept is not enumerable
	 */
    public Iterator<DomainNode> getEnumerableDomain(XBRLFactItem fact)
	{
    	return getEnumerableDomain(fact.getElementDefinition());
	}

    public Iterator<DomainNode> getEnumerableDomain(XBRLItem item)
    {
    	return getEnumerableDomain(item.getQName());
	}

    public Iterator<DomainNode> getEnumerableDomain(QName qname)
	{
		// A concept that is not enumerable, or a call made before compilation, yields an empty
		// iterator rather than null.
		EnumerationElement theEnum = enumerableConcepts.get(qname);
		if (theEnum != null)
			return theEnum.getChildren();
		else 
			return EmptyIterator.newInstance();
    }
    
    
	/**
	 * Turns a decorated label back into the domain member QName; when the concept is not
	 * enumerable or no label matches, the fact's own QName value is returned.
	 */
	public QNameValue getQNameValueFromDecoratedQName(XBRLFactItem fact, String decoratedQName) 
	{
		EnumerationElement theEnum = enumerableConcepts.get(fact.getNodeName());
		if (theEnum == null)
			return XMLTools.qnameValue(fact.getQNameValue());
		
		QName qname = theEnum.getDomainValueFromLabel(decoratedQName);
		if (qname == null)
			return XMLTools.qnameValue(fact.getQNameValue());
		
		return XMLTools.qnameValue(qname);
	}
    
    /**
     * Registers the concept if its type is an enumeration type, reporting missing or invalid attributes.
     */
	private void checkNewItem(XMLElementDefinition definition) 
	{
		// Also marks compilation as started and creates the report, so the shared state is set
		// even when this runs outside compileResources.
		bResourcesCompiled = true;
		if (report == null)
			report = new XBRLValidationReport(getContainer());
		
		// Concepts whose type is not enumerable are skipped without any error.
		if (!isEnumerable(definition.getType()))
			return;
		
		try {
			QName enumDomainAtt = definition.getAttributeQNameValue(enumDomain);
			if (enumDomainAtt == null)
				throw new ENenumteMissingDomainError(definition.getQName());

			// Throws ENenumteInvalidDomainError for an unknown QName, for a concept that is not an
			// item, or for a dimension or hypercube item.
			XMLElementDefinition item = checkValidQNameIsConcept(enumDomainAtt);
			if (item==null)
			{
				return;
			}

			String linkroleAtt = definition.getAttributeValue(enumLinkrole);
			if (linkroleAtt == null)
				throw new ENenumteMissingLinkRoleError(definition.getQName());

			// Defaults to false when the headUsable attribute is absent.
			boolean headUsable = definition.getAttributeBooleanValue(enumHeadUsable, false);

			EnumerationElement enam = new EnumerationElement(definition, item, linkroleAtt, headUsable);	
			// Keyed by concept QName, so a later definition with the same QName replaces the
			// earlier entry.
			enumerableConcepts.put(definition.getQName(), enam); 
			return;
		}
		catch (ENenumError theError)
		{
			// Each ENenumError raised above goes into the shared report, and its concept is left
			// out of the map.
			report.addException(theError);
			return;
		}
	}
		
	public String getStringValueFromQNameValue(QName qnameval)
	{
		XMLElementDefinition item = getContainer().getConcept(qnameval);
		// The text comes from the shared labels provider for the concept named by the QName value.
		String s =  LabelsProviderInstance.getLabelsProvider().getLabel(item);
		return s;
	}
	
}
