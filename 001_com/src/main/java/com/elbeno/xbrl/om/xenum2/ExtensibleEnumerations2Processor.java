package com.elbeno.xbrl.om.xenum2;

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
import com.elbeno.xbrl.om.xenum2.errors.ENenum2Error;
import com.elbeno.xbrl.om.xenum2.errors.ENenum2ieInvalidEnumerationSetOrder;
import com.elbeno.xbrl.om.xenum2.errors.ENenum2teInvalidDomainError;
import com.elbeno.xbrl.om.xenum2.errors.ENenum2teMissingDomainError;
import com.elbeno.xbrl.om.xenum2.errors.ENenum2teMissingLinkRoleError;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import net.sf.saxon.value.QNameValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExtensibleEnumerations2Processor implements XBRLCompilableProcessor
{
	private static final Logger log = LogManager.getLogger(ExtensibleEnumerations2Processor.class);

	public static final String PROCESSORNAME = "ExtensibleEnumerations2";

	public static final String enum2NS = "http://xbrl.org/2020/extensible-enumerations-2.0"; //$NON-NLS-1$
	public static final String enum2Pfx = "enum2"; //$NON-NLS-1$

	public static final String enum2teNS = "http://xbrl.org/2020/extensible-enumerations-2.0/taxonomy-errors"; //$NON-NLS-1$
	public static final String enum2tePfx = "enum2te"; //$NON-NLS-1$
	public static final String enum2ieNS = "http://xbrl.org/2020/extensible-enumerations-2.0/instance-errors"; //$NON-NLS-1$
	public static final String enum2iePfx = "enum2ie"; //$NON-NLS-1$

	public static final QName enumerationItemType = new QName(enum2NS, "enumerationItemType", enum2Pfx); //$NON-NLS-1$
	public static final QName enumerationSetItemType = new QName(enum2NS, "enumerationSetItemType", enum2Pfx); //$NON-NLS-1$

	public static final QName enum2Domain = new QName(enum2NS, "domain", enum2Pfx); //$NON-NLS-1$
	public static final QName enum2Linkrole = new QName(enum2NS, "linkrole", enum2Pfx); //$NON-NLS-1$
	public static final QName enum2HeadUsable = new QName(enum2NS, "headUsable", enum2Pfx); //$NON-NLS-1$

	/**
	 * The validated {@link DTSContainer}
	 */
	private DTSContainer theValidatedDTS;

	private boolean bResourcesCompiled = false;

	// stores all the concepts that we know to be enumerable ...
	private Map<QName, EnumerationElement> enumerableConcepts = new HashMap<QName, EnumerationElement>();

	// store any fatal errors that we have detected when processing the schemas
	// at the compilation stage (before validate has been called or any valuable information is available)
	// normally this is a dts issues that we have detected when parsing the definition
	private XBRLValidationReport report = null;

	private HashMap<QName,Enum2Type> cacheTypes = null;

	public static void registerProcessorStatic()
	{
	}

	private ExtensibleEnumerations2Processor(DTSContainer theValidatedDTS) {
		super();
		this.theValidatedDTS = theValidatedDTS;
		// Self-registration under PROCESSORNAME lets create() return this same instance for the
		// container on later calls.
		theValidatedDTS.registerProcessor(PROCESSORNAME, this);
	}

	/**
	 * Executes a global validation of the specified DTS
	 */
	@Override
	public XBRLValidationReport validate()
	{
		// we make sure all the resources are compiled ...
		if (!bResourcesCompiled)
			compileResources();

		XBRLValidationReport report = new XBRLValidationReport(theValidatedDTS);

		// if the root document is an XBRLInstance, then we validate it, if not
		// just return the report
		XMLDocumentURI uri = this.theValidatedDTS.cacheGet(this.theValidatedDTS.getRootURI());
		// When the root is a document, validate(doc) already merges the compile-time report.
		// Merging it here as well would report those issues twice.
		if (uri instanceof XBRLDocument)
		{
			XBRLDocument doc = (XBRLDocument)uri;
			// we validate that document ...
			report.merge(validate(doc));
		}
		else
		{
			// we merge here any issues arisen at compile time ...
			report.merge(this.report);
		}

		return report;
	}

	@Override
	public XBRLValidationReport validate(XBRLDocument doc)
	{
		// we make sure all the resources are compiled ...
		if (!bResourcesCompiled)
			compileResources();

		XBRLValidationReport report = new XBRLValidationReport(theValidatedDTS);

		// we merge here any issues arisen at compile time ...
		report.merge(this.report);


		// Only instances have their facts checked. For any other document the result holds just
		// the compile-time issues.
		if (doc instanceof XBRLInstance)
		{
			// we check all facts in the instance ...
			for (XBRLFact fact : GeneralIterable.asIterator(((XBRLInstance)doc).getInstanceRootNode().iterator()))
			{
				report.merge(validateFact(fact));
			}
		}


		return report;
	}

	@Override
	public String getName()
	{
		return PROCESSORNAME;
	}

	@Override
	public String getDescription()
	{
		return getDescriptionStatic();
	}

	public static String getDescriptionStatic()
	{
		return Messages.getString("ENUMPROCESSOR_TOOLTIP"); //$NON-NLS-1$
	}

	@Override
	public void configure(Properties props) {
	}

	@Override
	public boolean isHidden() {
		return true;
	}

	@Override
	public void clear() throws Throwable
	{
		// Each enumeration element is cleared before the map is dropped. The compile flag is then
		// reset so that the container reference is released together with the other state.
		if (enumerableConcepts!=null) {
			for (EnumerationElement e : enumerableConcepts.values())
				e.clear();
			enumerableConcepts.clear();
			enumerableConcepts = null;
		}
		if (cacheTypes != null)
		{
			cacheTypes.clear();
			cacheTypes = null;
		}

		bResourcesCompiled = false;
		report = null;
		theValidatedDTS = null;
	}

	/**
	 * Performs the enumeration num:item processing over the DTS
	 */
	@Override
	public XBRLValidationReport compileResources()
	{
		if (bResourcesCompiled)
			return report;

		// The flag is set before the loop, so any later call returns the same report without
		// walking the concepts again.
		bResourcesCompiled = true;

		if (report == null)
			report = new XBRLValidationReport(theValidatedDTS);

		for (XMLElementDefinition elmt : GeneralIterable.asIterator(theValidatedDTS.getConcepts()))
		{
			checkNewItem(elmt);
		}

		return report;
	}

	public XMLElementDefinition checkValidQNameIsConcept(QName qname) throws ENenum2teInvalidDomainError
	{
		XMLElementDefinition el = theValidatedDTS.getConcept(qname);
		if (el==null)
			throw new ENenum2teInvalidDomainError(qname);

		// A domain must be an item concept, so tuples and other element kinds are rejected with an
		// invalid-domain error.
		if (!(el instanceof XBRLItem))
			throw new ENenum2teInvalidDomainError(el.getQName());

		// if it is possible an item, we check it does not belong to the hypercube/dimension substitution groups
		// this check holds only if the XBRL dimensions processor has been already invoked
		XDTProcessor pXBRLDims = (XDTProcessor) theValidatedDTS.getProcessor("XBRLDimensions"); //$NON-NLS-1$
		if (pXBRLDims != null)
		{
			// If the DTS has no dimension item concept, the method returns the concept at once and
			// also skips the hypercube check.
			if (theValidatedDTS.getConcept(XDTProcessor.dimensionItemQName)==null)
				return el;

			// This check runs only when the XBRLDimensions processor is already registered on the
			// container. Otherwise any item is accepted as a domain.
			if (theValidatedDTS.getConcept(XDTProcessor.dimensionItemQName).isInSubstitutionGroup(el))
				throw new ENenum2teInvalidDomainError(qname);
			if (theValidatedDTS.getConcept(XDTProcessor.hypercubeItemQName).isInSubstitutionGroup(el))
				throw new ENenum2teInvalidDomainError(qname);
		}

		return el;
	}

	@Override
	public void freeUnnecessary() throws LicenseVerificationException, XBRLValidationException
	{
		// Only the type cache is released here. The enumerable concepts are kept because
		// validation and domain lookups still need them.
		if (cacheTypes != null)
		{
			cacheTypes.clear();
			cacheTypes = null;
		}
		
	}

	public static ExtensibleEnumerations2Processor create(DTSContainer theValidatedDTS)
	{
		if (theValidatedDTS == null) return null;
		// This reuses the processor already registered on the container, so there is one instance
		// per DTS.
		ExtensibleEnumerations2Processor pEnums = (ExtensibleEnumerations2Processor) theValidatedDTS.getProcessor(PROCESSORNAME);
		if (pEnums != null) return pEnums;

		return new ExtensibleEnumerations2Processor(theValidatedDTS);
	}

	@Override
	public DTSContainer getContainer()
	{
		return theValidatedDTS;
	}

	/**
	 * Validates that the content of a fact meets the rules for being considered
	 * an enumeration fact.
	 *
	 * @param theFact	a {@link XBRLFact} which will be checked for being enumeration
	 * @return a {@link XBRLValidationReport} of all errors detected during the processing
	 */
	public XBRLValidationReport validateFact(XBRLFact theFact)
	{
		XBRLValidationReport report = new XBRLValidationReport(theFact.getContainer());

		if (theFact instanceof XBRLFactItem)
		{
			XBRLFactItem fact = (XBRLFactItem) theFact;
    		// check if the concept is enumerable first, otherwise just exit ...
    		EnumerationElement enumConcept = this.enumerableConcepts.get(fact.getNodeName());
    		// For a concept that is not enumerable, this returns null rather than an empty report,
    		// so callers merging the result must accept null.
    		if (enumConcept == null) return null;

    		// Nil facts carry no value, so they are not parsed or checked against the domain.
    		if (!fact.isNil())
    		{
        		try
        		{
            		// we now attempt to parse the values of the enumerated element ...
        			enumConcept.validateContainsAll(parseValues(fact.getStringValue()));
        		}
        		catch(ENenum2Error e)
        		{
        			report.addException(e);
        		}
    		}
		}
		else if (theFact instanceof XBRLFactTuple)
		{
			// we look as recorsively for enumerations...
			for (XBRLFact fact : GeneralIterable.asIterator(((XBRLFactTuple) theFact).iterator()))
				report.merge(validateFact(fact));
		}

		return report;
	}

	public Collection<QName> parseValues(String strValues) throws ENenum2Error
	{
		// we store here the actual enumerations parsed
		LinkedList<QName> theEnumSet = new LinkedList<QName>();

		// we split each String according to spaces
		StringTokenizer st = new StringTokenizer(strValues);
		// we store the last String we have parsed to check if they are in ascending order
		String last = null;
		QName lastQName = null;
		while(st.hasMoreTokens())
		{
			// Prefix:VALUE
			String strEnum = st.nextToken();
			QName qName = XMLTools.enumStringToQName(strEnum);

			// we check their are in ascending order
			if (lastQName != null)
			{
				// Order is checked on the raw token text, not on the resolved QName, so the prefix
				// takes part in the comparison. For example, "b:x a:y" is rejected because "b:x"
				// sorts after "a:y". Equal tokens compare as 0 and pass, so repeated values are
				// not rejected here.
				if (last.compareTo(strEnum) > 0)
				{
					LinkedList<QName> values = new LinkedList<QName>();
					values.add(lastQName);
					values.add(qName);

					// Parsing stops at the first out-of-order pair, so at most one order error is
					// reported per fact, naming only those two values.
					throw new ENenum2ieInvalidEnumerationSetOrder(values);
				}
			}

			// we add the QName to the enumeration set
			theEnumSet.add(qName);

			lastQName = qName;
			last = strEnum;
		}

		return theEnumSet;
	}

	/**
	 * Gets the type of the vased on the specified {@link XBRLFactItem}.
	 *
	 * @param fact the fact we want to know if it encapsulates and enumeration value
	 * @return the {@link Enum2Type} of the fact.
	 */
	public Enum2Type isEnumerable(XBRLFactItem fact)
	{
		return isEnumerable(fact.getElementDefinition());
	}

	public Enum2Type isEnumerable(XMLElementDefinition elm)
	{
		return isEnumerable(elm.getQName());
	}

	/**
	 * Gets the type of element (if any) which is being aplied to the element with the specified qualifiedName
	 *
	 * @param qName the qualified name of the element
	 * @return a {@link Enum2Type}
	 */
	public Enum2Type isEnumerable(QName qName)
	{
		// Lookups are only meaningful after the concepts have been scanned, so compilation is
		// forced on first use.
		if (!bResourcesCompiled)
			report = compileResources();

		EnumerationElement elmt = this.enumerableConcepts.get(qName);
		if (elmt != null)
		{
			return elmt.getType();
		}

		return Enum2Type.NONE;
	}

	public Enum2Type isEnumerable(XBRLXSDTypeDefinition elmTypeDef)
	{
		if (elmTypeDef == null)
		{
			log.warn("Element type is null while trying to detect if it is enumerable. Schemas not properly loaded?"); //$NON-NLS-1$
			return Enum2Type.NONE;
		}

		QName qN = elmTypeDef.getName();

		// we check if we already know about this type, in order to save time
		if (cacheTypes==null)
			cacheTypes = new HashMap<QName, Enum2Type>();

		Enum2Type type = cacheTypes.get(qN);

		// Results are cached by type name, including NONE. After freeUnnecessary drops the cache,
		// it is rebuilt lazily on the next call.
		if (type == null)
		{
			type = Enum2Type.NONE;
			// enumerationItemType is tested first, so a type derived from both base types is
			// classed as SINGLE.
			if (elmTypeDef.isDerivedFrom(enumerationItemType))
			{
				type = Enum2Type.SINGLE;
			}
			else if (elmTypeDef.isDerivedFrom(enumerationSetItemType))
			{
				type = Enum2Type.SET;
			}

			// we add it to the cache of known types ...
			cacheTypes.put(qN, type);
		}
		return type;
	}

	/**
	 * Fetches the enumerable domain based on the specified {@link XBRLFactItem}. If the fact is not
	 * enumerable then it will return an empty iterator.
	 *
	 * @param fact the {@link XBRLFactItem} for which we want to get its enumeration domain
	 * @return an {@link Iterator} of the {@link DomainNode} for the specified which may be empty if the fact is not enumerable
	 * or does not have contain any {@link DomainNode} in the domain.
	 */
	public Iterator<DomainNode> getEnumerableDomain(XBRLFactItem fact)
	{
		return getEnumerableDomain(fact.getElementDefinition());
	}

	/**
	 * Fetches the enumerable domain based on the specified {@link XBRLItem}. If the item is not
	 * enumerable then it will return an empty iterator.
	 *
	 * @param element the {@link XBRLItem} for which we want to get its enumeration domain
	 * @return an {@link Iterator} of the {@link DomainNode} for the specified which may be empty if the item is not enumerable
	 * or does not have contain any {@link DomainNode} in the domain.
	 */
	public Iterator<DomainNode> getEnumerableDomain(XBRLItem element)
	{
		return getEnumerableDomain(element.getQName());
	}

	/**
	 *
	 * Fetches the enumerable domain based on the QName. If the QName correspond to a non enumerable element
	 * then it will return an empty iterator.
	 *
	 * @param qn the {@link QName} of the element for which we want to get its enumeration domain
	 * @return an {@link Iterator} of the {@link DomainNode} for the specified which may be empty if the element is not enumerable
	 * or does not have contain any {@link DomainNode} in the domain.
	 */
	public Iterator<DomainNode> getEnumerableDomain(QName qn)
	{
		EnumerationElement enumElmt = this.enumerableConcepts.get(qn);
		if (enumElmt != null)
			return enumElmt.getChildren();

		return EmptyIterator.newInstance();
	}

	/**
	 * Gives the actual QName value of a QName associated with an enumeration
	 * given its label.
	 *
	 * @param f the {@link XBRLFactItem} holding the enumeration value
	 * @param strLabel the enumeration label
	 * @return the {@link QNameValue} corresponding to the decorated QName assocaited to this enum
	 * or the original QNameValue if this could not be found
	 */
	public QNameValue getQNameValueFromDecoratedQName(XBRLFactItem f, String strLabel)
	{
		EnumerationElement enumConcept = this.enumerableConcepts.get(f.getNodeName());
		if (enumConcept != null)
		{
			QName qn = enumConcept.getDomainValueFromLabel(strLabel);
			if (qn != null)
				return XMLTools.qnameValue(qn);
		}

		// otherwise we return just the same because it may be a munshaped return value
		// (that when called to "toString" it will display the same QName
		return XMLTools.qnameValue(f.getQNameValue());
	}

	/**
	 * Checks if the specified element in the DTS is an enumeration item.
	 *
	 * @param elmt the element definition to check
	 */
	private void checkNewItem(XMLElementDefinition elmt)
	{
		// if the enumeration report has not been instantiated we do it now ...
		if (report==null)
			report = new XBRLValidationReport(getContainer());

		// if the element is not enumerable, then we simply return
		Enum2Type bEnumerable = isEnumerable(elmt.getType());
		if (bEnumerable == Enum2Type.NONE)
			return;

		//
		// we are dealing with an enumeration/enumeration set! - we process it
		//
		try
		{
			// we check that the element contains a domain attribute ...
			QName domainQName = elmt.getAttributeQNameValue(enum2Domain);
			if (domainQName == null)
				throw new ENenum2teMissingDomainError(elmt.getQName());

			// the domain does not exist ...
			XMLElementDefinition dom = checkValidQNameIsConcept(domainQName);
			if (dom == null)
				return;

			// we read the linkrole
			String linkrole = elmt.getAttributeValue(enum2Linkrole);
        	if (linkrole == null)
        		throw new ENenum2teMissingLinkRoleError(elmt.getQName());

        	// headUsable defaults to false when the attribute is absent.
        	boolean bHeadUsable = elmt.getAttributeBooleanValue(enum2HeadUsable, false);

			// we register the element as an enumerable concept
       		 enumerableConcepts.put(elmt.getQName(), new EnumerationElement(elmt, bEnumerable, dom, linkrole, bHeadUsable));
		}
		catch(ENenum2Error e)
		{
			// Taxonomy errors are collected in the compile-time report rather than thrown, so one
			// bad concept does not stop the others from being processed.
			report.addException(e);
		}

	}

	/**
	 * Returns the best string value possible from the QName value.
	 *
	 * @param qname the fully qualified {@link QName} to be translated
	 * @return the label of the concept with the specified QName
	 */
	public String getStringValueFromQNameValue(QName qname)
	{
		XMLElementDefinition eltEnum = this.getContainer().getConcept(qname);

		String value = LabelsProviderInstance.getLabelsProvider().getLabel(eltEnum);
		return value;
	}
}
