/*
 * Validates XBRL Dimensions for a DTS and its instance documents, and answers dimensional queries
 * for other code. A lazy first step, validation_step1, does the DTS-level work. It scans concept
 * declarations for hypercube and dimension items and walks every definition base through loadBase
 * in a fixed arcrole order. It fills QName-keyed tables of hypercubes, dimensions, primary items
 * and domain members, then checks the copied relationships for directed cycles. The public
 * accessors and both validate entry points trigger that step once, guarded by step1Executed, and
 * validate then checks contexts and facts in parallel against the tables.
 */
package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.DTSContainerPropertiesHelper;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.SpecialValidationProcess;
import com.elbeno.xbrl.om.XBRLCompilableProcessor;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateDTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateLicenseVerificationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLlrrAndRelationshipConstraints;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLDimensionsContainer;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.errors.XDTDimensionDomainTargetError;
import com.elbeno.xbrl.om.xdt.errors.XDTDomainMemberTargetError;
import com.elbeno.xbrl.om.xdt.errors.XDTRuntimeException;
import com.elbeno.xbrl.om.xdt.errors.XDTValidationException;
import com.elbeno.xbrl.om.xdt.errors.XDTValidationExceptionPrimaryItemDimensionallyInvalidError;
import com.elbeno.xbrl.om.xdt.errors.XDTXBRLError;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XBRLParallelValidation;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.schema.ElementDecl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.value.QNameValue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registered on its DTS under PROCESSORNAME; compileResources runs the same first step that
 * validate runs, so callers can build the tables before any instance is checked.
 */
public class XDTProcessor implements XBRLPlugInProcessor, XBRLCompilableProcessor {

    /**
     * Key under which the processor is registered on the DTS and in the properties helper; create
     * looks the processor up by this same string, so both uses must stay in step.
     */
    public final static String PROCESSORNAME = "XBRLDimensions";

    /**
     * Substitution-group heads that validation_step1 uses to classify item declarations as
     * hypercubes or dimensions.
     */
    public final static QName hypercubeItemQName = new QName("http://xbrl.org/2005/xbrldt", "hypercubeItem", "xbrldt");
    public final static QName dimensionItemQName = new QName("http://xbrl.org/2005/xbrldt", "dimensionItem", "xbrldt");
    /**
     * Element names of the explicit and typed member containers; getDimData matches the same
     * namespace and local names as literal strings, while the fragment builders and value lookups
     * use these QNames.
     */
    public final static QName explicitMemberContainerQName = new QName("http://xbrl.org/2006/xbrldi", "explicitMember", "xbrldi");
    public final static QName typedMemberContainerQName = new QName("http://xbrl.org/2006/xbrldi", "typedMember", "xbrldi");
    /**
     * On a dimension declaration this attribute names the typed domain element; its presence on
     * any other item or on a tuple raises TypedDomainRefError.
     */
    public static final QName typedDomainRefQName = new QName("http://xbrl.org/2005/xbrldt", "typedDomainRef", "xbrldt");
    /**
     * The dimension attribute of member containers has no namespace, which is why getDimFragment
     * writes it by local part alone.
     */
    public final static QName dimensionQName = new QName("", "dimension", "");
    /**
     * Arc attributes read by getUsable, getTargetRole, getTargetRoleBase and isClosed.
     */
    public final static QName usableQName = new QName("http://xbrl.org/2005/xbrldt", "usable", "xbrldt");
    public final static QName targetRole = new QName("http://xbrl.org/2005/xbrldt", "targetRole", "xbrldt");
    public final static QName closedQName = new QName("http://xbrl.org/2005/xbrldt", "closed", "xbrldt");
    public final static QName contextElement = new QName("http://xbrl.org/2005/xbrldt", "contextElement", "xbrldt");
    /**
     * Placeholder key that getDimData uses for any child of a dimension container that is not an
     * xbrldi member, so a caller can tell the container holds non-dimensional content; each such
     * child replaces the previous one under this key.
     */
    private static final QName voidDimensionName = new QName("http://www.reportingstandard.com/XDT/voidDimensionNameUsedToCheckNotClosedEmptyContexts", "NotEmptyContextContainer");

    /**
     * The six dimensional arcrole URIs: validation_step1 resolves each to an arcrole type,
     * registerConstraints attaches a constraint object to each, and getConsecutiveArcroleType
     * chains them.
     */
    public final static String all_arcrole_URI = new String("http://xbrl.org/int/dim/arcrole/all");
    public final static String notAll_arcrole_URI = new String("http://xbrl.org/int/dim/arcrole/notAll");
    public final static String hypercube_dimension_arcrole_URI = new String("http://xbrl.org/int/dim/arcrole/hypercube-dimension");
    public final static String domain_member_arcrole_URI = new String("http://xbrl.org/int/dim/arcrole/domain-member");
    public final static String dimension_domain_arcrole_URI = new String("http://xbrl.org/int/dim/arcrole/dimension-domain");
    public final static String dimension_default_arcrole_URI = new String("http://xbrl.org/int/dim/arcrole/dimension-default");
    /**
     * Role URI of the temporary definition link built for the cycle check; loadBase skips any base
     * under this role.
     */
    private final static String staticRSTempRole = "http://www.reportingstandard.com/XDT/tempRoleToAddRelationshipsAndValidate";
    // End-STATIC CONTENT################################################
    private XBRLArcroleType all;
    private XBRLArcroleType notAll;
    private XBRLArcroleType hyp_dim;
    private XBRLArcroleType dom_mem;
    private XBRLArcroleType dim_dom;
    private XBRLArcroleType dim_def;
    private DTSContainer dts;
    /**
     * Set at the very start of validation_step1, so nested calls made while the step runs
     * (createOrGetPrimaryItem calling getPrimaryItem, or the arcrole getters in the cycle check)
     * return at once; it also means a step that failed is not run again.
     */
    private boolean step1Executed = false;
    Logger logger = LogManager.getLogger("com.elbeno.xbrl.xdt");
    /**
     * Values returned by getXDTVersion; an unrecognized property value gives -1 instead.
     */
    public static final int XDT_07_09_2009 = 1;
    public static final int XDT_18_09_2006 = 2;
    public static final int XDT_25_01_2012 = 3;
    //Internal Containers for information
    private Map<QName, XDTHypercube> tableHypercubes = null;
    private Map<QName, XDTDimension> tableDimensions = null;
    private Map<QName, XDTPrimaryItem> tablePrimaryItems = null;
    /**
     * loadBase also clears this table before each has-hypercube arc, so it only holds members
     * recorded since the last clear.
     */
    private Map<QName, XDTDomainMember> tableDomainMembers = null;
    
    
    
    /**
     * Created on demand by getCacheOfPreferredContainers; keeps the container chosen for each
     * primary item and dimension pair, so getContainerForPrimaryItemAndDimension and
     * getPreferredContainer compute a choice once.
     */
    private CacheOfPreferredDimensionContainers cacheContainers = null;

    /**
     * This Factory method MUST be used to create instances of the XDT Processor.
     * This allows the processor to be cached int he DTS.
     *
     * @param dts A valid DTS.
     * @return <code>null</code> if the argument is <code>null</code>.
     * @throws LicenseVerificationException
     * @throws XBRLValidationException
     */
    public static XDTProcessor create(DTSContainer dts) throws LicenseVerificationException, XBRLValidationException {
        // A null DTS gives null; a processor already registered on the DTS is returned as is;
        // otherwise the constructor registers the new one, so the next call for the same DTS
        // returns that instance.
        if (dts == null) {
            return null;
        } else {
            XDTProcessor result = (XDTProcessor) dts.getProcessor(PROCESSORNAME);
            if (result != null) {
                return result;
            } else {
                return new XDTProcessor(dts);
            }
        }
    }

    /**
     * Checks that the XDT feature is allowed by the platform verifier, declares the processor to
     * the properties helper if needed, then binds to the DTS and adds the arcrole constraints.
     */
    @SuppressWarnings({"NonPublicExported", "ConstantConditions"})
    private XDTProcessor(DTSContainer dts) throws XDTValidationException, LicenseVerificationException {
        Platform.getVerifier().verifyFeature("XDT", Messages.getString("LICENSE_ERROR"));
        // The metadata declaration happens only when the helper does not already know
        // PROCESSORNAME, so later processors skip it.
        if (DTSContainerPropertiesHelper.isProcessorRegistered(PROCESSORNAME) == false) {
            registerProcessorStatic();
        }
        // dts must be assigned before registerConstraints, which reads this.dts rather than its
        // parameter.
        this.dts = dts;
        // This registration is what lets create hand back the same processor on later calls for
        // this DTS.
        dts.registerProcessor(PROCESSORNAME, this);
        registerConstraints(dts);
        if (LogUtils.isEnabledFor(logger, Level.DEBUG)) {
            logger.log(Level.DEBUG, "Started XDT validation of DTS");
        }
    }

