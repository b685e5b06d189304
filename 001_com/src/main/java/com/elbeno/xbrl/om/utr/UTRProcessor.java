/*
 * Checks the units of numeric XBRL facts against the UTR and builds standard units for item types.
 * An initializer, started from the static block, loads the UTR document once when the class is
 * initialised. It selects every /utr/units/unit element and files each UnitEntry in one of two
 * shared static maps: by item-type QName, or by local name only when the entry has no item-type
 * namespace. create hands out one processor per DTSContainer, and the methods that read the maps
 * first wait for loading to end. validateFact walks the fact's schema type up its base types to
 * the first type listed in the UTR, then checks the fact's unit against those entries.
 */
package com.elbeno.xbrl.om.utr;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.DTSContainerPropertiesHelper;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.resolvers.StaticIndependentResolvers;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.utr.errors.UTRValidationException;
import com.elbeno.xbrl.om.utr.errors.UTRValidationInconsistency;
import com.elbeno.xbrl.util.EmptyList;
import com.elbeno.xbrl.util.InitializeInThread;
import com.elbeno.xbrl.util.SequenceIterable;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.type.SchemaType;

public class UTRProcessor implements XBRLPlugInProcessor {

    /**
     * Key under which the processor is registered both globally and in each container; create
     * looks it up to reuse an existing instance.
     */
    public static final String PROCESSORNAME   = "UTR";
    /**
     * Name of a system property that is read once at load time; when it is unset, UTR_OFFICIAL_URL
     * is used.
     */
    public static final String UTR_URL         = "utr-url";
    public static final String UTR_OFFICIAL_URL = "http://www.xbrl.org/utr/utr.xml";
    public static final String UTR_STATUS_TO_CONSIDER = "http://www.reportingstandard.com/UTRProcessor/status-to-consider";
    /**
     * Declared as the default XPath namespace at load time, and used by UnitEntry to find a unit's
     * child elements.
     */
    public static final String UTR_NS = "http://www.xbrl.org/2009/utr";
    public static final String UTR_ERRORS_NS = "http://www.xbrl.org/2009/utr/errors";
    /**
     * Container this instance serves; set by the constructor and nulled by clear.
     */
    private DTSContainer dts;
    
    // The definitions for every element found in the UTR
    private static Map<QName, List<UnitEntry>> htUnitsByType = new HashMap<QName, List<UnitEntry>>();
    /**
     * Holds entries whose nsItemType is empty, keyed by local name. findType consults it only
     * after the namespaced map misses, so a type in any namespace with the same local name matches
     * these entries.
     */
    private static Map<String, List<UnitEntry>> htUnitsByTypeNoNS = new HashMap<String, List<UnitEntry>>();

    /** Set by the initializer when the UTR could not be loaded; null after a successful load. */
    private static volatile Exception initializationError;

    /**
     * Refreshed by readMode on each validate call, from a property that defaults to true.
     * validateFact uses the last value read, or true if validate has not run yet.
     */
    private boolean asInconsistency = true;
    
    /**
     * UnitEntry turns each unit's status text into one of these constants with valueOf, so the
     * text must equal a constant name exactly.
     */
    public static enum Status {
        RR,
        ACK,
        PROPOSED,
        NIE,
        CR,
        REC
    }
    