    /**
     * Declares the processor with its display texts, a dependency on the processor named
     * XBRL21Core, and the xdt-version property whose choices are the three strings getXDTVersion
     * recognizes.
     */
    public static void registerProcessorStatic() {
        DTSContainerPropertiesHelper.registerProcessor(PROCESSORNAME, Messages.getString("XDTPROCESSORNAMEONGUIS"), Messages.getString("XDTPROCESSORNAMEONGUIS_TOOLTIP"), new String[]{"XBRL21Core"});
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, "http://www.reportingstandard.com/properties/xdt-version", Messages.getString("XDT_VERSION"), Messages.getString("XDT_VERSION_TOOLTIP"), "XDT_25_JAN_2012", "XDT_25_JAN_2012", "XDT_7_SEP_2009", "XDT_18_SEP_2006");
    }

    /**
     * Adds one constraint object per dimensional arcrole to the DTS checker; each constraint class
     * at the end of this file demands an XBRLItem at both ends of the relationship.
     */
    private void registerConstraints(DTSContainer dts) {
        XBRLlrrAndRelationshipConstraints lrrAndRelationshipsConstraintsChecker = this.dts.getLRRAndRelationshipsConstraintsChecker();
        lrrAndRelationshipsConstraintsChecker.addArcroleConstraints(all_arcrole_URI, new XDTProcessorAllRelationshipConstraints());
        lrrAndRelationshipsConstraintsChecker.addArcroleConstraints(notAll_arcrole_URI, new XDTProcessorNotAllRelationshipConstraints());
        lrrAndRelationshipsConstraintsChecker.addArcroleConstraints(hypercube_dimension_arcrole_URI, new XDTProcessorHypercubeDimensionRelationshipConstraints());
        lrrAndRelationshipsConstraintsChecker.addArcroleConstraints(dimension_domain_arcrole_URI, new XDTProcessorDimensionDomainRelationshipConstraints());
        lrrAndRelationshipsConstraintsChecker.addArcroleConstraints(domain_member_arcrole_URI, new XDTProcessorDomainMemberRelationshipConstraints());
        lrrAndRelationshipsConstraintsChecker.addArcroleConstraints(dimension_default_arcrole_URI, new XDTProcessorDimensionDefaultRelationshipConstraints());
    }

    /**
     * Builds the tables for the whole DTS and checks DTS-level rules: placement of typedDomainRef,
     * the shape of each dimensional relationship through loadBase, and the absence of directed
     * cycles across targetRole links; failures leave as XDTValidationException.
     */
    @SuppressWarnings("ConstantConditions")
    private void validation_step1() throws XDTValidationException {
        // Setting the flag before any work keeps the getters called further down from starting
        // this step again.
        if (step1Executed) {
            return;
        } else {
            step1Executed = true;
        }
        //Validate allowed roles and arcroles
        try {
            // Only the first declaration is used when several arcrole types share a URI.
            all = dts.getArcroleType(all_arcrole_URI).get(0);
            notAll = dts.getArcroleType(notAll_arcrole_URI).get(0);
        } catch (IndexOutOfBoundsException ex2) {
            all = null;
            notAll = null;
            return;
        }
        dom_mem = dts.getArcroleType(domain_member_arcrole_URI).get(0);
        hyp_dim = dts.getArcroleType(hypercube_dimension_arcrole_URI).get(0);
        dim_dom = dts.getArcroleType(dimension_domain_arcrole_URI).get(0);
        dim_def = dts.getArcroleType(dimension_default_arcrole_URI).get(0);
        try {
            //Process data schema
            Iterator<XMLElementDefinition> it = dts.getConcepts();
            while (it.hasNext()) {
                XMLElementDefinition xed = it.next();
                if (xed instanceof XBRLItem) {
                    XBRLItem item = (XBRLItem) xed;
                    if (item.isInSubstitutionGroup(hypercubeItemQName)) {
                        if (LogUtils.isEnabledFor(logger, Level.DEBUG)) {
                            logger.log(Level.DEBUG, "Hypercube found: " + item.getName());
                        }
                        // Because the tests are else-if, an item found in the hypercube group is
                        // never also recorded as a dimension.
                        createOrGetHypercube(item);
                    } else if (item.isInSubstitutionGroup(dimensionItemQName)) {
                        if (LogUtils.isEnabledFor(logger, Level.DEBUG)) {
                            logger.log(Level.DEBUG, "Dimension found: " + item.getName());
                        }
                        createOrGetDimension(item);
                        // Secondary processing of typed dimensions: are the typed domains onl
                        // attached to elements that are dimensions?!
                    }
                    // Checked for every item, hypercubes included: only members of the
                    // dimensionItem substitution group may carry typedDomainRef.
                    if (item.getAttributeValue(typedDomainRefQName) != null && !item.isInSubstitutionGroup(dimensionItemQName)) {
                        throw new XDTValidationException(new QName("http://xbrl.org/2005/xbrldt/errors", "TypedDomainRefError"),
                                "The attribute xbrldt:typedDomainRef appears in an element declaration that is not a dimension");
                    }
                } else if (xed instanceof XBRLTuple) {
                    // A tuple can never be a dimension, so any typedDomainRef on one is an error.
                    if (((XBRLTuple) xed).getAttributeValue(typedDomainRefQName) != null) {
                        throw new XDTValidationException(new QName("http://xbrl.org/2005/xbrldt/errors", "TypedDomainRefError"),
                                "The attribute xbrldt:typedDomainRef appears in an element declaration that is not a dimension");
                    }
                }
            }

            try {
                // Builds a temporary definition linkbase, walks every definition base of the DTS
                // into it through loadBase, runs the core processor's cycle check over the
                // temporary link, and removes the temporary structures afterwards whatever the
                // outcome.
                dts.specialValidation(new SpecialValidationProcess() {

                    @SuppressWarnings("ConstantConditions")
                    public Object[] processImpl(Object[] info) throws XDTValidationException {
                        // The temporary role and link belong to the DTS so the core processor can
                        // validate them like any other linkbase; both are removed in the finally
                        // block below.
                        XBRLRoleType tempRole = new XBRLRoleType(dts, true);
                        tempRole.setRoleAndArcroleURI(staticRSTempRole);
                        XBRLLinkbase tempLink = new XBRLLinkbase(dts, true);
                        DefinitionLinkbase tempLB = new DefinitionLinkbase(tempLink, tempRole);
                        try {
                            //Copy XBRL Definition+targetRole Links to a non definition linkbase
                            for (Iterator<XBRLRoleType> bases = dts.getBaseRoles(DefinitionLinkbase.lbType); bases.hasNext();) {
                                XBRLRoleType role = bases.next();
                                DTSBase tempDTSBase = dts.getBase(DefinitionLinkbase.lbType, role);
                                // loadBase validates each base and fills the tables; tempLB is
                                // passed on to every XDTHypercubeUse built for a has-hypercube
                                // arc.
                                loadBase(tempDTSBase, tempLB);
                            }
                            //Validate for cycles
                            XBRLCoreProcessor core;
                            try {
                                // A core processor without a license is turned into an unchecked
                                // exception carrying validation error code 504.
                                core = XBRLCoreProcessor.create(dts);
                            } catch (LicenseVerificationException ex) {
                                throw new XBRLRuntimeException("No CORE processor license when creating XDT processor", new XBRLValidationException(504, ex));
                            }
                            XBRLValidationReport report;
                            // The cycle check is limited to the six dimensional arcroles; these
                            // getters return the fields resolved above because step1Executed is
                            // already true.
                            HashSet<XBRLArcroleType> arcroles = new HashSet<XBRLArcroleType>();
                            arcroles.add(getArcroleTypeAll());
                            arcroles.add(getArcroleTypeDimensionDefault());
                            arcroles.add(getArcroleTypeDimensionDomain());
                            arcroles.add(getArcroleTypeDomainMember());
                            arcroles.add(getArcroleTypeHypercubeDimension());
                            arcroles.add(getArcroleTypeNotAll());
                            // setWhatToValidate returns the previous setting, which the finally
                            // block puts back together with a cleared arcrole filter and a reset,
                            // so the shared core processor is left as other callers expect.
                            int what = core.setWhatToValidate(1);
                            try {
                                core.setArcrolesToCheckCycles(arcroles);
                                report = core.validate(tempLink);
                            } finally {
                                core.setArcrolesToCheckCycles(null);
                                core.setWhatToValidate(what);
                                core.reset();
                            }
                            // Any exception in this report is reported as a single
                            // DRSDirectedCycleError; the details of the core report are not
                            // carried over.
                            if (report.getExceptions().hasNext()) {
                                throw new XDTValidationException(new QName("http://xbrl.org/2005/xbrldt/errors", "DRSDirectedCycleError"), "The DTS contains an invalid directed cycle linked with targetRole attributes");
                            }
                        } finally {
                            //Clean Temporary structures
                            try {
                                // Failures while cleaning up are ignored, so they cannot hide the
                                // result or the exception of the check itself.
                                tempLink.clear();
                                dts.delRoleType(tempRole);
                                dts.delRoleTypeForExtendedLink(DefinitionLinkbase.lbType, tempRole.getCode());
                            } catch (Throwable ex) {
                                XMLTools.noopThrowableIgnored(ex);
                            }
                        }
                        return null;
                    }
                }, 3, null);
            } catch (XBRLValidationException ve) {
                // Only XDT validation errors leave the special process; any other validation
                // exception is logged at WARN and the step carries on as if it had passed.
                if (ve instanceof XDTValidationException) {
                    throw (XDTValidationException) ve;
                } else {
                    if (LogUtils.isEnabledFor(logger, Level.WARN)) {
                        logger.log(Level.WARN, "unhandled exception", ve);
                    }
                }
            }

        } catch (XDTRuntimeException ex) {
            // XDT runtime errors raised in this block become checked XDTValidationException with
            // the same error QName and message.
            throw new XDTValidationException(ex.getQNameError(), ex.getLocalizedMessage());
        }
        if (LogUtils.isEnabledFor(logger, Level.DEBUG)) {
            logger.log(Level.DEBUG, "Finished XDT validation of DTS");
        }
    }

    /**
     * Nothing is read from the properties passed in; the XDT version comes from the DTS properties
     * in getXDTVersion.
     */
    public void configure(Properties configuration) {
    }

    /**
     * Walks one definition base in a fixed arcrole order: all, notAll, hypercube-dimension,
     * dimension-domain, domain-member, dimension-default. Each loop checks that source and target
     * fit their dimensional role by creating or fetching their table entries, turning a mismatch
     * into an XDT error named after the arcrole and end. The targetRole of every arc is resolved,
     * so an unresolvable role fails here; only has-hypercube arcs build hypercube use structures.
     */
    @SuppressWarnings({"ConstantConditions", "RedundantCast"})
    private void loadBase(DTSBase base, DefinitionLinkbase tempLB) throws XDTValidationException {
        String roleURI = base.getRole().getRoleAndArcroleURI();
        // The temporary base of the cycle check is not walked, so its content is not fed back into
        // itself.
        if (staticRSTempRole.equals(roleURI)) {
            return;
        }
        XBRLRelationship arc;
        XMLFragment source;
        XMLFragment target;
        //Check all validity and generate structures
        if (LogUtils.isEnabledFor(logger, Level.DEBUG)) {
            logger.log(Level.DEBUG, "Processing all relationships in base: " + roleURI);
        }
        {
            // The all arcs come first so their primary items and hypercubes are in the tables
            // before the later loops of this base run.
            Iterator<XBRLRelationship> it = base.getBaseSetRelationshipsIterator(all);
            while (it.hasNext()) {
                arc = it.next();
                //Clean temporary table for domain items each time we process a new has-hypercube
                cleanTableOfDomainMembers();
                source = arc.getFrom();
                try {
                    //Validate if the source has already been created
                    XDTPrimaryItem pi = createOrGetPrimaryItem(source);
                } catch (XDTRuntimeException ex) {
                    // The message adds the role, the arc's XPointer and, for items, the concept
                    // QName, so the offending primary item can be found; the notAll loop reports
                    // only the bare message.
                    StringBuilder msg = new StringBuilder();
                    msg.append(ex.getLocalizedMessage());
                    msg.append("Role is: " + roleURI);
                    msg.append("Relationship is: " + arc.getXPointerXPath2Scheme());
                    if (source instanceof XBRLItem) {
                        msg.append("Concept is: " + ((XBRLItem) source).getQName().toString());
                    }
                    throw new XDTValidationException(new QName("http://xbrl.org/2005/xbrldt/errors", "HasHypercubeSourceError"), msg.toString());
                }
                target = arc.getTo();
                try {
                    //Validate if the target has already been created or create if not
                    @SuppressWarnings("UnusedAssignment")
                    XDTHypercube hc = createOrGetHypercube(target);
                } catch (XDTRuntimeException ex) {
                    throw new XDTValidationException(new QName("http://xbrl.org/2005/xbrldt/errors", "HasHypercubeTargetError"), ex.getLocalizedMessage());
                }
                // Kind 1 marks an all arc and kind 2 a notAll arc; the target-role base is the
                // current base itself when the arc has no targetRole.
                createHypercubeStructure(1, arc, base, XDTProcessor.getTargetRoleBase(getContainer(), arc, base), tempLB);
            }
        }
        if (LogUtils.isEnabledFor(logger, Level.DEBUG)) {
            logger.log(Level.DEBUG, "Processing notAll relationships in base: " + roleURI);
        }
        {
            // Same checks as the all loop, but for the notAll arcrole and hypercube use kind 2.
            Iterator<XBRLRelationship> it = base.getBaseSetRelationshipsIterator(notAll);
            while (it.hasNext()) {
                arc = it.next();
                //Clean temporary table for domain items each time we process a new has-hypercube
                cleanTableOfDomainMembers();
                source = arc.getFrom();
                try {
                    //Validate if the source has already been created
                    @SuppressWarnings("UnusedAssignment")
                    XDTPrimaryItem pi = createOrGetPrimaryItem(source);
                } catch (XDTRuntimeException ex) {
                    throw new XDTValidationException(new QName("http://xbrl.org/2005/xbrldt/errors", "HasHypercubeSourceError"), ex.getLocalizedMessage());
                }
                target = arc.getTo();
                try {
                    //Validate if the target has already been created or create if not
                    @SuppressWarnings("UnusedAssignment")
                    XDTHypercube hc = createOrGetHypercube(target);
                } catch (XDTRuntimeException ex) {
                    throw new XDTValidationException(new QName("http://xbrl.org/2005/xbrldt/errors", "HasHypercubeTargetError"), ex.getLocalizedMessage());
                }
                createHypercubeStructure(2, arc, base, XDTProcessor.getTargetRoleBase(getContainer(), arc, base), tempLB);
            }
        }

        if (LogUtils.isEnabledFor(logger, Level.DEBUG)) {
            logger.log(Level.DEBUG, "Processing hypercube-dimension relationships in base: " + roleURI);
        }
        {
            // Hypercube-dimension sources must be items and become hypercubes, targets become
            // dimensions; the source error message includes the arc and source text.
            Iterator<XBRLRelationship> it = base.getBaseSetRelationshipsIterator(hyp_dim);
            while (it.hasNext()) {
                arc = it.next();
                source = arc.getFrom();
                try {
                    //Validate if the source has already been created
                    @SuppressWarnings("UnusedAssignment")
                    XDTHypercube hc = createOrGetHypercube(source);
                } catch (XDTRuntimeException ex) {
                    throw new XDTValidationException(new QName("http://xbrl.org/2005/xbrldt/errors", "HypercubeDimensionSourceError"), "Validating relationship " + arc.toString() + " from " + source.toString() + " " + ex.getLocalizedMessage());
                }
                target = arc.getTo();
                try {
                    //Validate if the target has already been created or create if not
                    @SuppressWarnings("UnusedAssignment")
                    XDTDimension dm = createOrGetDimension(target);
                } catch (XDTRuntimeException ex) {
                    throw new XDTValidationException(new QName("http://xbrl.org/2005/xbrldt/errors", "HypercubeDimensionTargetError"), ex.getLocalizedMessage());
                }
                // The returned base is discarded; the call still throws TargetRoleNotResolvedError
                // when the arc's targetRole cannot be resolved.
                XDTProcessor.getTargetRoleBase(getContainer(), arc, base);
            }
        }
        //Check usable for domain and domain members
        //Check typedDomain is in domains for typed dimensions (typedDomain is just the content)

        if (LogUtils.isEnabledFor(logger, Level.DEBUG)) {
            logger.log(Level.DEBUG, "Processing dimension-domain relationships in base: " + roleURI);
        }
        {
            Iterator<XBRLRelationship> it = base.getBaseSetRelationshipsIterator(dim_dom);
            while (it.hasNext()) {
                arc = it.next();
                source = arc.getFrom();
                XDTDimension dim = null;
                try {
                    //Validate if the source has already been created
                    dim = createOrGetDimension(source);
                } catch (XDTRuntimeException ex) {
                    throw new XDTValidationException(new QName("http://xbrl.org/2005/xbrldt/errors", "DimensionDomainSourceError"), ex.getLocalizedMessage());
                }
                // 2 is a typed dimension
                if (dim.getDimensionType() == 2) {
                    // This runs before usable is read, so even an unusable dimension-domain arc
                    // out of a typed dimension fails.
                    throw new XDTValidationException(new QName("http://xbrl.org/2005/xbrldt/errors", "DimensionDomainSourceError"), "Dimension id TYPED so it MUST not have a domain");
                }
                // Targets of arcs with usable false are not registered as domain members;
                // getUsable treats a missing or empty attribute as true.
                if (getUsable(arc)) {
                    target = arc.getTo();
                    try {
                        //Validate if the target has already been created or create if not
                        @SuppressWarnings("UnusedAssignment")
                        XDTDomainMember dmm = createOrGetDomainMember(target);
                    } catch (XDTRuntimeException ex) {
                        // Errors that already carry their own XDT type are rethrown unchanged;
                        // anything else becomes DimensionDomainTargetError.
                        if (ex instanceof XDTDimensionDomainTargetError) {
                            throw (XDTDimensionDomainTargetError) ex;
                        }
                        if (ex instanceof XDTXBRLError) {
                            throw (XDTXBRLError) ex;
                        }
                        throw new XDTValidationException(new QName("http://xbrl.org/2005/xbrldt/errors", "DimensionDomainTargetError"), ex.getLocalizedMessage());
                    }
                }
                XDTProcessor.getTargetRoleBase(getContainer(), arc, base);
            }
        }
        //checkUsable attribute

        if (LogUtils.isEnabledFor(logger, Level.DEBUG)) {
            logger.log(Level.DEBUG, "Processing domain-member relationships in base: " + roleURI);
        }
        {
            Iterator<XBRLRelationship> it = base.getBaseSetRelationshipsIterator(dom_mem);
            while (it.hasNext()) {
                arc = it.next();
                source = arc.getFrom();
                try {
                    //Validate if the source has already been created
                    createOrGetDomainMemberOrPrimaryItem(source);
                } catch (XDTRuntimeException ex) {
                    if (ex instanceof XDTDimensionDomainTargetError) {
                        throw (XDTDimensionDomainTargetError) ex;
                    }
                    throw new XDTValidationException(new QName("http://xbrl.org/2005/xbrldt/errors", "DomainMemberSourceError"), ex.getLocalizedMessage());
                }
                if (getUsable(arc)) {
                    target = arc.getTo();
                    try {
                        //Validate if the target has already been created or create if not
                        createOrGetDomainMemberOrPrimaryItem(target);
                    } catch (XDTRuntimeException ex) {
                        if (ex instanceof XDTDimensionDomainTargetError) {
                            throw (XDTDimensionDomainTargetError) ex;
                        }
                        // Other failures on the target are reported as XDTDomainMemberTargetError
                        // built from the target fragment.
                        throw new XDTDomainMemberTargetError(target);
                    }
                }
                XDTProcessor.getTargetRoleBase(getContainer(), arc, base);
            }
        }

        if (LogUtils.isEnabledFor(logger, Level.DEBUG)) {
            logger.log(Level.DEBUG, "Processing dimension-default relationships in base: " + roleURI);
        }
        {
            // Dimension-default targets are registered as domain members whatever usable says; the
            // source must be an item and becomes a dimension.
            Iterator<XBRLRelationship> it = base.getBaseSetRelationshipsIterator(dim_def);
            while (it.hasNext()) {
                arc = it.next();
                source = arc.getFrom();
                try {
                    //Validate if the source has already been created
                    @SuppressWarnings("UnusedAssignment")
                    XDTDimension dim = createOrGetDimension(source);
                } catch (XDTRuntimeException ex) {
                    throw new XDTValidationException(new QName("http://xbrl.org/2005/xbrldt/errors", "DimensionDefaultSourceError"), ex.getLocalizedMessage());
                }
                target = arc.getTo();
                try {
                    //Validate if the target has already been created or create if not
                    @SuppressWarnings("UnusedAssignment")
                    XDTDomainMember dmm = createOrGetDomainMember(target);
                } catch (XDTRuntimeException ex) {
                    if (ex instanceof XDTDimensionDomainTargetError) {
                        throw (XDTDimensionDomainTargetError) ex;
                    }
                    if (ex instanceof XDTXBRLError) {
                        throw (XDTXBRLError) ex;
                    }
                    throw new XDTValidationException(new QName("http://xbrl.org/2005/xbrldt/errors", "DimensionDefaultTargetError"), ex.getLocalizedMessage());
                }
                XDTProcessor.getTargetRoleBase(getContainer(), arc, base);
            }
        }
    }

    /**
     * Links one has-hypercube arc into the tables: a hypercube use is built from the hypercube,
     * the arc kind, the base, the target-role base and the temporary linkbase, then attached to
     * the source primary item together with a primary item use for the same base. loadBase has
     * already checked both ends, so the create-or-get calls here fetch existing entries.
     */
    @SuppressWarnings("ConstantConditions")
    private void createHypercubeStructure(int allornotall, XBRLRelationship arc, DTSBase base, DTSBase tempBase, DefinitionLinkbase tempLB) {
        XMLFragment source;
        XMLFragment target;
        source = arc.getFrom();
        target = arc.getTo();
        //Data for Hypercube
        XDTHypercube hc = createOrGetHypercube(target);
        XDTHypercubeUse hcu = new XDTHypercubeUse(this, hc, allornotall, base, tempBase, tempLB, arc);
        XDTPrimaryItem source1 = createOrGetPrimaryItem(source);
        source1.setAffectedByHypercube(hcu, new XDTPrimaryItemUse(this, source1, base));
    }

    /**
     * Returns the one XDTHypercube per item QName, creating and recording it on first sight;
     * non-items raise XBRLError, and repeated calls from the concept scan and from arcs return the
     * same object.
     */
    @SuppressWarnings({"RedundantCast", "ConstantConditions"})
    private XDTHypercube createOrGetHypercube(XMLFragment target) {
        if (!(target instanceof XBRLItem)) {
            throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldt/errors", "XBRLError"), "The fragment is not an xbrli:item declaration");
        }
        XBRLItem target1 = (XBRLItem) target;
        QName name = target1.getQName();
        //Add to table of resources
        if (tableHypercubes == null) {
            tableHypercubes = new HashMap<QName, XDTHypercube>();
        }
        XDTHypercube hc = tableHypercubes.get(name);
        if (hc != null) {
            return hc;
        }
        //Capture information for hypercube
        hc = new XDTHypercube(target1);
        tableHypercubes.put(name, hc);
        return hc;
    }

    /**
     * Same create-or-get pattern keyed by QName, used by the concept scan and by the
     * hypercube-dimension, dimension-domain and dimension-default loops; each new XDTDimension is
     * given this processor.
     */
    @SuppressWarnings("ConstantConditions")
    XDTDimension createOrGetDimension(XMLFragment target) {
        if (!(target instanceof XBRLItem)) {
            throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldt/errors", "XBRLError"), "The target of a has hypercube relationship is not an XBRL Item declaration");
        }
        XBRLItem target1 = (XBRLItem) target;
        QName name1 = target1.getQName();
        if (tableDimensions == null) {
            tableDimensions = new HashMap<QName, XDTDimension>();
        }
        XDTDimension dimension = tableDimensions.get(name1);
        if (dimension != null) {
            return dimension;
        }
        dimension = new XDTDimension(target1, this);
        tableDimensions.put(name1, dimension);
        return dimension;
    }

    /**
     * Fails with PrimaryItemPolymorphismError when the QName is already a domain member; since
     * loadBase clears that table before each has-hypercube arc, only members recorded since the
     * last clear count. The lookup goes through getPrimaryItem, which returns at once once step
     * one has started.
     */
    @SuppressWarnings({"RedundantCast", "ConstantConditions"})
    XDTPrimaryItem createOrGetPrimaryItem(XMLFragment target) {
        if (!(target instanceof XBRLItem)) {
            throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldt/errors", "XBRLError"), "The fragment is not an xbrli:item declaration");
        }
        XBRLItem target1 = (XBRLItem) target;
        QName name = target1.getQName();
        //Add to table of resources
        if (tablePrimaryItems == null) {
            tablePrimaryItems = new HashMap<QName, XDTPrimaryItem>();
        }
        if (tableDomainMembers == null) {
            tableDomainMembers = new HashMap<QName, XDTDomainMember>();
        }
        if (tableDomainMembers.get(name) != null) {
            throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldt/errors", "PrimaryItemPolymorphismError"), "Domain member " + name + " is used as both, primary item and domain member.");
        }
        XDTPrimaryItem pi = getPrimaryItem(name);
        if (pi != null) {
            return pi;
        }
        pi = new XDTPrimaryItem(target1);
        tablePrimaryItems.put(name, pi);
        return pi;
    }

    /**
     * Public lookup that runs validation_step1 lazily; a step failure is added to the DTS
     * validation report instead of being thrown, and the answer then comes from whatever the
     * tables hold, null for unknown QNames.
     */
    @SuppressWarnings({"ConstantConditions", "CaughtExceptionImmediatelyRethrown"})
    public XDTPrimaryItem getPrimaryItem(QName qName) {
        if (!step1Executed) {
            try {
                validation_step1();
            } catch (XDTValidationException ex) {
                getContainer().getValidationReport().addException(ex);
            }
        }
        if (tablePrimaryItems == null) {
            return null;
        }
        return tablePrimaryItems.get(qName);
    }

    /**
     * Same lazy pattern over the domain member table, whose content reflects only what was
     * recorded after the last per-arc clear in loadBase.
     */
    @SuppressWarnings({"ConstantConditions", "CaughtExceptionImmediatelyRethrown"})
    public XDTDomainMember getDomainMember(QName qName) {
        if (!step1Executed) {
            try {
                validation_step1();
            } catch (XDTValidationException ex) {
                getContainer().getValidationReport().addException(ex);
            }
        }
        if (tableDomainMembers == null) {
            return null;
        }
        return tableDomainMembers.get(qName);
    }

    /**
     * Iterates the live key set of the primary item table, or an empty iterator when none exist;
     * the table must not change while the iterator is in use.
     */
    @SuppressWarnings({"ConstantConditions", "CaughtExceptionImmediatelyRethrown"})
    public Iterator<QName> getPrimaryItems() {
        if (!step1Executed) {
            try {
                validation_step1();
            } catch (XDTValidationException ex) {
                getContainer().getValidationReport().addException(ex);
            }
        }
        if (tablePrimaryItems == null) {
            return EmptyIterator.newInstance();
        }
        return tablePrimaryItems.keySet().iterator();
    }

    /**
     * Iterates the live values of the dimension table after running the first step if needed.
     */
    @SuppressWarnings({"ConstantConditions", "CaughtExceptionImmediatelyRethrown"})
    public Iterator<XDTDimension> getDimensions() {
        if (!step1Executed) {
            try {
                validation_step1();
            } catch (XDTValidationException ex) {
                getContainer().getValidationReport().addException(ex);
            }
        }
        if (tableDimensions == null) {
            return EmptyIterator.newInstance();
        }
        return tableDimensions.values().iterator();
    }

    /**
     * Iterates the live values of the hypercube table after running the first step if needed.
     */
    @SuppressWarnings({"ConstantConditions", "CaughtExceptionImmediatelyRethrown"})
    public Iterator<XDTHypercube> getHypercubes() {
        if (!step1Executed) {
            try {
                validation_step1();
            } catch (XDTValidationException ex) {
                getContainer().getValidationReport().addException(ex);
            }
        }
        if (tableHypercubes == null) {
            return EmptyIterator.newInstance();
        }
        return tableHypercubes.values().iterator();
    }

    /**
     * Creates or fetches the XDTDomainMember for an item QName; non-items raise XDTXBRLError built
     * from the fragment, which loadBase rethrows unchanged. Unlike createOrGetPrimaryItem it does
     * not look for the QName in the other table.
     */
    @SuppressWarnings({"RedundantCast", "ConstantConditions"})
    XDTDomainMember createOrGetDomainMember(XMLFragment target) {
        if (!(target instanceof XBRLItem)) {
            throw new XDTXBRLError(target);
        }
        XBRLItem target1 = (XBRLItem) target;
        QName name = target1.getQName();
        //Add to table of resources
        if (tableDomainMembers == null) {
            tableDomainMembers = new HashMap<QName, XDTDomainMember>();
        }
        if (tablePrimaryItems == null) {
            tablePrimaryItems = new HashMap<QName, XDTPrimaryItem>();
        }
        XDTDomainMember item = tableDomainMembers.get(name);
        if (item != null) {
            return item;
        }
        item = new XDTDomainMember(target1);
        tableDomainMembers.put(name, item);
        return item;
    }

    /**
     * Drops the domain member entry for an item's QName, leaving the table unchanged when the
     * QName is absent; non-items raise XBRLError.
     */
    @SuppressWarnings({"ConstantConditions", "RedundantCast"})
    public void removeDomainMember(XMLFragment target) {
        if (!(target instanceof XBRLItem)) {
            throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldt/errors", "XBRLError"), "The fragment is not an xbrli:item declaration");
        }
        XBRLItem target1 = (XBRLItem) target;
        QName name = target1.getQName();
        if (tableDomainMembers == null) {
            tableDomainMembers = new HashMap<QName, XDTDomainMember>();
        }
        tableDomainMembers.remove(name);
    }

    /**
     * Checks an item found at either end of a domain-member arc with XDTDomainMember.validate; the
     * table lookups after it only end the method early and record nothing.
     */
    @SuppressWarnings("ConstantConditions")
    private void createOrGetDomainMemberOrPrimaryItem(XMLFragment target) {
        if (!(target instanceof XBRLItem)) {
            throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldt/errors", "XBRLError"), "The fragment is not an xbrli:item declaration");
        }
        XBRLItem target1 = (XBRLItem) target;
        XDTDomainMember.validate(target1);
        QName name = target1.getQName();
        //Add to table of resources
        if (tableDomainMembers == null) {
            tableDomainMembers = new HashMap<QName, XDTDomainMember>();
        }
        if (tableDomainMembers.get(name) != null) {
            return;
        }
        if (tablePrimaryItems == null) {
            tablePrimaryItems = new HashMap<QName, XDTPrimaryItem>();
        }
        if (tablePrimaryItems.get(name) != null) {
            return;
        }
    }

    /**
     * Resolves the base an arc continues into. A missing or empty targetRole keeps the current
     * base. Otherwise the role is taken from the DTS's static role types, or else found through a
     * roleRef in the arc's document, whose href is resolved against the roleRef's base URI and
     * loaded. Returns null when the role stays unknown or has no definition base; throws
     * TargetRoleNotResolvedError when no roleRef declares the URI.
     */
    @SuppressWarnings({"ConstantConditions", "CaughtExceptionImmediatelyRethrown"})
    static DTSBase getTargetRoleBase(DTSContainer dts, XBRLRelationship arc, DTSBase source) {
        String value = arc.getAttributeValue(targetRole);
        if (value != null && !"".equals(value)) {
            XBRLRoleType role = source.getContainer().getStaticRoleTypeByURI(value);
            if (role == null) {
                // Double quotes are escaped so the value stays inside the XPath string literal
                XdmValue result = arc.getParentXBRL().getParentXBRL().getXPath().evaluateList("for $i in _rs__link:roleRef[@roleURI=_rs__xs:anyURI(\"" + value.replace("\"", "\"\"") + "\")] return ($i/@_rs__xlink:href,base-uri($i))");
                if (XMLTools.isNullOrEmpty(result)) {  //Error no declaration of the targetRole in DTS
                    throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldt/errors", "TargetRoleNotResolvedError"), "Arc " + arc.getXPointerXPath2Scheme() + " contains targetRole with value [" + value + "]. The targetRole value cannot be resolved to a roleType declaration in the DTS, no roleRef exists.");
                }
                String loc = result.itemAt(0).getStringValue();
                String base = result.itemAt(1).getStringValue();
                URI uri;
                URI baseURI;
                try {
                    uri = new URI(loc);
                } catch (URISyntaxException ex1) {
                    throw new RuntimeException("URISyntaxException: ", ex1);
                }
                try {
                    baseURI = new URI(base);
                } catch (URISyntaxException ex2) {
                    throw new RuntimeException("URISyntaxException: ", ex2);
                }
                XMLDocumentURI refschema;
                try {
                    // The referenced schema is discovered into the DTS; discovery and license
                    // failures are wrapped in an unchecked XBRLRuntimeException that carries the
                    // original exception.
                    refschema = XBRLDocument.createDocument(dts, XBRLDocument.resolveURI(baseURI, uri), null, true, null);
                } catch (DTSDiscoveryException ex1) {
                    XBRLValidationExceptionEncapsulateDTSDiscoveryException container = new XBRLValidationExceptionEncapsulateDTSDiscoveryException(ex1);
                    throw new XBRLRuntimeException("Encapsulated Exception", container);
                } catch (LicenseVerificationException lve) {
                    XBRLValidationExceptionEncapsulateLicenseVerificationException container = new XBRLValidationExceptionEncapsulateLicenseVerificationException(lve, loc);
                    throw new XBRLRuntimeException("Encapsulated Exception", container);
                }
                // Only a taxonomy document can supply the role type; for any other document role
                // stays null and the method returns null.
                if (refschema instanceof XBRLTaxonomy) {
                    role = ((XBRLTaxonomy) refschema).getRoleTypeByURI(value);
                }
            }
            if (role != null) {
                // A role used by no definition link in the DTS has no base to continue into, so
                // null is returned.
                if (dts.isBaseDefined(DefinitionLinkbase.lbType, role)) {
                    return dts.getBase(DefinitionLinkbase.lbType, role);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return source;
        }
    }

    /**
     * Resolves an arc's targetRole to the first matching role type in the arc's container, or null
     * when the attribute is missing, empty or matches nothing; unlike getTargetRoleBase it loads
     * no documents.
     */
    @SuppressWarnings("ConstantConditions")
    public static XBRLRoleType getTargetRole(XBRLRelationship arc) {
        XBRLRoleType targetRole1 = null;
        String value = arc.getAttributeValue(targetRole);
        if (value != null && !"".equals(value)) {
            try {
                targetRole1 = arc.getContainer().getRoleType(value).get(0);
            } catch (IndexOutOfBoundsException iobe1) {
                //cannot resolve targetRole
                targetRole1 = null;
            }
        }
        return targetRole1;
    }

    public DTSContainer getContainer() {
        return dts;
    }

    /**
     * The arcrole getters run validation_step1 on first use, reporting its failure to the DTS
     * report, and return null for an arcrole that was not found.
     */
    @SuppressWarnings({"ConstantConditions", "CaughtExceptionImmediatelyRethrown"})
    public XBRLArcroleType getArcroleTypeAll() {
        if (!step1Executed) {
            try {
                validation_step1();
            } catch (XDTValidationException ex) {
                getContainer().getValidationReport().addException(ex);
            }
        }
        return all;
    }

    @SuppressWarnings({"ConstantConditions", "CaughtExceptionImmediatelyRethrown"})
    public XBRLArcroleType getArcroleTypeDomainMember() {
        if (!step1Executed) {
            try {
                validation_step1();
            } catch (XDTValidationException ex) {
                getContainer().getValidationReport().addException(ex);
            }
        }
        return dom_mem;
    }

    @SuppressWarnings({"ConstantConditions", "CaughtExceptionImmediatelyRethrown"})
    public XBRLArcroleType getArcroleTypeHypercubeDimension() {
        if (!step1Executed) {
            try {
                validation_step1();
            } catch (XDTValidationException ex) {
                getContainer().getValidationReport().addException(ex);
            }
        }
        return hyp_dim;
    }

    @SuppressWarnings({"ConstantConditions", "CaughtExceptionImmediatelyRethrown"})
    public XBRLArcroleType getArcroleTypeNotAll() {
        if (!step1Executed) {
            try {
                validation_step1();
            } catch (XDTValidationException ex) {
                getContainer().getValidationReport().addException(ex);
            }
        }
        return notAll;
    }

    @SuppressWarnings({"ConstantConditions", "CaughtExceptionImmediatelyRethrown"})
    public XBRLArcroleType getArcroleTypeDimensionDomain() {
        if (!step1Executed) {
            try {
                validation_step1();
            } catch (XDTValidationException ex) {
                getContainer().getValidationReport().addException(ex);
            }
        }
        return dim_dom;
    }

    @SuppressWarnings({"ConstantConditions", "CaughtExceptionImmediatelyRethrown"})
    public XBRLArcroleType getArcroleTypeDimensionDefault() {
        if (!step1Executed) {
            try {
                validation_step1();
            } catch (XDTValidationException ex) {
                getContainer().getValidationReport().addException(ex);
            }
        }
        return dim_def;
    }

    /**
     * The segment is read through the context's entity, while the scenario is read straight from
     * the context.
     */
    @SuppressWarnings("ConstantConditions")
    private XBRLDimensionsContainer getSegmentDimNodes(XBRLFactItem fact) {
        return fact.getContext().getEntity().getSegment();
    }

    @SuppressWarnings("ConstantConditions")
    private XBRLDimensionsContainer getScenarioDimNodes(XBRLFactItem fact) {
        return fact.getContext().getScenario();
    }

    /**
     * Maps the xdt-version DTS property to a version constant: an unset property reads as
     * XDT_7_SEP_2009 and so yields XDT_07_09_2009, and any unknown string yields -1, for which
     * getDescription adds no label and validate skips the context checks.
     */
    public int getXDTVersion() {
        //Get the value of the property helping applications identify the version of the XDT errata supported by the XDTProcessor
        String errataVal = getContainer().getProperties().getProperty("http://www.reportingstandard.com/properties/xdt-version", "XDT_7_SEP_2009");
        if ("XDT_7_SEP_2009".equals(errataVal)) {
            return XDT_07_09_2009;
        } else if ("XDT_18_SEP_2006".equals(errataVal)) {
            return XDT_18_09_2006;
        } else if ("XDT_25_JAN_2012".equals(errataVal)) {
            return XDT_25_01_2012;
        }
        return -1;
    }

    /**
     * con 4 reads the scenario and any other value the segment, so con 3 gives the segment map;
     * the boolean is passed on unchanged as errorIfDuplicate.
     */
    public Map<QName, XMLFragment> getDimData(XBRLFactItem fact, int con, boolean verifySegmentScenario) {
        XBRLDimensionsContainer fragment;
        // 4 selects the scenario, anything else the segment
        if (con == 4) {
            fragment = getScenarioDimNodes(fact);
        } else {
            fragment = getSegmentDimNodes(fact);
        }
        return getDimData(fragment, verifySegmentScenario);
    }

    /**
     * Maps each dimension QName to its member container in one segment or scenario. When
     * errorIfDuplicate is true every rule below throws an XDT error: repeated dimension, wrong
     * member kind, undeclared or non-global explicit member, use of the default, typed content
     * missing, multiple or of the wrong element. When false, most checks are skipped and a later
     * container for a dimension replaces an earlier one. A null container gives an empty map.
     */
    @SuppressWarnings({"RedundantCast", "ConstantConditions"})
    public Map<QName, XMLFragment> getDimData(XBRLDimensionsContainer fragment, boolean errorIfDuplicate) {
        Map<QName, XMLFragment> result = new HashMap<QName, XMLFragment>();
        if (fragment != null) {
            // Saxon's name pool and configuration are used to find the element declaration of each
            // explicit member value.
            Configuration dflt = getContainer().getConfiguration().getUnderlyingConfiguration();
            NamePool pool = dflt.getNamePool();
            for (Iterator<XMLFragment> it = fragment.getElements(); it.hasNext();) {
                XMLFragment childFragment = it.next();
                String n = childFragment.getNodeName().getLocalPart();
                //Content that is not a dimension member is recorded under a placeholder dimension name
                if (!"http://xbrl.org/2006/xbrldi".equals(childFragment.getNodeName().getNamespaceURI()) || (!"explicitMember".equals(n) && !"typedMember".equals(n))) {
                    result.put(voidDimensionName, childFragment);
                    continue;
                }
                //Get Child values
                QName dimension = childFragment.getAttributeQNameValue(dimensionQName);
                // A container without a dimension attribute is a schema error when checking and is
                // skipped otherwise.
                if (dimension == null) {
                    if (errorIfDuplicate) {
                        throw new RuntimeException("Schema Error: Dimension container does not have a dimension attribute.");
                    } else {
                        continue;
                    }
                }
                //Checks for repeated dimensions
                if (result.get(dimension) != null && errorIfDuplicate) {
                    throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldi/errors", "RepeatedDimensionInInstanceError"), String.format(Messages.getString("XDTDimensionUse.REPEATEDDIMENSIONERROR"), dimension));
                }
                // Dimension containers are recorded only when the dimension table exists; with no
                // dimensions in the DTS the map holds at most the placeholder entry.
                if (tableDimensions != null) {
                    //Checks properties to see if dimension fits
                    XDTDimension xdtDimension = tableDimensions.get(dimension);
                    if ("explicitMember".equals(n)) {
                        // 1 is an explicit dimension
                        if ((xdtDimension == null || xdtDimension.getDimensionType() != 1) && errorIfDuplicate) {
                            //Dimension not defined in DTS or incorrect dimension type
                            throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldi/errors", "ExplicitMemberNotExplicitDimensionError"), "The instance contains a context that contains a explicit member but the dimension '" + XMLTools.qnameToString(dimension) + "' " + (xdtDimension == null ? "is not defined in the DTS" : "is not explicit"));
                        }
                        XdmValue value = childFragment.getValue();
                        // Only a QName value is looked up; any other value is
                        // ExplicitMemberUndefinedQNameError when checking and is still recorded
                        // when not.
                        if (value != null && value.getUnderlyingValue() instanceof QNameValue) {
                            QNameValue qn = (QNameValue) value.getUnderlyingValue();
                            int fingerprint = pool.getFingerprint(qn.getNamespaceURI(), qn.getLocalName());
                            // This cast succeeds only when the DTS runs on Saxon's
                            // EnterpriseConfiguration, which exposes element declarations by
                            // fingerprint.
                            SchemaDeclaration se = ((EnterpriseConfiguration) dflt).getElementDeclaration(fingerprint);
                            if ((se == null || !(se instanceof ElementDecl)) && errorIfDuplicate) {
                                //Member not declared as an element
                                throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldi/errors", "ExplicitMemberUndefinedQNameError"), String.format(Messages.getString("XDTProcessor.ExplicitMemberUndefinedQNameError1"), XMLTools.qnameToString(dimension), value == null ? "" : value.toString()));
                            } else {
                                ElementDecl sed = (ElementDecl) se;
                                if (sed != null) {
                                    if (!sed.isGlobal() && errorIfDuplicate) {
                                        //Member is not a global element
                                        throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldi/errors", "ExplicitMemberUndefinedQNameError"), String.format(Messages.getString("XDTProcessor.ExplicitMemberUndefinedQNameError1"), XMLTools.qnameToString(dimension), value == null ? "" : value.toString()));
                                    }
                                }
                            }
                            if (xdtDimension != null) {
                                // An explicit member equal to the dimension's default must not be
                                // reported in an instance, so doing so is
                                // DefaultValueUsedInInstanceError.
                                if (XMLTools.javaxQName(qn).equals(xdtDimension.getDefault()) && errorIfDuplicate) {
                                    //Value in instance not allowed!
                                    throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldi/errors", "DefaultValueUsedInInstanceError"), String.format(Messages.getString("XDTDimensionUse.DEFAULTVALUEREPORTEDFORDIMENSION2"), XMLTools.qnameToString(dimension), XMLTools.qnameToString(XMLTools.javaxQName(qn))));
                                }
                            }
                        } else if (errorIfDuplicate) {
                            throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldi/errors", "ExplicitMemberUndefinedQNameError"), String.format(Messages.getString("XDTProcessor.ExplicitMemberUndefinedQNameError1"), XMLTools.qnameToString(dimension), value == null ? "" : value.toString()));
                        }
                    } else if ("typedMember".equals(n)) {
                        // 2 is a typed dimension
                        if ((xdtDimension == null || xdtDimension.getDimensionType() != 2) && errorIfDuplicate) {
                            //Dimension not defined in DTS or incorrect dimension type
                            throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldi/errors", "TypedMemberNotTypedDimensionError"), "The instance contains a context that contains data for a typed dimension '" + XMLTools.qnameToString(dimension) + "' but the dimension " + (xdtDimension == null ? "is not defined in the DTS" : "is not typed"));
                        }
                        // A typed member must wrap exactly one element: none gives
                        // TypedMemberNotTypedDimensionError, two or more give
                        // IllegalTypedDimensionContentError, and when not checking an empty one is
                        // left out of the map.
                        int size = childFragment.getNumberOfElements();
                        if (size == 0 && errorIfDuplicate) {
                            throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldi/errors", "TypedMemberNotTypedDimensionError"), "The instance contains no data for a typed dimension");
                        }
                        if (size > 1 && errorIfDuplicate) {
                            throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldi/errors", "IllegalTypedDimensionContentError"), "The instance contains more than one elements as content for a typed dimension");
                        }
                        if (size == 0) {
                            continue;
                        }
                        XMLFragment content = childFragment.getElements().next();
                        QName item = content.getNodeName();
                        //Check element is the one defined in the DTS
                        if (xdtDimension != null && !item.equals(xdtDimension.getTypedElement().getQName()) && errorIfDuplicate) {
                            throw new XDTRuntimeException(new QName("http://xbrl.org/2005/xbrldi/errors", "IllegalTypedDimensionContentError"), "The content of the typed dimension does not corresponds to an instantiation of the element defined in the typedDomainRef");
                        }
                    }
                    result.put(dimension, childFragment);
                }
            }
        }
        return result;
    }

    /**
     * Validates one document against the tables and returns a new report holding any step-one
     * failure. For an instance, contexts are validated in parallel only under XDT_07_09_2009 and
     * XDT_25_01_2012, then every fact is validated in parallel; other documents get only the
     * step-one result.
     */
    @SuppressWarnings("ConstantConditions")
    public XBRLValidationReport validate(XBRLDocument document) {

        final XBRLValidationReport report = new XBRLValidationReport(document.getContainer());

        //First ensure validation of elements checked
        try {
            validation_step1();
        } catch (XDTValidationException ex) {
            report.addException(ex);
        }

        if (LogUtils.isEnabledFor(logger, Level.DEBUG)) {
            logger.log(Level.DEBUG, "Started XDT validation of report");
        }
        if (document instanceof XBRLInstance) {
            final XBRLInstance instance = (XBRLInstance) document;

            if (getXDTVersion() == XDT_07_09_2009 || getXDTVersion() == XDT_25_01_2012) {
                //Validate contexts
                com.elbeno.xbrl.util.XBRLParallelValidation.ValidationCode<XBRLContext> cVal
                        = new com.elbeno.xbrl.util.XBRLParallelValidation.ValidationCode<XBRLContext>() {

                            @Override
                            public void validate(XBRLContext context, XBRLValidationReport report) {
                                // Each context validates itself against this processor and its
                                // report is merged into the one passed in.
                                report.merge(context.validate(XDTProcessor.this));
                            }
                        };
                // Contexts come from the instance root and go through the shared parallel helper
                // together with this report.
                com.elbeno.xbrl.util.XBRLParallelValidation.validateInParallel(instance.getInstanceRootNode().getContexts(), cVal, report);
            }

            //Validate items
            com.elbeno.xbrl.util.XBRLParallelValidation.ValidationCode<XBRLFactItem> vFact
                    = new com.elbeno.xbrl.util.XBRLParallelValidation.ValidationCode<XBRLFactItem>() {

                        @Override
                        public void validate(XBRLFactItem fact, XBRLValidationReport report) {
                            try {
                                // Dead facts are skipped without any check.
                                if (fact.isDead()) {
                                    return;
                                }
                                XBRLContext aux = fact.getContext();
                                String contextID = aux.getId();
                                if (LogUtils.isEnabledFor(logger, Level.DEBUG)) {
                                    logger.log(Level.DEBUG, "Validating fact " + fact.getNodeName() + "\nAt " + fact.getXPointerXPath2Scheme() + "\nIn context \"" + contextID + "\" (or in another context that is c-equal to this one)");
                                }
                                // The dimensional check of a fact runs only once the primary item
                                // table has been created; when step one found no all or notAll
                                // arcrole the table stays null and no fact is checked.
                                XDTFact aux2 = new XDTFact(fact, XDTProcessor.this, true);
                                if (tablePrimaryItems != null) {
                                    StringBuilder buffer = new StringBuilder();
                                    XDTValidationFactHistory factHistory = new XDTValidationFactHistory();
                                    if (!aux2.validate(buffer, factHistory)) {
                                        // A failed check becomes one
                                        // PrimaryItemDimensionallyInvalidError carrying the
                                        // collected explanation text and the fact's validation
                                        // history.
                                        report.addException(new XDTValidationExceptionPrimaryItemDimensionallyInvalidError(fact, buffer.toString(), factHistory));
                                    }
                                }
                            } catch (XDTRuntimeException ex) {
                                // XDT runtime errors from one fact are added to the report instead
                                // of thrown, so the remaining facts are still checked.
                                report.addException(new XDTValidationException(ex.getQNameError(), "\n" + ex.getLocalizedMessage()));
                            }
                        }
                    };
            // Facts come from the instance root and go through the same parallel helper as
            // contexts.
            com.elbeno.xbrl.util.XBRLParallelValidation.validateInParallel(instance.getInstanceRootNode().getItems(), vFact, report);
        }

        if (LogUtils.isEnabledFor(logger, Level.DEBUG)) {
            logger.log(Level.DEBUG, "Finished XDT validation of report");
        }
        return report;
    }

    /**
     * Validates the DTS root document found in the cache; returns null when that root is not an
     * XBRL document.
     */
    @SuppressWarnings("ConstantConditions")
    public XBRLValidationReport validate() {
        //Get root node
        XMLDocumentURI instance = dts.cacheGet(dts.getRootURI());
        if (instance instanceof XBRLDocument) {
            XBRLValidationReport result = validate((XBRLDocument) instance);
            return result;
        }
        return null;
    }

    /**
     * Empties the domain member table in place, keeping the same map object; loadBase calls it
     * before each has-hypercube arc.
     */
    @SuppressWarnings("ConstantConditions")
    private void cleanTableOfDomainMembers() {
        if (tableDomainMembers != null) {
            tableDomainMembers.clear();
        }
    }

    /**
     * Same lazy lookup pattern over the dimension table; null when no dimension was recorded for
     * the QName.
     */
    @SuppressWarnings({"ConstantConditions", "CaughtExceptionImmediatelyRethrown"})
    public XDTDimension getDimension(QName qName) {
        if (!step1Executed) {
            try {
                validation_step1();
            } catch (XDTValidationException ex) {
                getContainer().getValidationReport().addException(ex);
            }
        }
        if (tableDimensions == null) {
            return null;
        }
        return tableDimensions.get(qName);
    }

    /**
     * Same lazy lookup pattern over the hypercube table; null when no hypercube was recorded for
     * the QName.
     */
    @SuppressWarnings({"ConstantConditions", "CaughtExceptionImmediatelyRethrown"})
    public XDTHypercube getHypercube(QName qName) {
        if (!step1Executed) {
            try {
                validation_step1();
            } catch (XDTValidationException ex) {
                getContainer().getValidationReport().addException(ex);
            }
        }
        if (tableHypercubes == null) {
            return null;
        }
        return tableHypercubes.get(qName);
    }

    /**
     * A missing or empty usable reads as true; otherwise Boolean's string constructor gives true
     * only for "true" in any letter case, so "TRUE" reads as true and any other text as false.
     */
    public static Boolean getUsable(XBRLRelationship relationship) {
        String s = relationship.getAttributeValue(usableQName);
        if (s == null || "".equals(s)) {
            s = "true";
        }
        return new Boolean(s);
    }

    /**
     * A missing closed attribute means open; a present value is true only when it equals "true"
     * ignoring case, so an empty value reads as false.
     */
    public static boolean isClosed(XBRLRelationship relationship) {
        String s = relationship.getAttributeValue(closedQName);
        if (s == null) {
            return false;
        }
        if (s == null || "".equals(s)) {
            s = "false";
        }
        return new Boolean(s).booleanValue();
    }

    /**
     * Appends a localized version label to the base description when getXDTVersion recognizes the
     * property; an unknown version gives the base text alone, always ending with a period.
     */
    public String getDescription() {
        String s = null;
        int ver = getXDTVersion();
        if (ver != -1) {
            if (ver == XDT_07_09_2009) {
                s = Messages.getString("XDTProcessor.WithCorrectedErrata") + " 2009-09-07";
            } else if (ver == XDT_18_09_2006) {
                s = Messages.getString("XDTProcessor.OriginalVersion") + " 2006-09-18";
            } else if (ver == XDT_25_01_2012) {
                s = Messages.getString("XDTProcessor.WithCorrectedErrata") + " 2012-01-25";
            }
        }
        //Fill result
        String result = Messages.getString("XDTProcessor.DescriptionBasic")
                + (s != null ? " " + s : "") + ".";
        return result;
    }

    public String getName() {
        return PROCESSORNAME;
    }

    /**
     * Static tooltip text, read from the same message key used when the processor is declared.
     */
    public static String getDescriptionStatic() {
        return Messages.getString("XDTPROCESSORNAMEONGUIS_TOOLTIP");
    }

    /**
     * Get an explicit dimension defintion container fragment for a dimension-member
     * pair
     *
     * @param dts DTS container
     * @param dimension Dimension
     * @param member Member
     * @return container xml fragment
     */
    public static XMLFragment getExplicitDimFragment(DTSContainer dts, QName dimension, QName member) {
        // Builds an xbrldi:explicitMember fragment whose dimension attribute is the dimension and
        // whose value is the member QName.
        XMLFragment result = getDimFragment(explicitMemberContainerQName, dts, dimension);
        result.setValue(XMLTools.qnameValue(member));
        return result;
    }

    /**
     * Get a typed dimension defintion container fragment for a
     * dimension-member-content tuple
     *
     * @param dts DTS container
     * @param dimension Dimension
     * @param content Content
     * @return container xml fragmen
     */
    public static XMLFragment getTypedDimFragment(DTSContainer dts, QName dimension, XMLFragment content) {
        // The typed content is added as the container's only child; the overload below sets an XDM
        // value instead.
        XMLFragment result = getDimFragment(typedMemberContainerQName, dts, dimension);
        result.addChild(content);
        return result;
    }

    public static XMLFragment getTypedDimFragment(DTSContainer dts, QName dimension, XdmValue content) {
        XMLFragment result = getDimFragment(typedMemberContainerQName, dts, dimension);
        result.setValue(content);
        return result;
    }

    /**
     * Get a dimension definition container fragment for a dimension-member pair
     *
     * @param type Node qName for the type of container
     * @param dts DTS container
     * @param dimension Dimension
     * @return container xml fragmen
     */
    private static XMLFragment getDimFragment(QName type, DTSContainer dts, QName dimension) {
        // The dimension attribute is added by local name, matching the unqualified dimensionQName
        // that getDimData and recurseFindExplicitContainer read.
        XMLFragment result = new XMLFragment(dts);
        result.setNodeName(type);
        result.addAttribute(dimensionQName.getLocalPart(), dimension);
        return result;
    }

    /**
     * Checks whether the dimension-member pair can be represented in the
     * scenario or only in the segment container
     *
     * @param dimension Dimension
     * @param member Member
     * @return <code>XBRLContext.ctSCENARIO</code> or <code>XBRLContext.ctSEGMENT</code>,
     * <code>0</code> if the member is not a primary item
     */
    public int getContainerForPrimaryItemAndDimension(QName dimension, QName member) {
        // Answers with the context element of the first hypercube use of this primary item that
        // includes the dimension; failing that, a cached choice; failing that, the container used
        // most for the dimension across all primary items, which is then cached.
        XDTPrimaryItem pi = getPrimaryItem(member);
        if (pi == null) {
            //Error: Member does not exist
            return 0;
        }
        Iterator<DTSBase> bases = pi.getBases();
        while (bases.hasNext()) {
            Iterator<XDTHypercubeUse> hcus = pi.getHypercubes(bases.next());
            while (hcus.hasNext()) {
                XDTHypercubeUse hcu = hcus.next();
                if (hcu.getDimension(dimension) != null) {
                    return hcu.getContextElement();
                }
            }
        }
        //Check cache. If not in cache, cache
        Integer i = getCacheOfPreferredContainers().getPreferredContainer(member, dimension);
        // A cached value of 0 is treated as no entry.
        if (i != 0) {
            return i;
        }
        //Iterate the dimensions and see where it is allowed.
        {
            // result[0] and result[1] add up each primary item's two counts for this dimension;
            // more in the first gives 3 (segment), otherwise 4 (scenario). For example totals 2
            // and 1 give 3, while 1 and 1 give 4.
            int[] result = new int[2];
            result[0] = 0;
            result[1] = 0;
            // tablePrimaryItems is not null here, because getPrimaryItem found this member in it
            // above.
            for (Iterator<XDTPrimaryItem> it = tablePrimaryItems.values().iterator(); it.hasNext();) {
                XDTPrimaryItem item = it.next();
                int[] aux = item.getDimensionUseContainer(dimension);
                result[0] += aux[0];
                result[1] += aux[1];
            }
            int cont;
            if (result[0] > result[1]) {
                cont = 3;
            } else if (result[0] < result[1]) {
                cont = 4;
            } else {
                cont = 4;
            }
            getCacheOfPreferredContainers().setPreferredContainer(member, dimension, cont);
            return cont;
        }
    }

    /**
     * Chooses segment (3) or scenario (4) for a dimension on a primary item and caches each choice
     * it makes. A cached value wins; an unknown primary item gets defaultContainer uncached.
     * Otherwise the first hypercube use listing the dimension decides, and each open use seen
     * before it rules out the other container. Example: one open use in context 4 not listing the
     * dimension leaves only the scenario, so 4 is returned and cached.
     */
    public Integer getPreferredContainer(QName primaryItem, QName dimension, int defaultContainer) {
        //Check cache. If not in cache, cache
        Integer i = getCacheOfPreferredContainers().getPreferredContainer(primaryItem, dimension);
        if (i != 0) {
            return i;
        }
        XDTPrimaryItem pi = getPrimaryItem(primaryItem);
        if (pi == null) {
            //Error: Member does not exist
            return defaultContainer;
        }
        boolean segment = true;
        boolean scenario = true;
        {
            Iterator<DTSBase> bases = pi.getBases();
            while (bases.hasNext()) {
                Iterator<XDTHypercubeUse> hcus = pi.getHypercubes(bases.next());
                while (hcus.hasNext()) {
                    XDTHypercubeUse hcu = hcus.next();
                    //Explicitly closed members has precedence
                    if (!hcu.getClosed()) {
                        // 3 is the segment, 4 the scenario
                        switch (hcu.getContextElement()) {
                            case 3:
                                scenario = false;
                                break;
                            case 4:
                                segment = false;
                                break;
                        }
                        //Dimension may be used in more than one conext so check all DTS
                    }
                    for (Iterator<XDTDimensionUse> it2 = hcu.getDimensions(); it2.hasNext();) {
                        XDTDimensionUse dim = it2.next();
                        if (dimension.equals(dim.getDimension().getItem().getQName())) {
                            int cont = hcu.getContextElement();
                            getCacheOfPreferredContainers().setPreferredContainer(primaryItem, dimension, cont);
                            return cont;
                        }
                    }
                }
            }
        }
        //Set result
        if (segment) {
            // With no use listing the dimension the segment is preferred while still allowed; if
            // both were ruled out, defaultContainer is returned uncached.
            getCacheOfPreferredContainers().setPreferredContainer(primaryItem, dimension, 3);
            return 3;
        } else if (scenario) {
            getCacheOfPreferredContainers().setPreferredContainer(primaryItem, dimension, 4);
            return 4;
        }
        //Case not allowed by constraints (MUST NOT HAPPEN)
        return defaultContainer;
    }

    /**
     * Created on first use; clear drops the cache, and the next call starts an empty one.
     */
    private CacheOfPreferredDimensionContainers getCacheOfPreferredContainers() {
        if (cacheContainers == null) {
            cacheContainers = new CacheOfPreferredDimensionContainers();
        }
        return cacheContainers;
    }

    public boolean isHidden() {
        return false;
    }

    /**
     * Releases the arcrole types, the cache, every table and the DTS reference, so getContainer
     * returns null afterwards; primary items get their own clear call before their table is
     * emptied.
     */
    @SuppressWarnings({"StringEquality", "StringEqualsEmptyString"})
    public void clear() {
        all = null;
        if (cacheContainers != null) {
            cacheContainers.clear();
            cacheContainers = null;
        }
        //Variable fields
        dim_def = null;
        dim_dom = null;
        dom_mem = null;
        dts = null;
        hyp_dim = null;
        notAll = null;
        if (tableDimensions != null) {
            tableDimensions.clear();
            tableDimensions = null;
        }
        if (tableDomainMembers != null) {
            tableDomainMembers.clear();
            tableDomainMembers = null;
        }
        if (tableHypercubes != null) {
            tableHypercubes.clear();
            tableHypercubes = null;
        }
        if (tablePrimaryItems != null) {
            Iterator<XDTPrimaryItem> it = tablePrimaryItems.values().iterator();
            while (it.hasNext()) {
                it.next().clear();
            }
            tablePrimaryItems.clear();
            tablePrimaryItems = null;
        }
    }

    /**
     * Runs the DTS-level first step and returns a new report holding its failure, if any; a second
     * call reports nothing because the step runs only once.
     */
    public XBRLValidationReport compileResources() {
        XBRLValidationReport report = new XBRLValidationReport(getContainer());
        //First ensure validation of elements checked
        try {
            validation_step1();
        } catch (XDTValidationException ex) {
            report.addException(ex);
        }
        return report;
    }

    /**
     * Nothing is released here; clear is the method that drops the tables.
     */
    public void freeUnnecessary() throws LicenseVerificationException, XBRLValidationException {
    }

    /**
     * Gives the arcrole that follows another in a dimensional chain: all or notAll lead to
     * hypercube-dimension, that leads to dimension-domain, and dimension-domain or domain-member
     * lead to domain-member, which can repeat; dimension-default or any other URI gives null.
     */
    public static String getConsecutiveArcroleType(String arcrole) {
        if ((arcrole.equals(all_arcrole_URI) || arcrole.contentEquals(notAll_arcrole_URI))) {
            return hypercube_dimension_arcrole_URI;
        } else if (arcrole.equals(hypercube_dimension_arcrole_URI)) {
            return dimension_domain_arcrole_URI;
        } else if (arcrole.equals(dimension_domain_arcrole_URI)) {
            return domain_member_arcrole_URI;
        } else if (arcrole.equals(domain_member_arcrole_URI)) {
            return domain_member_arcrole_URI;
        } else {
            return null;
        }
    }

    /**
     * Finds the first explicitMember container under the context whose dimension attribute equals
     * the given QName, matching element names by name-pool fingerprint, and returns its QName
     * value; null when the dimension is not reported.
     */
    public static QName getExplicitDimensionValue(XBRLContext context, QName dimension) {
        @SuppressWarnings("deprecation")
        int fingerPrint = context.getConfiguration().getNamePool().getFingerprint(explicitMemberContainerQName.getNamespaceURI(), explicitMemberContainerQName.getLocalPart());
        XMLFragment explicitDimContainer = recurseFindExplicitContainer(context, dimension, fingerPrint);
        if (explicitDimContainer != null) {
            return explicitDimContainer.getQNameValue();
        }
        return null;
    }

    /**
     * Same search over typedMember containers, returning the first child that is not a comment,
     * the typed value itself; null when the dimension is not reported.
     */
    public static XMLFragment getTypedDimensionValue(XBRLContext context, QName dimension) {
        @SuppressWarnings("deprecation")
        int fingerPrint = context.getConfiguration().getNamePool().getFingerprint(typedMemberContainerQName.getNamespaceURI(), typedMemberContainerQName.getLocalPart());
        XMLFragment typedDimContainer = recurseFindExplicitContainer(context, dimension, fingerPrint);
        if (typedDimContainer != null) {
            return typedDimContainer.getFirstChildNoComment();
        }
        return null;
    }

    /**
     * Pre-order, depth-first: a node is tested before its children, so the first match in document
     * order is returned.
     */
    private static XMLFragment recurseFindExplicitContainer(XMLFragment context, QName dimension, int fingerprint) {
        if (context.getFingerprint() == fingerprint) {
            QName qDim = context.getAttributeQNameValue(dimensionQName);
            if (qDim.equals(dimension)) {
                return context;
            }
        }
        for (Iterator<XMLFragment> it = context.getElements(); it.hasNext();) {
            XMLFragment aux = recurseFindExplicitContainer(it.next(), dimension, fingerprint);
            if (aux != null) {
                return aux;
            }
        }
        return null;
    }

    /**
     * Supporting constraint classes
     */
    private static class XDTProcessorAllRelationshipConstraints extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {

        /**
         * Tags the constraint with the processor name; the two overrides require an XBRLItem at
         * both ends of an all arc.
         */
        public XDTProcessorAllRelationshipConstraints() {
            super(XDTProcessor.PROCESSORNAME);
        }

        @Override
        public Class<? extends XMLFragment> getSourceSuperClass() {
            return XBRLItem.class;
        }

        @Override
        public Class<? extends XMLFragment> getTargetSuperClass() {
            return XBRLItem.class;
        }
    }

    private static class XDTProcessorNotAllRelationshipConstraints extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {

        /**
         * Same requirement for notAll arcs: items at both ends.
         */
        public XDTProcessorNotAllRelationshipConstraints() {
            super(XDTProcessor.PROCESSORNAME);
        }

        @Override
        public Class<? extends XMLFragment> getSourceSuperClass() {
            return XBRLItem.class;
        }

        @Override
        public Class<? extends XMLFragment> getTargetSuperClass() {
            return XBRLItem.class;
        }
    }

    private static class XDTProcessorHypercubeDimensionRelationshipConstraints extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {

        /**
         * Same requirement for hypercube-dimension arcs: items at both ends.
         */
        public XDTProcessorHypercubeDimensionRelationshipConstraints() {
            super(XDTProcessor.PROCESSORNAME);
        }

        @Override
        public Class<? extends XMLFragment> getSourceSuperClass() {
            return XBRLItem.class;
        }

        @Override
        public Class<? extends XMLFragment> getTargetSuperClass() {
            return XBRLItem.class;
        }
    }

    private static class XDTProcessorDimensionDomainRelationshipConstraints extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {

        /**
         * Same requirement for dimension-domain arcs: items at both ends.
         */
        public XDTProcessorDimensionDomainRelationshipConstraints() {
            super(XDTProcessor.PROCESSORNAME);
        }

        @Override
        public Class<? extends XMLFragment> getSourceSuperClass() {
            return XBRLItem.class;
        }

        @Override
        public Class<? extends XMLFragment> getTargetSuperClass() {
            return XBRLItem.class;
        }
    }

    private static class XDTProcessorDomainMemberRelationshipConstraints extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {

        /**
         * Same requirement for domain-member arcs: items at both ends.
         */
        public XDTProcessorDomainMemberRelationshipConstraints() {
            super(XDTProcessor.PROCESSORNAME);
        }

        @Override
        public Class<? extends XMLFragment> getSourceSuperClass() {
            return XBRLItem.class;
        }

        @Override
        public Class<? extends XMLFragment> getTargetSuperClass() {
            return XBRLItem.class;
        }
    }

    private static class XDTProcessorDimensionDefaultRelationshipConstraints extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {

        /**
         * Same requirement for dimension-default arcs: items at both ends.
         */
        public XDTProcessorDimensionDefaultRelationshipConstraints() {
            super(XDTProcessor.PROCESSORNAME);
        }

        @Override
        public Class<? extends XMLFragment> getSourceSuperClass() {
            return XBRLItem.class;
        }

        @Override
        public Class<? extends XMLFragment> getTargetSuperClass() {
            return XBRLItem.class;
        }
    }
}