    /**
     * The static block calls start on this object; validateFact, getUnitFromType, filterUnit and
     * the licence-failure path call waitInitialization before touching the maps.
     */
    private static final InitializeInThread intializationStatus = new InitializeInThread(new InitializeInThread.Initializable() {
        
        @Override
        public void initialize() {
          prepareProcessorInASeparateThread();
        }
        
        /**
         * Prepares the processor in a separated thread.
         */
        private void prepareProcessorInASeparateThread() {
            String utrUrl = System.getProperty(UTR_URL, UTR_OFFICIAL_URL);
            try {
                Processor processor = XMLTools.newProcessor(false);

                XPathCompiler compiler = processor.newXPathCompiler();
                // An empty prefix makes the unprefixed steps in the path below match elements in
                // UTR_NS.
                compiler.declareNamespace("", UTR_NS);
                XPathExecutable xso = compiler.compile("/utr/units/unit");
                processor.getUnderlyingConfiguration().setURIResolver(StaticIndependentResolvers.getStaticResolver());
                
                // We first try to access to the URL for the UTR
                Source utrFile = StaticIndependentResolvers.getStaticResolver().resolve(utrUrl, null);
                XdmNode utr = XMLTools.newDocumentBuilder(processor, XBRLDocument.getTreeModel(), null).build(utrFile);
                NodeInfo utrNodeInfo = utr.getUnderlyingNode();
                // Line numbering is removed only when the tree is the linked-tree DocumentImpl;
                // other tree models are used as built.
                if (utrNodeInfo instanceof DocumentImpl) {
                    XMLTools.removeLineNumbering((DocumentImpl) utrNodeInfo);
                }
                
                XPathSelector selection = xso.load();
                selection.setContextItem(utr);
                
                XdmValue units = selection.evaluate();

                // Each unit element becomes one UnitEntry, appended in document order to its list.
                for (XdmItem item : new SequenceIterable(units)) {
                    XdmNode utrUnitNode = (XdmNode) item;
                    addNewUtrUnitEntry(new UnitEntry(utrUnitNode));
                }  

            } catch (TransformerException e) {
                initializationError = e;
                e.printStackTrace();
            } catch (SaxonApiException e) {
                initializationError = e;
                e.printStackTrace();
            }
        }
        
        /**
         * Adds a new UTR entry to the valid UTR units
         * @param entry
         */
        private void addNewUtrUnitEntry(UnitEntry entry) {
            // An empty nsItemType yields a QName with an empty namespace URI, which routes the
            // entry to the local-name map. For example, nsItemType "" with itemType "fooItemType"
            // is filed under the key "fooItemType".
            QName unitname = entry.getItemType();
            if (unitname.getNamespaceURI().isEmpty()) {
                List<UnitEntry> elements = htUnitsByTypeNoNS.get(unitname.getLocalPart());
                if (elements == null) {
                    elements = new LinkedList<UnitEntry>();
                    htUnitsByTypeNoNS.put(unitname.getLocalPart(), elements);
                }
                elements.add(entry);
                
            } else {
                List<UnitEntry> elements = htUnitsByType.get(unitname);
                if (elements == null) {
                    elements = new LinkedList<UnitEntry>();
                    htUnitsByType.put(unitname, elements);
                }
                elements.add(entry);
            }    
        }
        
    });
    
    static {
        intializationStatus.start();
    }
    
    
    
    /**
     * Checks the licence first. On refusal it waits for loading to finish and then empties both
     * shared maps before rethrowing, so registry data loaded by the initializer does not stay in
     * memory.
     */
    private UTRProcessor(DTSContainer dts) throws LicenseVerificationException {
        try {
            Platform.getVerifier().verifyFeature("XBRL21",
                    "The supplied license does not support UTR validation. Contact Reporting Estandar S.L. sales at http://www.reportingstandard.com");
        } catch (LicenseVerificationException e) {
            try {
                intializationStatus.waitInitialization(); // We restore the
                                                          // cleanliness of the
                                                          // machine
            } catch (InterruptedException e1) {
            }
            htUnitsByType.clear();
            htUnitsByTypeNoNS.clear();
            throw e;
        }
        // Global registration of the name and property happens only for the first processor
        // created; later ones only register with their own container.
        if (!DTSContainerPropertiesHelper.isProcessorRegistered(PROCESSORNAME)) {
            registerProcessorStatic();
        }
        this.dts = dts;
        dts.registerProcessor(PROCESSORNAME, this);
    }
    
    /**
     * Registers the processor name and labels, plus the utr-inconsistency property that readMode
     * reads.
     */
    public static void registerProcessorStatic() {
        DTSContainerPropertiesHelper.registerProcessor(PROCESSORNAME, Messages.getString("UTRPROCESSORNAMEONGUIS"), Messages.getString("UTRPROCESSORNAMEONGUIS_TOOLTIP"), new String[] {"XBRL21Core"});
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/properties/utr-inconsistency", Messages.getString("UTR_REPORT_AS_INCONSISTENCY"), Messages.getString("UTR_REPORT_AS_INCONSISTENCY_TOOLTIP"), "true", "true", "false");
     }

    /* (non-Javadoc)
     * @see com.elbeno.xbrl.om.XBRLProcessor#validate()
     */
    @Override
    public XBRLValidationReport validate() {
        // Validates the root document taken from the container cache; if that entry is absent, the
        // overload below returns null.
        readMode();
        return validate((XBRLDocument) dts.cacheGet(dts.getRootURI())); 
    }

    /* (non-Javadoc)
     * @see com.elbeno.xbrl.om.XBRLProcessor#validate(com.elbeno.xbrl.om.XBRLDocument)
     */
    @Override
    public XBRLValidationReport validate(XBRLDocument document) {
        // A null document gives a null report, not an empty one.
        readMode();
        if (document != null) {
            return document.validate(this);
        }
        return null;
    }

    private void readMode() {
        // A missing property counts as "true"; any text other than "true" (ignoring case) turns
        // inconsistency mode off, as Boolean.parseBoolean does.
        this.asInconsistency = Boolean.parseBoolean(getContainer().getProperties().getProperty("http://www.reportingstandard.com/properties/utr-inconsistency", "true"));
    }

    @Override
    public DTSContainer getContainer() {
        return dts;
    }

    /**
     * Validates that the signature of an instance fact. This validation only checks for the unit coherence.
     * @param factNumeric
     * @return
     */
    public XBRLValidationReport validateFact(XBRLFactNumeric factNumeric) {
        // Blocks until the UTR has loaded. An interrupt or a failed load becomes a RuntimeException.
        try {
            intializationStatus.waitInitialization();
        } catch (InterruptedException e) {
            throw new RuntimeException("Errors during the processor initialization", e);
        }
        // A failed load is reported here on every call, not only on the first.
        if (initializationError != null) {
            throw new RuntimeException("Errors during the processor initialization", initializationError);
        }
        XBRLValidationReport validation = new XBRLValidationReport(factNumeric.getContainer());
        // Never null: the result is empty when no type in the fact's base-type chain is listed,
        // and then the fact passes with an empty report.
        List<UnitEntry> sameType = mostSpecificTypePresentInTheUTR(factNumeric);
        
        if (sameType != null && !sameType.isEmpty()) {
            if (!factToUTRMatch(factNumeric, sameType)) {
                
                if (asInconsistency) {
                    validation.addInconsistency(new UTRValidationInconsistency(factNumeric, sameType));
                } else {
                    validation.addException(new UTRValidationException(factNumeric, sameType));
                }
                
            }
        }
        return validation;
    }

    /**
     * @param factNumeric
     * @param sameType
     * @return
     */
    private boolean factToUTRMatch(XBRLFactNumeric factNumeric, List<UnitEntry> sameType) {
        // Only the fact's unit is compared; the fact's value plays no part.
        return unitToTypeMatch(factNumeric.getUnit(), sameType);
    }

    /**
     * @param unit
     * @param sameType
     * @return
     */
    private boolean unitToTypeMatch(XBRLUnit unit, List<UnitEntry> sameType) {
        // Without a divide element, the unit must have exactly one numerator measure that matches
        // an entry, so a product of several measures fails. With a divide element,
        // divisionToTypeMatch decides.
        if (unit.getElement(XBRLUnit.divideQNameNode) == null) { // Not a division
            if (unit.getNumerator().size() == 1) { // A single measure
                if (measureToTypeMatch(unit.getNumerator().iterator().next(), sameType)) {
                    return true;
                }
            }
            
            return false;
        } else {
            if (divisionToTypeMatch(unit, sameType)) {
                return true;
            }
            
            return false;
        }
    }

    /**
     * @param unit
     * @param sameType
     * @return
     */
    private boolean divisionToTypeMatch(XBRLUnit unit, List<UnitEntry> sameType) {
        // Uses only the first entry of sameType. Its numerator and denominator item types are
        // looked up in the UTR, and the unit's single measures must match the entries listed for
        // them. For example, if that entry names numerator type N and denominator type D, the unit
        // a/b passes when a is a unitId listed under N and b one listed under D. A side whose item
        // type is not in the UTR is accepted as it is.
        if (unit.getNumerator().size() == 1) {
            QName numerator = unit.getNumerator().iterator().next();
            List<UnitEntry> typeNumerator = findType(sameType.get(0).getNumerator());
            if (typeNumerator != null && !typeNumerator.isEmpty()) {
                if (measureToTypeMatch(numerator, typeNumerator)) {
                    // We continue
                } else {
                    return false;
                }
            }
            // If no type is found the numerator is accepted
        } else {
            return false;
        }
        
        // A denominator with zero or several measures fails, just as the numerator does above.
        if (unit.getDenominator().size() == 1) {
            QName denominatorQName = unit.getDenominator().iterator().next();
            List<UnitEntry> typeNumerator = findType(sameType.get(0).getDenominator());
            if (typeNumerator != null && !typeNumerator.isEmpty()) {
                if (measureToTypeMatch(denominatorQName, typeNumerator)) {
                    // We continue
                } else {
                    return false;
                }
            }
            // If no type is found the denominator is accepted
        } else {
            return false;
        }
        
        // If we are here it means everything has been validated and everything matches
        return true;
    }

    /**
     * @param unit
     * @param sameType
     * @return
     */
    private boolean measureToTypeMatch(QName unit, List<UnitEntry> sameType) {
        return measureMatch(unit, sameType);
    }

    /**
     * Compares the measure's local name with unitId. An entry with an empty nsUnit accepts the
     * measure in any namespace; otherwise the namespaces must be equal. For example, {ns}EUR
     * matches unitId "EUR" when nsUnit is "" or ns.
     */
    private boolean measureMatch(QName measure, List<UnitEntry> types) {
        for (UnitEntry e : types) {
            if (measure.getLocalPart().equals(e.getUnitID())) {
                if ("".equals(e.getUnitNS())) {
                    return true;
                } else if (measure.getNamespaceURI().equals(e.getUnitNS())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the definition in the UTR of the most specific ancestor-type of the fact.
     * The most specific type is defined as a type that is present in the UTR and is the most 
     * specific ancestor of the fact type.
     * @param fact
     * @return
     */
    private List<UnitEntry> mostSpecificTypePresentInTheUTR(XBRLFactNumeric fact) {
        return mostSpecificAncestorInTheUTR(fact);
    }

    /**
     * Obtains the most specific ancestor of the item that is found in the UTR
     * @param type
     * @return
     */
    private List<UnitEntry> mostSpecificAncestorInTheUTR(XBRLFactNumeric type) {
        // Starts from the XSD schema type of the fact's concept definition.
        return findTypeRecursive(type.getElementDefinition().getType().getXSDType(), type);
    }

    /**
     * Walks base types until one is listed, and returns the first hit. A null type or an unnamed
     * (anonymous) type stops the walk with an empty list, even if further base types would be
     * listed. For example, a named type T derived from a listed type B returns B's entries when T
     * itself is not listed.
     */
    private List<UnitEntry> findTypeRecursive(SchemaType type, XBRLFactNumeric s) {
        if (type == null || type.getName() == null) {
            return EmptyList.newInstance();
        }
        
        List<UnitEntry> t = findType(new QName(type.getTargetNamespace(), type.getName()));
        if (t != null && !t.isEmpty()) {
            return t;
        }
        return findTypeRecursive(type.getBaseType(), s);
    }

    /**
     * Returns the list of definitions found in the UTR for the given type
     * @param type
     * @return
     */
    private List<UnitEntry> findType(QName type) { 
        // Never returns null. Stored lists always hold at least one entry, because each list is
        // created just before an entry is added to it. A namespaced QName that misses the first
        // map still matches entries filed under its local name.
        List<UnitEntry> l = htUnitsByType.get(type);
        if (l != null) {
            return l;
        }
        l = htUnitsByTypeNoNS.get(type.getLocalPart());
        if (l != null) {
            return l;
        }
        return EmptyList.newInstance();
    }

    @Override
    public String getName() {
        return PROCESSORNAME;
    }
    
    /**
     * @return
     */
    @Override
    public String getDescription() {
        return getDescriptionStatic();
    }

    @Override
    public void configure(Properties properties) {
    }

    /**
     * A null container gives null. The processor already registered in the container is reused, so
     * only the first call per container runs the constructor and its licence check.
     */
    public static UTRProcessor create(DTSContainer dts) throws LicenseVerificationException {
        if (dts == null) {
            return null;
        } else {
            UTRProcessor processor = (UTRProcessor) dts.getProcessor(UTRProcessor.PROCESSORNAME);
            if (processor != null) {
                return processor;
            } else {
                return new UTRProcessor(dts);
            }
        }
    }

    @Override
    public void clear() {
        // After this, getContainer returns null; validate must not be called again, since readMode
        // reads the container's properties.
        dts = null;
    }
    
    public static String getDescriptionStatic() {
        return Messages.getString("UTRPROCESSORNAMEONGUIS_TOOLTIP");
    }

    /**
     * Gets the standard unit for the fact
     * @param item
     * @param unitID
     * @return
     */
    public XBRLUnit getUnit(XBRLItem item, QName unitID) {
        // Uses the item's own XSD type with no base-type walk, unlike validateFact; the result is
        // null when that type is not listed.
        SchemaType type = item.getType().getXSDType();
        return getUnitFromType(new QName(type.getTargetNamespace(), type.getName()), item.getContainer(), unitID);
    }

    /**
     * Returns the standard unit for a given type
     * @param type
     * @param container
     * @param unitID
     */
    private XBRLUnit getUnitFromType(QName type, DTSContainer container, QName unitID) {
        try {
            intializationStatus.waitInitialization();
        } catch (InterruptedException e) {
            throw new RuntimeException("Errors during the processor initialization", e);
        }
        // Same lookup order as findType, but a miss gives null rather than an empty list.
        List<UnitEntry> list = htUnitsByType.get(type);
        if (list != null && !list.isEmpty()) {
            return generateXBRLUnit(container, list, unitID);
        } else {
            list = htUnitsByTypeNoNS.get(type.getLocalPart());
            if (list != null && !list.isEmpty()) {
                return generateXBRLUnit(container, list, unitID);
            }
        }
        return null;
    }

    /**
     * With one entry, that entry's unit is returned. With several, the first unit that is a single
     * measure equal to unitID with an empty denominator is returned; failing that, the unit of the
     * first entry. For example, entries for EUR and USD with unitID {ns}USD give the USD unit,
     * provided the USD entry's unit is that QName.
     */
    private XBRLUnit generateXBRLUnit(DTSContainer container, List<UnitEntry> list, QName unitID) {
        if (list.size() == 1) {
            return getXBRLUnitForUnitEntry(list.get(0), container, unitID);
        } else {
            XBRLUnit first = null;
            for (UnitEntry e : list) {
                XBRLUnit unit = getXBRLUnitForUnitEntry(e, container, unitID);
                if (unit.getDenominator().isEmpty() && !unit.getNumerator().isEmpty() && unit.getNumerator().iterator().next().equals(unitID)) {
                    return unit;
                }
                if (first == null) {
                    first = unit;
                }
            }
            return first;
        }
    }

    /**
     * A complete entry becomes the single measure nsUnit:unitId. A division entry turns its
     * numerator and denominator item types into measures through filterUnit, which recurses back
     * through generateXBRLUnit, so nested division types resolve level by level with the same
     * unitID.
     */
    private XBRLUnit getXBRLUnitForUnitEntry(UnitEntry e, DTSContainer container, QName unitID) {
        List<QName> numerator = new LinkedList<QName>();
        List<QName> denominator = null;
        if (e.isComplete()) {
            numerator.add(e.getUnit());
        } else {
            numerator.add(filterUnit(e.getNumerator(), container, unitID));
            if (e.isDivision()) {
                denominator = new LinkedList<QName>();
                denominator.add(filterUnit(e.getDenominator(), container, unitID));
            }
        }
        return new XBRLUnit(container, numerator, denominator);
    }

    /**
     * Reduces an item type to one measure: the first numerator measure of the unit built for that
     * type. The result is null when the type is not listed.
     */
    private QName filterUnit(QName type, DTSContainer container, QName unitID) {
        try {
            intializationStatus.waitInitialization();
        } catch (InterruptedException e) {
            throw new RuntimeException("Errors during the processor initialization", e);
        }
        List<UnitEntry> list = htUnitsByType.get(type);
        if (list != null && !list.isEmpty()) {
            return generateXBRLUnit(container, list, unitID).getNumerator().iterator().next();
        } else {
            list = htUnitsByTypeNoNS.get(type.getLocalPart());
            if (list != null && !list.isEmpty()) {
                return generateXBRLUnit(container, list, unitID).getNumerator().iterator().next();
            }
        }
        return null;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

}
