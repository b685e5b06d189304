/*
 * Acts as the core XBRL validation plug-in for a DTSContainer. It registers itself and its
 * user-visible properties with the container, installs constraint checkers for each standard
 * arcrole and linkbase type, and runs semantic checks over taxonomies and instances. validate()
 * walks the container's root documents and hands each one to validate(XBRLDocument). That method
 * runs the taxonomy, requires-element, summation-item, essence-alias, cycle and, when enabled,
 * per-fact content checks according to the whatToValidate bit mask, merging every result into one
 * XBRLValidationReport. These calls share a visited-document set, a re-entrancy flag, a
 * per-linkbase cache of cycle reports and an optional arcrole filter for cycle checks; create()
 * reuses and resets a processor already registered on the container, so the visited set and the
 * cycle cache start empty.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.c11.errors.C11calc11eNonDecimalItemNodeException;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyCalculationCircular;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyCalculationMismatch;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyCalculationPeriodTypeMismatch;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyCalculationSkipped;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyComparingWithZeroPrecisionZero;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyRoundToPrecision0;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyWithContributors;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionConceptLabelSourceIsNotConcept;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionConceptLabelTargetIsNotLocalAndRelationshipIsNotProhibit;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionConceptLabelTargetIsNotResource;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionConceptReferenceSourceIsNotConcept;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionConceptReferenceTargetIsNotLocalAndRelationshipIsNotProhibit;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionConceptReferenceTargetIsNotResource;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEssenceAliasDifferentBalance;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEssenceAliasDifferentItemTypes;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEssenceAliasDifferentPeriodTypes;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEssenceAliasNonUEqual;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEssenceAliasNonVEqual;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEssenceAliasSourceNotItem;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEssenceAliasTargetNotItem;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionFactError;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionFactFootnotearcSourceNotFact;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionFactFootnotearcSourceOutOfInstanceScope;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionFactFootnotearcTargetNotResource;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionFactFootnotearcTargetOutOfInstanceScope;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionFootnoteLangMissing;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionGeneralSpecialSourceNotItem;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionGeneralSpecialTargetNotItem;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidDirectedCyclesFound;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidUndirectedCyclesFound;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidUseOfArcrole;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionParentChildSourceIsNotConcept;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionParentChildTargetIsNotConcept;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionPreferredLabelLabelNotFound;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionPreferredLabelRoleNotDefined;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionRequiresElementSourceNotConcept;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionRequiresElementTargetNotConcept;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionRequiresElementTargetNotFound;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSimilarTuplesSourceNotTuple;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSimilarTuplesTargetNotTuple;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSummationItemInvalidCreditDebit;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSummationItemSourceNotItem;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSummationItemSourceNotNumeric;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSummationItemTargetNotItem;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSummationItemTargetNotNumeric;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.GenericLinkbase;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.ReferenceLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLabelResource;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.exLinks.XBRLlrrAndRelationshipConstraints;
import com.elbeno.xbrl.om.exLinks.XBRLlrrAndRelationshipConstraints.ExtraRelationshipValidationInterface;
import com.elbeno.xbrl.om.exLinks.XBRLlrrAndRelationshipConstraints.ValidateRelationshipAnchor;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.table.layout.FactsListClassifier;
import com.elbeno.xbrl.om.table.layout.FactsListClassifierFactory;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLElementDefinition;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLItem.BalanceType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.util.CollectionArray;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XBRLParallelValidation;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.ee.schema.ElementDecl;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.type.SchemaDeclaration;

import org.apache.logging.log4j.Level;

/**
 * Implements both the plug-in contract and the validation-configuration contract. The same object
 * therefore holds the VALIDATE_* mask it reads, and it is also the processor passed into
 * documentToValidate.validate(this) and fact.validate(this).
 */
public class XBRLCoreProcessor implements XBRLPlugInProcessor, XBRLValidationConfiguration {

    /**
     * Key under which the processor registers with the container and is found again by create().
     * Every property and constraint declared here is filed under it.
     */
    public final static String PROCESSORNAME = "XBRL21Core";
    /**
     * Assigned once by the constructor and set to null by clear(). Every validation method reads
     * it to build reports, look up arcrole types and read properties.
     */
    private DTSContainer dts = null;

    /**
     * Returns null for a null container. Otherwise it looks up a processor already registered
     * under PROCESSORNAME; if one exists, it resets that processor and returns it, so a second
     * create() on the same container yields the same object with empty caches. Only when none is
     * registered does it construct a new one; that constructor verifies the license and registers
     * itself. The cast assumes that whatever is registered under this name is an
     * XBRLCoreProcessor.
     */
    static public XBRLCoreProcessor create(DTSContainer dts) throws LicenseVerificationException {
        //If the dts is null return null
        if (dts == null) {
            return null;
        }
        XBRLCoreProcessor c = (XBRLCoreProcessor) dts.getProcessor(PROCESSORNAME);
        if (c != null) {
            c.reset();
            return c;
        }
        return new XBRLCoreProcessor(dts);
    }

    /**
     * Returns the DTSContainer associated with the Processor.
     *
     * @return The DTSContainer associated with the Processor.
     */
    public DTSContainer getContainer() {
        return dts;
    }

    /**
     * Only drops the container reference. The visited set, the cycle cache and the mask are left
     * as they are.
     */
    public void clear() {
        dts = null;
    }

    /**
     * Bit mask tested by validate(XBRLDocument). The default turns on five checks but not
     * VALIDATE_CONTENT, so per-fact validation in validateContent runs only after a caller sets
     * that bit through setWhatToValidate. reset() restores exactly this default.
     */
    private int whatToValidate = XBRLValidationConfiguration.VALIDATE_SUMMATION_ITEM |
            XBRLValidationConfiguration.VALIDATE_ESSENCE_ALIAS |
            XBRLValidationConfiguration.VALIDATE_CYCLES |
            XBRLValidationConfiguration.VALIDATE_REQUIRES_ELEMENT |
            XBRLValidationConfiguration.VALIDATE_TAXONOMY;

    /**
     * When null, cycle checks cover every arcrole of every base set. When non-null,
     * validateCyclesOnExtendedLink skips any arcrole not in the set. Only setArcrolesToCheckCycles
     * changes it; reset() leaves it alone.
     */
    private HashSet<XBRLArcroleType> filterArcroles = null;
    /**
     * Re-entrancy guard. It is true for the whole run of validate(XBRLDocument), so a nested call
     * made while a document is being validated, for example from
     * documentToValidate.validate(this), returns null instead of recursing.
     */
    private boolean validating = false;
    /**
     * Documents already visited in the current run. Instances are never added, so an instance can
     * be validated again. validate() clears the set in its finally block.
     */
    private HashSet<XBRLDocument> validated = new HashSet<>();
    /**
     * Cycle reports cached by linkbase element QName. Every validated document calls
     * validateCycles, and this map keeps the base sets from being walked again each time. Only
     * reset() empties it.
     */
    private Map<QName, XBRLValidationReport> mapCyclesValidation = new HashMap<>();

    /**
     * Clean the internal cache of processed objects.
     */
    public void reset() {
        // Leaves filterArcroles and the container reference untouched, so a reused processor keeps
        // its cycle filter.
        validated.clear();
        mapCyclesValidation.clear();
        validating = false;
        whatToValidate = XBRLValidationConfiguration.VALIDATE_SUMMATION_ITEM |
                XBRLValidationConfiguration.VALIDATE_ESSENCE_ALIAS |
                XBRLValidationConfiguration.VALIDATE_CYCLES |
                XBRLValidationConfiguration.VALIDATE_REQUIRES_ELEMENT |
                XBRLValidationConfiguration.VALIDATE_TAXONOMY;
    }

    /**
     * Verifies the license first, so nothing is registered if that check throws. It then registers
     * the processor descriptor globally the first time, stores the container and registers itself
     * on it so create() can find it later. The constructor expects the processors-sequence
     * property to be present, because indexOf is called on its value.
     */
    private XBRLCoreProcessor(DTSContainer dts) throws LicenseVerificationException {
        Platform.getVerifier().verifyFeature("XBRL21", Messages.getString("LICENSE_ERROR"));

        if (! DTSContainerPropertiesHelper.isProcessorRegistered(PROCESSORNAME))
        	XBRLCoreProcessor.registerProcessorStatic();
        this.dts = dts;
        dts.registerProcessor(PROCESSORNAME, this);

        String processorsSequence = dts.getProperties().getProperty("http://www.reportingstandard.com/properties/processors-sequence");
        // The generic-linkbase roleRef/arcroleRef requirement defaults to true when the processor
        // sequence mentions XBRLFormula, and to false otherwise. In each addProperty call the
        // value after the tooltip key is repeated among the values that follow, so it reads as the
        // default followed by the allowed choices.
        if (processorsSequence.indexOf("XBRLFormula") >= 0) {
            DTSContainerPropertiesHelper.addProperty(PROCESSORNAME,
            		"http://www.reportingstandard.com/properties/generic-linkbase/require-roleRef-arcroleRef", 
            		Messages.getString("GENERIC_LINKBASE_REQUIRE_ROLEREF_ARCROLEREF"), 
            		Messages.getString("GENERIC_LINKBASE_REQUIRE_ROLEREF_ARCROLEREF_TOOLTIP"), 
            		"true", "true", "false");  
        } else {
        	DTSContainerPropertiesHelper.addProperty(PROCESSORNAME,
            		"http://www.reportingstandard.com/properties/generic-linkbase/require-roleRef-arcroleRef", 
            		Messages.getString("GENERIC_LINKBASE_REQUIRE_ROLEREF_ARCROLEREF"), 
            		Messages.getString("GENERIC_LINKBASE_REQUIRE_ROLEREF_ARCROLEREF_TOOLTIP"), 
            		"false", "false", "true");
        }
        // Must come after the container is stored, because the constraint checker is taken from
        // the container passed in.
        registerConstraints(dts);

    }
   
    /**
     * Declares the processor and its configurable properties to DTSContainerPropertiesHelper. The
     * constructor calls it only when the helper does not yet know PROCESSORNAME. Values are plain
     * strings; validateSummationItemInInstance later reads duplicate-is-inconsistency and
     * compare-with-number-p-zero-is-inconsistency from the container with a fallback of "false".
     */
    public static void registerProcessorStatic() {
    	DTSContainerPropertiesHelper.registerProcessor(PROCESSORNAME, 
        		Messages.getString("XBRLCOREPROCESSORNAMEONGUIS"), 
        		Messages.getString("XBRLCOREPROCESSORNAMEONGUISTOOLTIP"), 
        		null);
    	DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
        		"http://www.reportingstandard.com/properties/always_add_ref_2006_02_27_schema_to_DTS", 
        		Messages.getString("ALWAYS_ADD_ref_2006_02_27_xsd_SCHEMA_TO_DTS"), 
        		Messages.getString("ALWAYS_ADD_ref_2006_02_27_xsd_SCHEMA_TO_DTS_TOOLTIP"), 
        		"false", "false", "true");
        // Read by validateSummationItemInInstance as rounding0isInconsistency. When it is true, a
        // calculation total whose precision is zero and which differs from the computed sum gets
        // an extra inconsistency.
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/compare-with-number-p-zero-is-inconsistency", 
				Messages.getString("CONSIDER_COMPARISON_WITH_NUMBER_WITH_PRECISION_ZERO_AS_INCONSISTENCY"), 
				Messages.getString("CONSIDER_COMPARISON_WITH_NUMBER_WITH_PRECISION_ZERO_AS_INCONSISTENCY_TOOLTIP"), 
				"false", "false", "true");
        // Read twice by validateSummationItemInInstance. It controls whether a skipped
        // calculation, caused by a duplicate total or a duplicate contributor, is reported as
        // XBRLInconsistencyCalculationSkipped.
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/duplicate-is-inconsistency", 
				Messages.getString("CONSIDER_DUPLICATES_AS_INCONSISTENCIES"), 
				Messages.getString("CONSIDER_DUPLICATES_AS_INCONSISTENCIES_TOOLTIP"), 
				"false", "false", "true");
    	DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/dts-discovery-on-different-file-names", 
				Messages.getString("DTS_DISCOVERY_ON_DIFFERENT_FILE_NAMES"), 
				Messages.getString("DTS_DISCOVERY_ON_DIFFERENT_FILE_NAMES_TOOLTIP"), 
				"warning", "error", "warning", "ignore");
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/generic-linkbase/label-version", 
				Messages.getString("GENERIC_LABEL_VERSION"), 
				Messages.getString("GENERIC_LABEL_VERSION_TOOLTIP"), 
				"GENERIC_LABEL_22_JUN_2009", 
				"GENERIC_LABEL_22_JUN_2009", 
				"GENERIC_LABEL_CURRENT_EXPERIMENTAL");
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/generic-linkbase/reference-version", 
				Messages.getString("GENERIC_REFERENCE_VERSION"), 
				Messages.getString("GENERIC_REFERENCE_VERSION_TOOLTIP"), 
				"GENERIC_REFERENCE_22_JUN_2009", 
				"GENERIC_REFERENCE_22_JUN_2009", 
				"GENERIC_REFERENCE_CURRENT_EXPERIMENTAL");
        // The choices are log4j Level names, with ERROR as the default and OFF and ALL at the
        // extremes.
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/log-level", 
				Messages.getString("LOG_LEVEL"), 
				Messages.getString("LOG_LEVEL_TOOLTIP"), 
				Level.ERROR.toString(),
				Level.OFF.toString(),
				Level.ERROR.toString(),
				Level.INFO.toString(),
				Level.WARN.toString(),
				Level.DEBUG.toString(),
				Level.TRACE.toString(),
				Level.ALL.toString());
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/use-cache", 
				Messages.getString("USE_CACHE_PROPERTY"), 
				Messages.getString("USE_CACHE_PROPERTY_TOOLTIP"), 
				"true", 
				"true", 
				"false");
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/xbrl-version", 
				Messages.getString("XBRL_VERSION"), 
				Messages.getString("XBRL_VERSION_TOOLTIP"), 
				"XBRL_20_FEB_2013",
				"XBRL_20_FEB_2013",
				"XBRL_25_JAN_2012",
                "XBRL_PER_7_MAR_2011",
				"XBRL_2_JUL_2008");
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/IXBRLProcessor/Version", 
				Messages.getString("IXBRL_VERSION"), 
				Messages.getString("IXBRL_VERSION_TOOLTIP"), 
				"V1.1", 
				"V1.1", 
				"V1.0");
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/show-exactitude-details", 
				Messages.getString("DTS_SHOW_EXACTITUDE_DETAILS"), 
				Messages.getString("DTS_SHOW_EXACTITUDE_DETAILS_TOOLTIP"), 
				"true", 
				"true", 
				"false");
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/IXBRLProcessor/deduplicate", 
				Messages.getString("IXBRL_DEDUPLICATE_FACTS_AFTER_LOAD"), 
				Messages.getString("IXBRL_DEDUPLICATE_FACTS_AFTER_LOAD_TOOLTIP"), 
				"false", 
				"false", 
				"true");
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/ParallelProcessing", 
				Messages.getString("PARALLEL_PROCESSING"), 
				Messages.getString("PARALLEL_PROCESSING_TOOLTIP"), 
				"true", 
				"true", 
				"false");
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/dts-discovery-trust-namespaces-only", 
				Messages.getString("DTS_DISCOVERY_TRUST_NAMESPACES_ONLY"), 
				Messages.getString("DTS_DISCOVERY_TRUST_NAMESPACES_ONLY_TOOLTIP"), 
				"false", 
				"false", 
				"true");
    	DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/dts-discovery-trust-namespaces-only-for-official-files", 
				Messages.getString("DTS_DISCOVERY_TRUST_NAMESPACES_ONLY_FOR_OFFICIAL_FILES"), 
				Messages.getString("DTS_DISCOVERY_TRUST_NAMESPACES_ONLY_FOR_OFFICIAL_FILES_TOOLTIP"), 
				"false", 
				"false", 
				"true");
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/serialization-output-default-values", 
				Messages.getString("SERIALIZATION_OUTPUT_DEFAULT_ATTRIBUTE_VALUES"), 
				Messages.getString("SERIALIZATION_OUTPUT_DEFAULT_ATTRIBUTE_VALUES_TOOLTIP"), 
				"false", 
				"false", 
				"true");   
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/allow-spaces-on-uris", 
				Messages.getString("DTS_DISCOVERY_ALLOWSPACESONURIS"), 
				Messages.getString("DTS_DISCOVERY_ALLOWSPACESONURIS_TOOLTIP"), 
				"false", 
				"false", 
				"true");
        // The choices are strings, and one of them, "unlimited", is not a number.
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/error-message-max-chars", 
				Messages.getString("DTS_ERROR_MESSAGE_MAX_CHARS"), 
				Messages.getString("DTS_ERROR_MESSAGE_MAX_CHARS_TOOLTIP"), 
				"1500",
				"500",
				"1500",
				"3000",
				"unlimited");
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/dts-discovery-raise-warning-on-files-same-manespace", 
				Messages.getString("DTS_DISCOVERY_RAISE_WARNING_IF_TWO_FILES_HAVE_SAME_NAMESPACE"), 
				Messages.getString("DTS_DISCOVERY_RAISE_WARNING_IF_TWO_FILES_HAVE_SAME_NAMESPACE_TOOLTIP"), 
				"false", 
				"false", 
				"true");
        DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/taxonomy_packages_ignore_common_folder_names", 
				Messages.getString("TAXONOMY_PACKAGES_IGNORE_COMMON_FOLDER_NAMES"), 
				Messages.getString("TAXONOMY_PACKAGES_IGNORE_COMMON_FOLDER_NAMES_TOOLTIP"), 
				"false", 
				"false", 
				"true");	
    }
    
    /**
     * Fills the container's constraint registry with two kinds of checkers. Per-arcrole checkers
     * test the source and target types of each relationship and run any extra checks.
     * Per-extended-link checkers report standard arcroles used in the wrong linkbase. The
     * registry, not this class, decides when to call them.
     */
    private void registerConstraints(DTSContainer dtsContainer) {
        XBRLlrrAndRelationshipConstraints c = dtsContainer.getLRRAndRelationshipsConstraintsChecker();

        c.addArcroleConstraints("http://www.xbrl.org/2003/arcrole/summation-item", new CoreProcessorSummationItemRelationshipConstraints());
        c.addExtendedLinkConstraints(CalculationLinkbase.lbType, new CoreProcessorCalculationLinkbaseRelationshipContraints());
        c.addArcroleConstraints("http://www.xbrl.org/2003/arcrole/general-special", new CoreProcessorGeneralSpecialRelationshipConstraints());
        c.addArcroleConstraints("http://www.xbrl.org/2003/arcrole/essence-alias", new CoreProcessorEssenceAliasRelationshipConstraints());
        c.addArcroleConstraints("http://www.xbrl.org/2003/arcrole/similar-tuples", new CoreProcessorSimilarTuplesRelationshipConstraints());
        c.addArcroleConstraints("http://www.xbrl.org/2003/arcrole/requires-element", new CoreProcessorRequiresElementRelationshipConstraints());
        c.addExtendedLinkConstraints(DefinitionLinkbase.lbType, new CoreProcessorDefinitionLinkbaseRelationshipConstaint());
        c.addArcroleConstraints("http://www.xbrl.org/2003/arcrole/fact-footnote", new CoreProcessorFactFootnoteRelationshipConstraints());
        c.addExtendedLinkConstraints(FootnoteLinkbase.lbType, new CoreProcessorFootnoteLinkbaseRelationshipConstaint());
        c.addArcroleConstraints("http://www.xbrl.org/2003/arcrole/concept-label", new CoreProcessorConceptLabelRelationshipConstraints());
        c.addExtendedLinkConstraints(LabelLinkbase.lbType, new CoreProcessorLabelLinkbaseRelationshipConstaint());
        c.addArcroleConstraints("http://www.xbrl.org/2003/arcrole/parent-child", new CoreProcessorParentChildRelationshipConstraints());
        c.addExtendedLinkConstraints(PresentationLinkbase.lbType, new CoreProcessorPresentationLinkbaseRelationshipConstaint());
        c.addArcroleConstraints("http://www.xbrl.org/2003/arcrole/concept-reference", new CoreProcessorConceptReferenceRelationshipConstraints());
        c.addExtendedLinkConstraints(ReferenceLinkbase.lbType, new CoreProcessorReferenceLinkbaseRelationshipConstaint());
        c.addArcroleConstraints("http://xbrl.org/arcrole/2008/element-label", new CoreProcessorElementLabelRelationshipConstraints());
        c.addArcroleConstraints("http://xbrl.org/arcrole/2008/element-reference", new CoreProcessorElementReferenceRelationshipConstraints());
    }

    /**
     * Ignores its argument. Settings come from the container's properties and from the
     * whatToValidate mask instead.
     */
    public void configure(Properties properties) {

    }

    /**
     * For concept-reference arcs, the source must be a concept definition and the target a
     * resource. The target must also sit in the same extended link as the arc unless the arc is a
     * prohibiting one.
     */
    private static class CoreProcessorConceptReferenceRelationshipConstraints 
	    extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {    
	    	
	    	public CoreProcessorConceptReferenceRelationshipConstraints() {
				super(PROCESSORNAME);
				// Each anchor validator returns a new report for a single relationship, and that
				// report is empty when the check passes. isAssignableFrom on the runtime class
				// lets any subclass of the declared super class through.
				validationFrom = new ValidateRelationshipAnchor[] {
						new ValidateRelationshipAnchor() {
							
							@Override
							public XBRLValidationReport anchorValidateRelationship(
									XBRLExtendedLink el,
									XBRLRelationship relationship, XMLFragment from) {
								XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
								if (!getSourceSuperClass().isAssignableFrom(from.getClass())) 
									res.addException(new XBRLValidationExceptionConceptReferenceSourceIsNotConcept(relationship));
								return res;
							}
						}
				};
				validationTo = new ValidateRelationshipAnchor[] {
						new ValidateRelationshipAnchor() {
							
							@Override
							public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink el,
									XBRLRelationship relationship, XMLFragment to) {
								XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
								if (!getTargetSuperClass().isAssignableFrom(to.getClass()))
									res.addException(new XBRLValidationExceptionConceptReferenceTargetIsNotResource(relationship));
								// use 1 is the prohibited use
								else if (relationship.getUse() != 1 && ((XBRLResource)to).getParentXBRL() != relationship.getParentXBRL()) {
									res.addException(new XBRLValidationExceptionConceptReferenceTargetIsNotLocalAndRelationshipIsNotProhibit(relationship));
								}
								return res;
							}
						}
				};
			}

			public Class<? extends XMLFragment> getSourceSuperClass() {
				return XBRLElementDefinition.class;
			}

			public Class<? extends XMLFragment> getTargetSuperClass() {
				return XBRLResource.class;
			}
	    }

	    /**
	     * For parent-child arcs, both ends must be concept definitions. The extra check makes sure
	     * a preferredLabel attribute names a known role for which the target concept actually has
	     * a label.
	     */
	    private static class CoreProcessorParentChildRelationshipConstraints 
	    extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {    
	    	
	    	public CoreProcessorParentChildRelationshipConstraints() {
				super(PROCESSORNAME);
				validationFrom = new ValidateRelationshipAnchor[] {
						new ValidateRelationshipAnchor() {
							
							@Override
							public XBRLValidationReport anchorValidateRelationship(
									XBRLExtendedLink el,
									XBRLRelationship relationship, XMLFragment from) {
								XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
								if (!getSourceSuperClass().isAssignableFrom(from.getClass())) 
									res.addException(new XBRLValidationExceptionParentChildSourceIsNotConcept(relationship));
								return res;
							}
						}
				};
				validationTo = new ValidateRelationshipAnchor[] {
						new ValidateRelationshipAnchor() {
							
							@Override
							public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink el,
									XBRLRelationship relationship, XMLFragment to) {
								XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
								if (!getTargetSuperClass().isAssignableFrom(to.getClass()))
									res.addException(new XBRLValidationExceptionParentChildTargetIsNotConcept(relationship));
								return res;
							}
						}
				};
				extraValidationInstance = new ExtraRelationshipValidationInterface[] {
						new ExtraRelationshipValidationInterface() {
							
							@Override
							public XBRLValidationReport extraValidateRelationship(
									XBRLExtendedLink el, XBRLRelationship relationship) {
								DTSContainer container = relationship.getContainer();
								XBRLValidationReport res = new XBRLValidationReport(container);
								// A missing or empty preferredLabel skips the whole check, so the
								// report stays empty.
								String preferredLabelRoleType = relationship.getAttributeValue(PresentationLinkbase.preferredLabel);
								if ((preferredLabelRoleType != null) && !("".equals(preferredLabelRoleType))) {
									// The role is resolved first as a static role by URI, then as
									// the first role type the DTS defines for that URI. An empty
									// lookup throws IndexOutOfBoundsException and leaves the role
									// null, which is reported as RoleNotDefined.
									XBRLRoleType searchedPreferredLabelRoleType = container.getStaticRoleTypeByURI(preferredLabelRoleType);
									if (searchedPreferredLabelRoleType == null) {
										try {
											searchedPreferredLabelRoleType = container.getRoleType(preferredLabelRoleType).get(0);
										} catch (IndexOutOfBoundsException e) {
											searchedPreferredLabelRoleType = null;
										}
									}
									XBRLValidationException ex;
									if (searchedPreferredLabelRoleType == null) {
										ex = new XBRLValidationExceptionPreferredLabelRoleNotDefined(relationship, preferredLabelRoleType);
										res.addException(ex);
									}
									// The label search still runs with a null role. Since a match
									// needs a non-null role, an undefined role also produces
									// LabelNotFound, so the relationship gets two exceptions.
									XMLFragment to = relationship.getTo();
									boolean labelFound = false;
									// Scans every label-linkbase role base, and within each base
									// the concept-label relationships leaving the target concept.
									// It stops at the first label resource whose role URI equals
									// the preferred one. The break only leaves the inner loop; the
									// outer loop stops through its labelFound condition.
									Iterator<XBRLRoleType> t1 = container.getBaseRoles(LabelLinkbase.lbType);
									while (t1.hasNext() && (!labelFound)) {
										XBRLRoleType t2 = t1.next();
										DTSBase base = container.getBase(LabelLinkbase.lbType, t2);
										Iterator<XBRLRelationship> it = to.getFromRelationships(container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label"), base);
										while (it.hasNext() && (!labelFound)) {
											XBRLRelationship rel = it.next();
											try {
												((LabelLinkbase)rel.getParentXBRL()).getLabelsForRole(searchedPreferredLabelRoleType);
												XMLFragment labelTo = rel.getTo();
				
												if (labelTo instanceof XBRLLabelResource) {
													XBRLLabelResource labelResource = (XBRLLabelResource)labelTo;
													// Label resources without a role never match.
													if (labelResource.getRoleType() != null && searchedPreferredLabelRoleType != null) {
														XBRLRoleType labelResourceRole = labelResource.getRoleType();
														if (searchedPreferredLabelRoleType.getRoleAndArcroleURI().equals(labelResourceRole.getRoleAndArcroleURI())) {
															labelFound = true;
															break;
														}
													}
												}
											}
											catch (XBRLValidationException e1) {
												res.addException(e1);
											}
										}
									}
									// For example, a preferredLabel role that the DTS defines, but
									// for which the concept only has a label of a different role,
									// ends here with LabelNotFound.
									if (!labelFound) {
										ex = new XBRLValidationExceptionPreferredLabelLabelNotFound(relationship, preferredLabelRoleType);
										res.addException(ex);
									}
								}
								return res;
							}
						}
				};
			}

			public Class<? extends XMLFragment> getSourceSuperClass() {
				return XBRLElementDefinition.class;
			}

			public Class<? extends XMLFragment> getTargetSuperClass() {
				return XBRLElementDefinition.class;
			}
	    }
    
	    /**
	     * Declares only the class bounds for element-reference arcs: any fragment as source and a
	     * resource as target. This class installs no anchor validators and no extra checks.
	     */
	    private static class CoreProcessorElementReferenceRelationshipConstraints
	    extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {
	
		public CoreProcessorElementReferenceRelationshipConstraints() {
			super(PROCESSORNAME);
		}
	
		public Class<? extends XMLFragment> getSourceSuperClass() {
			return XMLFragment.class;
		}

		public Class<? extends XMLFragment> getTargetSuperClass() {
			return XBRLResource.class;
		}
	}
	 
	 /**
	  * Like the element-reference constraints, it sets only the class bounds for element-label
	  * arcs and adds no validators of its own.
	  */
	 private static class CoreProcessorElementLabelRelationshipConstraints
	    extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {
	
		public CoreProcessorElementLabelRelationshipConstraints() {
			super(PROCESSORNAME);
		}
	
		public Class<? extends XMLFragment> getSourceSuperClass() {
			return XMLFragment.class;
		}

		public Class<? extends XMLFragment> getTargetSuperClass() {
			return XBRLResource.class;
		}
	}
	
	 /**
	  * Same checks as the concept-reference constraints, applied to concept-label arcs, each with
	  * its own exception types.
	  */
	 private static class CoreProcessorConceptLabelRelationshipConstraints
	    extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {
	
		public CoreProcessorConceptLabelRelationshipConstraints() {
			super(PROCESSORNAME);
			validationFrom = new ValidateRelationshipAnchor[] {
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(
								XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment from) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!getSourceSuperClass().isAssignableFrom(from.getClass())) 
								res.addException(new XBRLValidationExceptionConceptLabelSourceIsNotConcept(relationship));
							return res;
						}
					}
			};
			validationTo = new ValidateRelationshipAnchor[] {
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment to) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!getTargetSuperClass().isAssignableFrom(to.getClass()))
								res.addException(new XBRLValidationExceptionConceptLabelTargetIsNotResource(relationship));
							// use 1 is the prohibited use
							else if (relationship.getUse() != 1 && ((XBRLResource)to).getParentXBRL() != relationship.getParentXBRL()) {
								res.addException(new XBRLValidationExceptionConceptLabelTargetIsNotLocalAndRelationshipIsNotProhibit(relationship));
							}
							return res;
						}
					}
			};
		}
	
		public Class<? extends XMLFragment> getSourceSuperClass() {
			return XBRLElementDefinition.class;
		}

		public Class<? extends XMLFragment> getTargetSuperClass() {
			return XBRLResource.class;
		}
	}
     
    /**
     * For fact-footnote arcs, the source must be a fact from the same instance that contains the
     * extended link. The target must be a resource in that same document and must carry a
     * language. The extra check compares the arc's parent with the target's parent.
     */
    private static class CoreProcessorFactFootnoteRelationshipConstraints 
    extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {    
    	
    	public CoreProcessorFactFootnoteRelationshipConstraints() {
			super(PROCESSORNAME);
			validationFrom = new ValidateRelationshipAnchor[] {
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(
								XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment from) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!getSourceSuperClass().isAssignableFrom(from.getClass())) 
								res.addException(new XBRLValidationExceptionFactFootnotearcSourceNotFact(relationship));
							else if (el.getParentDocument() != ((XBRLFact) from).getInstance())
								res.addException(new XBRLValidationExceptionFactFootnotearcSourceOutOfInstanceScope(relationship));
							return res;
						}
					}
			};
			validationTo = new ValidateRelationshipAnchor[] {
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment to) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!getTargetSuperClass().isAssignableFrom(to.getClass()))
								res.addException(new XBRLValidationExceptionFactFootnotearcTargetNotResource(relationship));
							else {
								// The document-scope check and the language check are independent,
								// so a footnote in another document that also has no language gets
								// both exceptions.
								if (el.getParentDocument() != ((XBRLResource) to).getParentDocument())
									res.addException(new XBRLValidationExceptionFactFootnotearcTargetOutOfInstanceScope(relationship));
								
								// A footnote must declare its language
								if (to.getLang() == null) {
									res.addException(new XBRLValidationExceptionFootnoteLangMissing(to));
								}
							}
							return res;
						}
					}
			};
			extraValidationInstance = new ExtraRelationshipValidationInterface[] {
					new ExtraRelationshipValidationInterface() {
						
						@Override
						public XBRLValidationReport extraValidateRelationship(
								XBRLExtendedLink link,
								XBRLRelationship relationship) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							// Unlike the anchor checks, which compare by identity, this one uses
							// equals on the parent objects and reports the same out-of-scope
							// exception type.
							if (! relationship.getParentXBRL().equals(relationship.getTo().getParentXBRL()))
								res.addException(new XBRLValidationExceptionFactFootnotearcTargetOutOfInstanceScope(relationship));
							return res;
						}
					}
			};
		}

		public Class<? extends XMLFragment> getSourceSuperClass() {
			return XBRLFact.class;
		}

		public Class<? extends XMLFragment> getTargetSuperClass() {
			return XBRLResource.class;
		}
    }
 
    /**
     * For requires-element arcs, both ends must be concept definitions. Whether the required facts
     * exist is checked against instances in validateRequiresElement.
     */
    private static class CoreProcessorRequiresElementRelationshipConstraints 
    extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {    
    	
    	public CoreProcessorRequiresElementRelationshipConstraints() {
			super(PROCESSORNAME);
			validationFrom = new ValidateRelationshipAnchor[] {
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(
								XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment from) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!getSourceSuperClass().isAssignableFrom(from.getClass())) 
								res.addException(new XBRLValidationExceptionRequiresElementSourceNotConcept(relationship));
							return res;
						}
					}
			};
			validationTo = new ValidateRelationshipAnchor[] {
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment to) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!getTargetSuperClass().isAssignableFrom(to.getClass()))
								res.addException(new XBRLValidationExceptionRequiresElementTargetNotConcept(relationship));
							return res;
						}
					}
			};
		}

		public Class<? extends XMLFragment> getSourceSuperClass() {
			return XBRLElementDefinition.class;
		}

		public Class<? extends XMLFragment> getTargetSuperClass() {
			return XBRLElementDefinition.class;
		}
    }
    
    
    /**
     * For similar-tuples arcs, both ends must be tuple definitions. The anchors use instanceof,
     * which accepts the same fragments as isAssignableFrom with XBRLTuple.
     */
    private static class CoreProcessorSimilarTuplesRelationshipConstraints 
    extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {    
    	
    	public CoreProcessorSimilarTuplesRelationshipConstraints() {
			super(PROCESSORNAME);
			validationFrom = new ValidateRelationshipAnchor[] {
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(
								XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment from) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!(from instanceof XBRLTuple)) 
								res.addException(new XBRLValidationExceptionSimilarTuplesSourceNotTuple(relationship));
							return res;
						}
					}
			};
			validationTo = new ValidateRelationshipAnchor[] {
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment to) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!(to instanceof XBRLTuple))
								res.addException(new XBRLValidationExceptionSimilarTuplesTargetNotTuple(relationship));
							return res;
						}
					}
			};
		}

		public Class<? extends XMLFragment> getSourceSuperClass() {
			return XBRLTuple.class;
		}

		public Class<? extends XMLFragment> getTargetSuperClass() {
			return XBRLTuple.class;
		}
    }

    /**
     * For essence-alias arcs, both ends must be item definitions. The extra check requires the
     * same item type and the same period type, and a matching balance whenever both items declare
     * one.
     */
    private static class CoreProcessorEssenceAliasRelationshipConstraints 
    extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {    
    	
    	public CoreProcessorEssenceAliasRelationshipConstraints() {
			super(PROCESSORNAME);
			validationFrom = new ValidateRelationshipAnchor[] {
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(
								XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment from) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!(from instanceof XBRLItem)) 
								res.addException(new XBRLValidationExceptionEssenceAliasSourceNotItem(relationship));
							return res;
						}
					}
			};
			validationTo = new ValidateRelationshipAnchor[] {
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment to) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!(to instanceof XBRLItem))
								res.addException(new XBRLValidationExceptionEssenceAliasTargetNotItem(relationship));
							return res;
						}
					}
			};
			extraValidationInstance = new ExtraRelationshipValidationInterface[] {
					new ExtraRelationshipValidationInterface() {
						
						@Override
						public XBRLValidationReport extraValidateRelationship(
								XBRLExtendedLink link,
								XBRLRelationship relationship) {
							XBRLValidationReport report = new XBRLValidationReport(relationship.getContainer());
							XBRLItem source = (XBRLItem)relationship.getFrom();
							XBRLItem target = (XBRLItem)relationship.getTo();
							if (! source.getType().equals(target.getType())) {
								report.addException(new XBRLValidationExceptionEssenceAliasDifferentItemTypes(relationship));
							}
							if (source.getPeriodType() != target.getPeriodType()) {
								report.addException(new XBRLValidationExceptionEssenceAliasDifferentPeriodTypes(relationship));
							}
							// A balance mismatch counts only when both sides have a balance. For
							// example, debit against no balance passes, while debit against credit
							// is reported.
							if (source.getBalance() != XBRLItem.BalanceType.NO_BALANCE &&
								target.getBalance() != XBRLItem.BalanceType.NO_BALANCE &&	
								source.getBalance() != target.getBalance()) {
								report.addException(new XBRLValidationExceptionEssenceAliasDifferentBalance(relationship));
							}
								
							return report;
						}
					}
			};
		}

		public Class<? extends XMLFragment> getSourceSuperClass() {
			return XBRLItem.class;
		}

		public Class<? extends XMLFragment> getTargetSuperClass() {
			return XBRLItem.class;
		}
    }
    
    /**
     * For general-special arcs, both ends must be item definitions; no further rules are added.
     */
    private static class CoreProcessorGeneralSpecialRelationshipConstraints 
    extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {    
    	
    	public CoreProcessorGeneralSpecialRelationshipConstraints() {
			super(PROCESSORNAME);
			validationFrom = new ValidateRelationshipAnchor[] {
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(
								XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment from) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!(from instanceof XBRLItem)) 
								res.addException(new XBRLValidationExceptionGeneralSpecialSourceNotItem(relationship));
							return res;
						}
					}
			};
			validationTo = new ValidateRelationshipAnchor[] {
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment to) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!(to instanceof XBRLItem))
								res.addException(new XBRLValidationExceptionGeneralSpecialTargetNotItem(relationship));
							return res;
						}
					}
			};
		}

		public Class<? extends XMLFragment> getSourceSuperClass() {
			return XBRLItem.class;
		}

		public Class<? extends XMLFragment> getTargetSuperClass() {
			return XBRLItem.class;
		}
    	
    }

    /**
     * Reports any standard, static arcrole other than concept-reference that is used in a
     * reference linkbase. Custom, non-static arcroles are not checked here.
     */
    private static class CoreProcessorReferenceLinkbaseRelationshipConstaint 
    extends XBRLlrrAndRelationshipConstraints.ExtendedLinkConstraints {
    	
 	    public CoreProcessorReferenceLinkbaseRelationshipConstaint() {
			super(PROCESSORNAME);
			extraValidationInstance = new ExtraRelationshipValidationInterface[] {
					new ExtraRelationshipValidationInterface() {
						@Override
						public XBRLValidationReport extraValidateRelationship(
								XBRLExtendedLink link, XBRLRelationship relationship) {
							DTSContainer container = relationship.getContainer();
							XBRLValidationReport res = new XBRLValidationReport(container);
			
							// concept-reference is the only static arcrole allowed here
							XBRLArcroleType arcroletype = relationship.getArcroleType();
							if ((arcroletype.isStatic()) && !(container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-reference").equals(arcroletype))) {
								res.addException(new XBRLValidationExceptionInvalidUseOfArcrole(ReferenceLinkbase.lbType, arcroletype.getRoleAndArcroleURI()));
							}
							
							return res;
						}
					}
			};
 	    }
 	}

    /**
     * Inside a presentation linkbase, any static arcrole other than parent-child is reported.
     * Custom arcroles pass.
     */
    private static class CoreProcessorPresentationLinkbaseRelationshipConstaint 
    	extends XBRLlrrAndRelationshipConstraints.ExtendedLinkConstraints {
    	
 	    public CoreProcessorPresentationLinkbaseRelationshipConstaint() {
			super(PROCESSORNAME);
			extraValidationInstance = new ExtraRelationshipValidationInterface[] {
					new ExtraRelationshipValidationInterface() {
						@Override
						public XBRLValidationReport extraValidateRelationship(
								XBRLExtendedLink link, XBRLRelationship relationship) {
							DTSContainer container = relationship.getContainer();
							XBRLValidationReport res = new XBRLValidationReport(container);
			
							// parent-child is the only static arcrole allowed here
							XBRLArcroleType arcroletype = relationship.getArcroleType();
							if ((arcroletype.isStatic()) && !(container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/parent-child").equals(arcroletype))) {
								res.addException(new XBRLValidationExceptionInvalidUseOfArcrole(PresentationLinkbase.lbType, arcroletype.getRoleAndArcroleURI()));
							}
							
							return res;
						}
					}
			};
 	    }
 	}
     
     /**
      * Inside a label linkbase, any static arcrole other than concept-label is reported, with the
      * linkbase type and the offending arcrole URI.
      */
     private static class CoreProcessorLabelLinkbaseRelationshipConstaint 
     extends XBRLlrrAndRelationshipConstraints.ExtendedLinkConstraints {
     	
  	    public CoreProcessorLabelLinkbaseRelationshipConstaint() {
 			super(PROCESSORNAME);
 			extraValidationInstance = new ExtraRelationshipValidationInterface[] {
 					new ExtraRelationshipValidationInterface() {
 						@Override
 						public XBRLValidationReport extraValidateRelationship(
 								XBRLExtendedLink link, XBRLRelationship relationship) {
 							DTSContainer container = relationship.getContainer();
 							XBRLValidationReport res = new XBRLValidationReport(container);
 							XBRLArcroleType arcroletype = relationship.getArcroleType();
 							if ((arcroletype.isStatic()) && (!container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label").equals(arcroletype))) {
 								res.addException(new XBRLValidationExceptionInvalidUseOfArcrole(LabelLinkbase.lbType, arcroletype.getRoleAndArcroleURI()));
 							}
 							return res;
 						}
 					}
 			};
  	    }
  	}
     
    /**
     * Inside a footnote link, any static arcrole other than fact-footnote is reported. Custom
     * arcroles are not checked.
     */
    private static class CoreProcessorFootnoteLinkbaseRelationshipConstaint 
	extends XBRLlrrAndRelationshipConstraints.ExtendedLinkConstraints {
	
	    public CoreProcessorFootnoteLinkbaseRelationshipConstaint() {
			super(PROCESSORNAME);
			extraValidationInstance = new ExtraRelationshipValidationInterface[] {
					new ExtraRelationshipValidationInterface() {
						@Override
						public XBRLValidationReport extraValidateRelationship(
								XBRLExtendedLink link, XBRLRelationship relationship) {
							XBRLArcroleType arcroletype = relationship.getArcroleType();
							DTSContainer container = relationship.getContainer();
							XBRLValidationReport res = new XBRLValidationReport(container);
 							if ((arcroletype.isStatic()) && (!container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/fact-footnote").equals(arcroletype))) {
 								res.addException(new XBRLValidationExceptionInvalidUseOfArcrole(FootnoteLinkbase.lbType, arcroletype.getRoleAndArcroleURI()));
 							}
							return res;
						}
					}
			};
		}
	}
    
    
    /**
     * Inside a definition linkbase, four static arcroles are accepted: essence-alias,
     * general-special, requires-element and similar-tuples.
     */
    private static class CoreProcessorDefinitionLinkbaseRelationshipConstaint 
	extends XBRLlrrAndRelationshipConstraints.ExtendedLinkConstraints {
	
	    public CoreProcessorDefinitionLinkbaseRelationshipConstaint() {
			super(PROCESSORNAME);
			extraValidationInstance = new ExtraRelationshipValidationInterface[] {
					new ExtraRelationshipValidationInterface() {
						@Override
						public XBRLValidationReport extraValidateRelationship(
								XBRLExtendedLink link, XBRLRelationship relationship) {
							XBRLArcroleType arcroletype = relationship.getArcroleType();
							DTSContainer container = relationship.getContainer();
            				XBRLValidationReport report = new XBRLValidationReport(container);

            				// The exception is added only when the arcrole is static and differs
            				// from all four accepted ones.
            				if ((arcroletype.isStatic())
                					&& !(container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/essence-alias").equals(arcroletype))
                					&& !(container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/general-special").equals(arcroletype))
                					&& !(container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/requires-element").equals(arcroletype))
                					&& !(container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/similar-tuples").equals(arcroletype)))
            					report.addException(new XBRLValidationExceptionInvalidUseOfArcrole(DefinitionLinkbase.lbType, arcroletype.getRoleAndArcroleURI()));

            				return report;
						}
					}
			};
		}
	}
    
    /**
     * Inside a calculation linkbase, summation-item is the only static arcrole accepted.
     */
    private static class CoreProcessorCalculationLinkbaseRelationshipContraints extends XBRLlrrAndRelationshipConstraints.ExtendedLinkConstraints {

		public CoreProcessorCalculationLinkbaseRelationshipContraints() {
			super(PROCESSORNAME);
			extraValidationInstance = new ExtraRelationshipValidationInterface[] {
					new ExtraRelationshipValidationInterface() {
						@Override
						public XBRLValidationReport extraValidateRelationship(
								XBRLExtendedLink link, XBRLRelationship relationship) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							XBRLArcroleType arcroletype = relationship.getArcroleType();
							// equals is called on the static summation-item arcrole looked up from
							// the container and compared with the relationship's arcrole.
							if ((arcroletype.isStatic()) && !(relationship.getContainer().getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item")).equals(arcroletype)) {
		        				res.addException(new XBRLValidationExceptionInvalidUseOfArcrole(CalculationLinkbase.lbType, arcroletype.getRoleAndArcroleURI()));
		        			}
							return res;
						}
					}
			};
		}
	}
    
    /**
     * For summation-item arcs, each end gets three anchor checks: it must be an item, it must be
     * numeric and, when the calc11 processor is in the sequence, its type must derive from
     * xs:decimal. The extra check tests whether the weight sign agrees with the two balances and
     * whether the period types match.
     */
    private static class CoreProcessorSummationItemRelationshipConstraints 
    extends XBRLlrrAndRelationshipConstraints.RelationshipConstraints {    
    	
    	public CoreProcessorSummationItemRelationshipConstraints() {
			super(PROCESSORNAME);
			validationFrom = new ValidateRelationshipAnchor[] {
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(
								XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment from) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!getSourceSuperClass().isAssignableFrom(from.getClass())) 
								res.addException(new XBRLValidationExceptionSummationItemSourceNotItem(relationship));
							return res;
						}
					}
					,
					new ValidateRelationshipAnchor() {
						
						// This validator sits in validationFrom, so its fragment argument, named
						// to here, is the relationship's source. The cast to XBRLItem precedes the
						// numeric test.
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment to) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!((XBRLItem)to).isNumeric())
								res.addException(new XBRLValidationExceptionSummationItemSourceNotNumeric(relationship));
							return res;
						}
					}
					,
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment to) {
							DTSContainer dts = relationship.getContainer();
            				XBRLValidationReport report = new XBRLValidationReport(relationship.getContainer());
            				// The decimal test applies only when calc11 is in the processor
            				// sequence. For example, an xs:integer item passes because xs:integer
            				// derives from xs:decimal, while an xs:float item is reported with
            				// C11calc11eNonDecimalItemNodeException.
            				if (dts.isProcessorInProcessorsSequence("calc11")) {
            					// calc11 requires items derived from xs:decimal
            					int summationItemConceptDataTypeDerivedFromDecimal = ((XBRLItem)to).getType().isDerivedFrom(new QName("http://www.w3.org/2001/XMLSchema", "decimal")) ? 1 : -1;
                				if (summationItemConceptDataTypeDerivedFromDecimal == -1) {
                					C11calc11eNonDecimalItemNodeException exception = new C11calc11eNonDecimalItemNodeException((XBRLItem)to);
                					report.addException(exception);
                				}
            				}
            				return report;
						}
					}
			};
			validationTo = new ValidateRelationshipAnchor[] {
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment to) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!getTargetSuperClass().isAssignableFrom(to.getClass()))
								res.addException(new XBRLValidationExceptionSummationItemTargetNotItem(relationship));
							return res;
						}
					}
					,
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment to) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
							if (!((XBRLItem)to).isNumeric())
								res.addException(new XBRLValidationExceptionSummationItemTargetNotNumeric(relationship));
							return res;
						}
					}
					,
					new ValidateRelationshipAnchor() {
						
						@Override
						public XBRLValidationReport anchorValidateRelationship(XBRLExtendedLink el,
								XBRLRelationship relationship, XMLFragment to) {
							DTSContainer dts = relationship.getContainer();
            				XBRLValidationReport report = new XBRLValidationReport(relationship.getContainer());
            				// Mirrors the decimal check of the source, this time applied to the
            				// target concept.
            				if (dts.isProcessorInProcessorsSequence("calc11")) {
            					// calc11 requires items derived from xs:decimal
            					int summationItemConceptDataTypeDerivedFromDecimal = ((XBRLItem)to).getType().isDerivedFrom(new QName("http://www.w3.org/2001/XMLSchema", "decimal")) ? 1 : -1;
                				if (summationItemConceptDataTypeDerivedFromDecimal == -1) {
                					C11calc11eNonDecimalItemNodeException exception = new C11calc11eNonDecimalItemNodeException((XBRLItem)to);
                					report.addException(exception);
                				}
            				}
            				return report;
						}
					}
			};
			extraValidationInstance = new ExtraRelationshipValidationInterface[] {
					new ExtraRelationshipValidationInterface() {
						
						@Override
						public XBRLValidationReport extraValidateRelationship(
								XBRLExtendedLink link,
								XBRLRelationship relationship) {
							XBRLValidationReport res = new XBRLValidationReport(relationship.getContainer());
            				// Tests four balance combinations, each of which adds an exception
            				// whose first argument, 0 to 3, tells which combination failed. Equal
            				// balances need a positive weight and opposite balances a negative
            				// one. The comparisons are strict, so a weight of zero and any item
            				// without a balance never trigger. For example, a debit parent with a
            				// credit child and weight 1.0 gives variant 1.
            				BalanceType balanceParent = ((XBRLItem)relationship.getFrom()).getBalance();
            				BalanceType balanceChild = ((XBRLItem)relationship.getTo()).getBalance();
            				double relationshipWeight = CalculationLinkbase.getWeight(relationship);
            				if ((balanceParent == BalanceType.DEBIT) && (balanceChild == BalanceType.DEBIT) && 
            					(relationshipWeight < 0)) {
            					res.addException(new XBRLValidationExceptionSummationItemInvalidCreditDebit(0, relationship));
            				}
            				if ((balanceParent == BalanceType.DEBIT) && (balanceChild == BalanceType.CREDIT) && 
                					(relationshipWeight > 0)) {
                					res.addException(new XBRLValidationExceptionSummationItemInvalidCreditDebit(1, relationship));
                			}
            				if ((balanceParent == BalanceType.CREDIT) && (balanceChild == BalanceType.DEBIT) && 
                					(relationshipWeight > 0)) {
                					res.addException(new XBRLValidationExceptionSummationItemInvalidCreditDebit(2, relationship));
                			}
            				if ((balanceParent == BalanceType.CREDIT) && (balanceChild == BalanceType.CREDIT) && 
                					(relationshipWeight < 0)) {
                					res.addException(new XBRLValidationExceptionSummationItemInvalidCreditDebit(3, relationship));
                			}
            				
            				// A period-type mismatch between parent and child is recorded as an
            				// inconsistency, not as an exception.
            				if (!((XBRLItem)relationship.getFrom()).getPeriodType().equals(((XBRLItem)relationship.getTo()).getPeriodType())) {
            					res.addInconsistency(new XBRLInconsistencyCalculationPeriodTypeMismatch(relationship));
            				}
							return res;
						}
					}
			};
		}

		public Class<? extends XMLFragment> getSourceSuperClass() {
			return XBRLItem.class;
		}

		public Class<? extends XMLFragment> getTargetSuperClass() {
			return XBRLItem.class;
		}
    	
    }
    

	/**
	 * Returns the previous mask and stores the new one. The finally block runs after the return
	 * value is computed, so for example a caller receives the default mask and can pass it back
	 * later to restore it.
	 */
	public int setWhatToValidate(int whatToValidate) {
		try {
			return this.whatToValidate;
		} finally {
			this.whatToValidate = whatToValidate;
		}
	}

	public int getWhatToValidate() {
		return whatToValidate;
	}

	/**
	 * Perform semantic validation of the DTS, this means to validate main instance documents and taxonomies.
	 *
	 * @return An validation report object.
	 */
	public XBRLValidationReport validate() {
        XBRLValidationReport r;
        // If the container's own report already holds exceptions, that same report object is
        // returned and nothing else is validated.
        if (dts.getValidationReport().getExceptions().hasNext()) {
        	r = dts.getValidationReport();
        } else {
            r = new XBRLValidationReport(dts);
            URI[] rootURIs = dts.getRootURIs();
	        try {
	            // Only root URIs whose cached document is an XBRLDocument are validated. The
	            // results of each document are merged into one fresh report.
	            for(URI uri : rootURIs) {
	                XMLDocumentURI abd = dts.cacheGet(uri);
	                if (abd instanceof XBRLDocument) {
	                    r.merge(validate((XBRLDocument)abd));
	                }
	            }
	        } finally {
	            // Runs even when validation throws, so the next call to validate() starts with no
	            // visited documents. The cycle cache is kept.
	            validated.clear();
	        }
        }
        return r;
	}
	/**
	 * Validate an XBRLDocument object.
	 * This document is the result of a call to DTSContainer.get()  or DTSContainer.cacheGet()
	 *
	 * @param documentToValidate The document tu be validated
	 *
	 * @return An validation report object.
	 */
	public XBRLValidationReport validate(XBRLDocument documentToValidate) {
        // Returns null for a document already visited in this run, or while another document is
        // being validated. Non-instance documents are marked as visited before the re-entrancy
        // test, so one reached during a nested call is not validated again later in the same run.
        if (validated.contains(documentToValidate))
            return null;
        if (! (documentToValidate instanceof XBRLInstance))
            validated.add(documentToValidate);
        if (validating)
            return null;
        try {
            validating = true;
            XBRLValidationReport r = new XBRLValidationReport(dts);
            // The taxonomy step is not wrapped, so a runtime exception from it propagates after
            // the finally block clears the flag. Each of the following steps is wrapped so that
            // its XBRLRuntimeException becomes an exception entry and the later steps still run.
            if ((whatToValidate & XBRLValidationConfiguration.VALIDATE_TAXONOMY) == VALIDATE_TAXONOMY) {
                r.merge(documentToValidate.validate(this));
            }

            try {
                if ((whatToValidate & XBRLValidationConfiguration.VALIDATE_REQUIRES_ELEMENT) == VALIDATE_REQUIRES_ELEMENT) {
                	r.merge(validateRequiresElement(documentToValidate));
                }
            } catch (XBRLRuntimeException e) {
            	// Turns the runtime failure into a validation exception carrying the same code and
            	// localized message.
            	r.addException(new XBRLValidationException(e.getCode(), e.getLocalizedMessage()));
            }

            try {
                if ((whatToValidate & XBRLValidationConfiguration.VALIDATE_SUMMATION_ITEM) == VALIDATE_SUMMATION_ITEM) {
                	r.merge(validateSummationItem(documentToValidate));
                }
            } catch (XBRLRuntimeException e) {
            	r.addException(new XBRLValidationException(e.getCode(), e.getLocalizedMessage()));
            }

            try {
                if ((whatToValidate & XBRLValidationConfiguration.VALIDATE_ESSENCE_ALIAS) == VALIDATE_ESSENCE_ALIAS) {
                	r.merge(validateEssenceAlias(documentToValidate));
                }
            } catch (XBRLRuntimeException e) {
            	r.addException(new XBRLValidationException(e.getCode(), e.getLocalizedMessage()));
            }

            try {
                if ((whatToValidate & XBRLValidationConfiguration.VALIDATE_CYCLES) == VALIDATE_CYCLES) {
                	// Cycle checks do not depend on the document being validated; their results
                	// come from the per-linkbase cache after the first computation.
                	r.merge(validateCycles());
                }
            } catch (XBRLRuntimeException e) {
            	r.addException(new XBRLValidationException(e.getCode(), e.getLocalizedMessage()));
            }

            try {
            	// Runs only for instances and only when the VALIDATE_CONTENT bit, which the
            	// default mask leaves off, has been set.
            	if (((whatToValidate & XBRLValidationConfiguration.VALIDATE_CONTENT) == VALIDATE_CONTENT) && (documentToValidate instanceof XBRLInstance)) {
            		r.merge(validateContent((XBRLInstance)documentToValidate));
            	}
            } catch (XBRLRuntimeException e) {
            	r.addException(new XBRLValidationException(e.getCode(), e.getLocalizedMessage()));
            }

            
            
            return r;
        } finally {
            validating = false;
        }
	}
	
	/**
	 * Validates each fact of the instance root through fact.validate(this). The facts are handed
	 * as an iterator to XBRLParallelValidation.validateInParallel, and the callback merges each
	 * fact's report into the report the helper passes in.
	 */
	private XBRLValidationReport validateContent(XBRLInstance i) {
	    XBRLValidationReport vr = new XBRLValidationReport(dts);
	    XBRLParallelValidation.ValidationCode<XBRLFact> validationCode = new XBRLParallelValidation.ValidationCode<XBRLFact>() {
			public void validate(XBRLFact node, XBRLValidationReport vr) {
				vr.merge(node.validate(XBRLCoreProcessor.this));
			}
	    };
	    Iterator<XBRLFact> it = i.getInstanceRootNode().iterator();
	    XBRLParallelValidation.validateInParallel(it, validationCode, vr);
	    
	    return vr;
	}
	/**
	 * Walks every linkbase element type in the DTS. The six standard linkbase types and the
	 * generic link always go to validateCyclesOnExtendedLink. Any other type is checked only when
	 * its element declaration is in the substitution group of the generic link.
	 */
	private XBRLValidationReport validateCycles() {
	    XBRLValidationReport vr = new XBRLValidationReport(dts);
		dts.log.log(Level.DEBUG, "Validating cycles in defined arcrole types");

		Iterator<QName> ll = dts.getBaseTypes();
		while (ll.hasNext()) {
			QName q = ll.next();
			if (!(CalculationLinkbase.lbType.equals(q)) &&
				!(LabelLinkbase.lbType.equals(q)) &&
				!(DefinitionLinkbase.lbType.equals(q)) &&
				!(ReferenceLinkbase.lbType.equals(q)) &&
				!(PresentationLinkbase.lbType.equals(q)) &&
				!(GenericLinkbase.lbType.equals(q))) {
				// The decision for a whole non-standard type rests on the first extended link of
				// its first role. If that role has no links, or its first link is dead, the type
				// is skipped.
				Iterator<XBRLRoleType> lr = dts.getBaseRoles(q);
				if (!lr.hasNext()) {
					continue;
				} else {
					XBRLRoleType role = lr.next();
					DTSBase b = dts.getBase(q, role);
					Iterator<XBRLExtendedLink> el = b.getExtendedLinks();
					if (!el.hasNext()) {
						continue;
					} else {
						XBRLExtendedLink e = el.next();
						if (e.isDead()) {
							continue;
						} else {
						    // Takes the name fingerprint of the link's underlying Saxon node and
						    // looks up the element declaration in the Saxon configuration.
						    // gatherSubstitutionGroupOwnersTransitively then collects every
						    // substitution-group head above it.
						    int codeNameExtendedLink = e.getDocument().getUnderlyingNode().getFingerprint();
						    SchemaDeclaration decltype = dts.getConfiguration().getUnderlyingConfiguration().getElementDeclaration(codeNameExtendedLink);
	                        if (decltype instanceof ElementDecl) {
	                            ElementDecl pt = (ElementDecl) decltype;
	                            HashSet<ElementDecl> types = new HashSet<ElementDecl>();
	                            pt.gatherSubstitutionGroupOwnersTransitively(types);
	                            for(ElementDecl ed: types) {
		                            // A match on the generic-link namespace and local name link
		                            // triggers one cycle check for the type; the break stops after
		                            // the first matching head.
		                            if (ed.getTargetNamespace().equals("http://xbrl.org/2008/generic")&&
		                            	ed.getName().equals("link")) {
		                            	vr.merge(validateCyclesOnExtendedLink(q));
		                            	break;
		                            }
	                            }
	                        }
						}
					}
				}
			} else {
            	vr.merge(validateCyclesOnExtendedLink(q));
			}
		}

        return vr;
	}
	
	/**
	 * Returns the cached report for this element QName if there is one. Otherwise it checks every
	 * role base and every arcrole that has a base set there, skipping arcroles outside
	 * filterArcroles, and passes the arcrole's own cyclesAllowed value. The result is cached even
	 * when empty, so changing the filter later has no effect on QNames already cached until
	 * reset().
	 */
	private XBRLValidationReport validateCyclesOnExtendedLink(QName elementQualifiedName) {
        XBRLValidationReport vr = mapCyclesValidation.get(elementQualifiedName);
        if (vr != null)
            return vr;
        vr = new XBRLValidationReport(dts);
        Iterator<XBRLRoleType> l1 = dts.getBaseRoles(elementQualifiedName);
        while(l1.hasNext()) {
            XBRLRoleType rt = l1.next();
            DTSBase ebase = dts.getBase(elementQualifiedName, rt);
            Iterator<XBRLArcroleType> iter2 = ebase.getBaseSetArcroles();
            while (iter2.hasNext()) {
                XBRLArcroleType at = iter2.next();
                if ((filterArcroles != null) && !(filterArcroles.contains(at))) {
                    continue;
                }
	            vr.merge(validateCyclesOnBaseSet(ebase, at, at.getCyclesAllowed()));
            }
        }
        mapCyclesValidation.put(elementQualifiedName, vr);
        return vr;
	    
	}

    /**
     * Public entry for checking one base set. Relationships are grouped by arc element name, and
     * an upward walk from each relationship collects roots in that group's ClsPackCyclesInfo. Each
     * group is then traversed from its roots in the way chosen by cyclesAllowed. When
     * cyclesAllowed is 0 it returns null without building a report.
     */
    public XBRLValidationReport validateCyclesOnBaseSet(DTSBase ebase,
            XBRLArcroleType arcrolet, int cyclesAllowed) {
        // Nothing is checked for this cycles-allowed value
        if (cyclesAllowed == 0) {
            return null;
        }
        XBRLValidationReport vr = new XBRLValidationReport(dts);
        Map<QName, ClsPackCyclesInfo> map = new HashMap<QName, ClsPackCyclesInfo>();
        Iterator<XBRLRelationship> xl = ebase.getBaseSetRelationshipsIterator(arcrolet);
        while (xl.hasNext()) {
            XBRLRelationship rel = xl.next();
            // Arcs with different element names sharing one arcrole form separate groups, so a
            // path made of mixed arc elements is never treated as one chain.
            ClsPackCyclesInfo pca = map.get(rel.getNodeName());
            if (pca == null) {
                pca = new ClsPackCyclesInfo();
                map.put(rel.getNodeName(), pca);
                pca.nodeName = rel.getNodeName();
            }
            // Because processed is shared by all walks in a group, a later walk stops at the first
            // relationship an earlier walk visited and adds that relationship to roots. Roots is a
            // set, so the same relationship is kept once.
            XBRLRelationship root = getParentsOfRel(rel, pca);
            if (root != null)
                pca.roots.add(root);
        }

        Collection<ClsPackCyclesInfo> mvpca = map.values();
        Iterator<ClsPackCyclesInfo> iter = mvpca.iterator();
        while (iter.hasNext()) {
            ClsPackCyclesInfo pca = iter.next();
            // roots stays empty only when no walk produced a relationship. The node list is then
            // rebuilt from the processed relationships: the first relationship contributes its
            // source, and every relationship contributes its target.
            if (pca.roots.isEmpty()) {
                List<XMLFragment> ly = new LinkedList<XMLFragment>();
                XBRLRelationship prev = null;
                // Collect the nodes along the processed relationships
                for (XBRLRelationship rel : GeneralIterable.asIterator(pca.processed.iterator())) {
                    if (prev == null) {
                        ly.add(rel.getFrom());
                    }
                    ly.add(rel.getTo());
                    prev = rel;
                }
                // With nothing processed, the generic exception names only the linkbase type, the
                // role and the arcrole.
                if (prev == null) {
                    vr.addException(new XBRLValidationException(515, "Directed cycles found in network of relationships: " +
                            ebase.getLinkbaseType().getPrefix()+":"+ebase.getLinkbaseType().getLocalPart() +
                            "\nRole: " + ebase.getRole().getRoleAndArcroleURI() +
                            "\nArcrole: " + arcrolet.getRoleAndArcroleURI()));
                } else {
                    vr.addException(new XBRLValidationExceptionInvalidDirectedCyclesFound(prev, ly));
                }
            }

            // Bit tests on cyclesAllowed. When both low bits are set, for example with 3, the
            // two-way search runs. When only the lowest bit is set, for example with 1 (1 & 3 is
            // 1, not 3), the forward-only search runs. A value such as 2 runs no traversal at all.
            if ((cyclesAllowed & 3) == 3) {
                vr.merge(checkNoCyclesAllowed(pca, ebase.getBaseSetRelationshipsIterator(arcrolet), arcrolet));
            } else if ((cyclesAllowed & 1) == 1) {
                vr.merge(checkUndirectedCyclesAllowed(pca, ebase.getBaseSetRelationshipsIterator(arcrolet), arcrolet));
            }
        }

        return vr;
    }

    /**
     * Runs a forward depth-first search from each root. The starting set holds the root's source,
     * so reaching it again through arcs of the same name is reported as a directed cycle.
     */
    private XBRLValidationReport checkUndirectedCyclesAllowed(ClsPackCyclesInfo pca, Iterator<XBRLRelationship> iterator, XBRLArcroleType at) {
        XBRLValidationReport vr = new XBRLValidationReport(dts);
        for (XBRLRelationship rootr : pca.roots) {
            HashSet<XMLFragment> hs = new HashSet<XMLFragment>();
            hs.add(rootr.getFrom());
            vr.merge(recurseCheckUndirectedCyclesAllowed(rootr, (HashSet<XMLFragment>)hs.clone()));
        }
        return vr;
    }

    /**
     * Each branch receives its own copy of the path set, so only a return to a node on the current
     * path is reported. For example, A→B→A is reported, while the diamond A→B, A→C, B→D, C→D is
     * not, because D is reached on two separate paths.
     */
    private XBRLValidationReport recurseCheckUndirectedCyclesAllowed(
            XBRLRelationship rel, HashSet<XMLFragment> hs) {
        XBRLValidationReport vr = new XBRLValidationReport(dts);
        XMLFragment xbta = rel.getTo();
        if (hs.contains(xbta)) {
            vr.addException(new XBRLValidationExceptionInvalidDirectedCyclesFound(rel, hs));
            return vr;
        }
        hs.add(xbta);

        Iterator<XBRLRelationship> xl = xbta.getFromRelationships(rel.getArcroleType(), rel.getDTSBase());
        while (xl.hasNext()) {
            XBRLRelationship child = xl.next();
            // Only arcs with the same element name as the current relationship are followed, which
            // keeps the search inside one group.
            if (child.getNodeName().equals(rel.getNodeName())) {
                vr.merge(recurseCheckUndirectedCyclesAllowed(child, (HashSet<XMLFragment>)hs.clone()));
            }
        }

        return vr;
    }

    /**
     * For each root it runs a search that follows relationships in both directions. hsprocessed is
     * new for each root and shared across the branches of that root's search, so every
     * relationship is crossed at most once per root, and the arc just taken is never taken back.
     */
    private XBRLValidationReport checkNoCyclesAllowed(ClsPackCyclesInfo pca, Iterator<XBRLRelationship> iterator, XBRLArcroleType at) {
        XBRLValidationReport vr = new XBRLValidationReport(dts);
        for (XBRLRelationship rootr : pca.roots) {
            HashSet<XMLFragment> hs = new HashSet<XMLFragment>();
            HashSet<XBRLRelationship> hsprocessed = new HashSet<XBRLRelationship>();
            hs.add(rootr.getFrom());
            vr.merge(recurseCheckNoCyclesAllowed(rootr, true, (HashSet<XMLFragment>)hs.clone(), hsprocessed));
        }
        return vr;
    }

    /**
     * The forward flag chooses which end of the relationship is the node reached. A node that is
     * already on the current path means an undirected cycle. For example, in the diamond A→B, A→C,
     * B→D, C→D the search goes A to B to D, then backward over C→D to C and backward over A→C to
     * A, which is already on the path and is reported.
     */
    private XBRLValidationReport recurseCheckNoCyclesAllowed(XBRLRelationship rel, boolean forward, HashSet<XMLFragment> hs, HashSet<XBRLRelationship> hsprocessed) {
        XBRLValidationReport vr = new XBRLValidationReport(dts);

        if (hsprocessed.contains(rel))
            return vr;

        hsprocessed.add(rel);

        XMLFragment xbta = null;
        if (forward) {
        	xbta = rel.getTo();
        } else {
        	xbta = rel.getFrom();
        }
        
        if (hs.contains(xbta)) {
            vr.addException(new XBRLValidationExceptionInvalidUndirectedCyclesFound(rel, hs));
            return vr;
        }
        hs.add(xbta);

        Iterator<XBRLRelationship> xl = xbta.getFromRelationships(rel.getArcroleType(), rel.getDTSBase());
        while (xl.hasNext()) {
            XBRLRelationship child = xl.next();
            if (child.getNodeName().equals(rel.getNodeName())) {
                vr.merge(recurseCheckNoCyclesAllowed(child, true, (HashSet<XMLFragment>)hs.clone(), hsprocessed));
            }
        }

        // The backward step uses the relationships arriving at the node, so nodes that only share
        // a child or a parent are still connected.
        xl = xbta.getToRelationships(rel.getArcroleType(), rel.getDTSBase());
        while (xl.hasNext()) {
            XBRLRelationship child = xl.next();
            if (child.getNodeName().equals(rel.getNodeName())) {
                vr.merge(recurseCheckNoCyclesAllowed(child, false, (HashSet<XMLFragment>)hs.clone(), hsprocessed));
            }
        }

        return vr;
    }

    /**
     * Walks upward from a relationship through incoming arcs of the same element name and returns
     * the topmost one. It also returns a relationship met a second time, and returns null only
     * when the source fragment is null. For example, with A→B and B→C, a start at B→C returns A→B.
     * With the cycle A→B, B→A, a start at A→B climbs to B→A and then meets A→B again, returning
     * A→B.
     */
    private XBRLRelationship getParentsOfRel(XBRLRelationship rel, ClsPackCyclesInfo pca) {
        if (pca.processed.contains(rel))
            return rel;
        pca.processed.add(rel);

        XMLFragment xbfrom = rel.getFrom();
        if (xbfrom == null)
            return null;
        Iterator<XBRLRelationship> xl = xbfrom.getToRelationships(rel.getArcroleType(), rel.getDTSBase());

        XBRLRelationship root = null;
        // Takes the first incoming relationship with the same element name and ignores any others,
        // so a node with several parents is climbed along one branch only.
        while (xl.hasNext() && (root == null)) {
            root = xl.next();
            if (!root.getNodeName().equals(pca.nodeName))
                root = null;
        }
        if (root == null)
            return rel;
        return getParentsOfRel(root, pca);
    }

    /**
     * Returns an empty report when no essence-alias arcrole is used. For each definition base that
     * defines the base set, facts of the source and target concepts are compared pairwise, but
     * only when the document is an instance. For example, 3 source facts and 4 target facts give
     * 12 comparisons.
     */
    @SuppressWarnings("unchecked")
	private XBRLValidationReport validateEssenceAlias(XBRLDocument documentToValidate) {
        XBRLValidationReport report = new XBRLValidationReport(dts);
    	if (LogUtils.isEnabledFor(dts.log, Level.DEBUG)) { 
    		URI uriLog = documentToValidate.getDocumentURI();
        	if (uriLog == null)
        		uriLog = URI.create("");
        	dts.log.log(Level.DEBUG, "Validating essence-alias relationships: " + uriLog.toString());
        }
    	if (! dts.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/essence-alias"))
    		return report;
   		XBRLArcroleType arcrolet = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/essence-alias");
		boolean existsBaseSet = false;
		Iterator<XBRLRoleType> roles = dts.getBaseRoles(DefinitionLinkbase.lbType);
		while(roles.hasNext()) {
			XBRLRoleType role = roles.next();
			DTSBase defbase = dts.getBase(DefinitionLinkbase.lbType, role);
			if (defbase.isBaseSetDefined(arcrolet)) {
				existsBaseSet = true;
				Iterator<XBRLRelationship> relationshipsIterator = defbase.getBaseSetRelationshipsIterator(arcrolet);
				while (relationshipsIterator.hasNext()) {
					XBRLRelationship relationship = relationshipsIterator.next();
					XBRLItem sourceItemRel = (XBRLItem)relationship.getFrom();
					XBRLItem targetItemRel = (XBRLItem)relationship.getTo();

					if (documentToValidate instanceof XBRLInstance) {
						XBRLInstance instance = (XBRLInstance)documentToValidate;
						Iterator<XBRLFactItem> sourceItemsIterator = instance.getInstanceRootNode().getItems(sourceItemRel);
						while(sourceItemsIterator.hasNext()) {
							XBRLFactItem sourceItem = sourceItemsIterator.next();
							Iterator<XBRLFactItem> targetItemsIterator = instance.getInstanceRootNode().getItems(targetItemRel);
							while(targetItemsIterator.hasNext()) {
								XBRLFactItem targetItem = targetItemsIterator.next();
								
								// Only pairs in the same period and context are compared. Values
								// must be v-equal, and units must also be u-equal when either
								// concept is numeric.
								if (sourceItem.pEqual(targetItem) && sourceItem.cEqual(targetItem)) {
									if ((sourceItem.getElementDefinition().isNumeric() || targetItem.getElementDefinition().isNumeric()) && !sourceItem.uEqual(targetItem)) {
										report.addException(new XBRLValidationExceptionEssenceAliasNonUEqual(sourceItem, targetItem));	
									}
									if (!sourceItem.vEqual(targetItem)) {
										report.addException(new XBRLValidationExceptionEssenceAliasNonVEqual(sourceItem, targetItem));
									}
								}
							}
						}
					}
				}
			}
		}
    	// When no definition base defines an essence-alias base set, the arcrole type is removed
    	// from the container with delArcroleType.
    	if (!existsBaseSet) {
    		dts.delArcroleType(arcrolet);
    	}
		return report;
	}
    

	/**
	 * Instances get the numeric calculation check. Any other document only gets the structural
	 * checks on its own calculation arcs.
	 */
	private XBRLValidationReport validateSummationItem(XBRLDocument documentToValidate) {
		if (documentToValidate instanceof XBRLInstance) {
			return validateSummationItemInInstance((XBRLInstance)documentToValidate);
		} else {
			return validateSummationItemRelationships(documentToValidate);
		}
	}

	@SuppressWarnings("unchecked")
	private XBRLValidationReport validateSummationItemInInstance(XBRLInstance documentToValidate) {
		XBRLValidationReport report = new XBRLValidationReport(dts);
		
		// When the c11-enabled property is true, this check is skipped entirely and returns an
		// empty report.
		if (Boolean.parseBoolean(dts.getProperties().getProperty("http://www.reportingstandard.com/properties/c11-enabled", "false")))
			return report;
		
		boolean duplicateIsInconsistency = Boolean.valueOf(dts.getProperties().
				getProperty("http://www.reportingstandard.com/properties/duplicate-is-inconsistency","false"));
		boolean rounding0isInconsistency = Boolean.valueOf(dts.getProperties().
				getProperty("http://www.reportingstandard.com/properties/compare-with-number-p-zero-is-inconsistency","false"));
		
		// bug368Mode and the container version decide the exactitude mode of the zero accumulator
		// below. PRECISION is used only when neither applies; otherwise DECIMALS is used.
		boolean bug368Mode = dts.isBUG368Mode();
		boolean decimalsSupportedInCalcs = dts.isVersion20122501() || dts.isVersion20132002();
		
    	if (LogUtils.isEnabledFor(dts.log, Level.DEBUG)) { 
    		URI uriLog = documentToValidate.getDocumentURI();
        	if (uriLog == null)
        		uriLog = URI.create("");
            dts.log.log(Level.DEBUG, "Validating summation-item relationships: " + uriLog);
        }
		if (! dts.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/summation-item")) {
			return report;
		}
   		XBRLArcroleType arcrolet =  dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");
		
		boolean baseExists = false;
  		// The classifier indexes the instance's facts, and the searches below query it by concept,
  		// context, unit and parent facts list, skipping explicit and typed dimension tests.
  		FactsListClassifier classifier = FactsListClassifierFactory.getFactsListClassifier(
				documentToValidate.getInstanceRootNode(), 2055);
		Iterator<XBRLRoleType> baseRolesIteratorCal = dts.getBaseRoles(CalculationLinkbase.lbType);
		while (baseRolesIteratorCal.hasNext()) {
	  		// Kept per role base, so each summation concept is processed once per base even though
	  		// each of its contributor arcs brings it up again.
	  		HashSet<XMLFragment> pending = new HashSet<XMLFragment>();
			XBRLRoleType role = baseRolesIteratorCal.next();
			DTSBase base = dts.getBase(CalculationLinkbase.lbType, role);
			if (base.isBaseSetDefined(arcrolet)) {
				baseExists = true;
				Iterator<XBRLRelationship> it = base.getBaseSetRelationshipsIterator(arcrolet);
				while(it.hasNext()) {
					XBRLRelationship relationship = it.next();
					XMLFragment relationshipFrom = relationship.getFrom();
					if (pending.contains(relationshipFrom))
						continue;
					pending.add(relationshipFrom);
					
					XBRLItem summationItemConcept = (XBRLItem)relationshipFrom;
					
					// Searching by the concept name alone, with dimension tests skipped, returns
					// every fact of the summation concept in the instance.
					for (XBRLFactItem summationItemFact : (Collection<XBRLFactItem>)(Collection<?>)classifier.search(CollectionArray.asCollection(new Object[] {
							summationItemConcept.getQName(), 
							FactsListClassifier.SKIPEXPLICITDIMTESTS, 
							FactsListClassifier.SKIPTYPEDDIMTESTS
					} )) ) {
						// The finished flag moves each total through its stages: nil, dead or
						// blank totals stop silently, and non-numeric totals stop with an
						// exception.
						boolean finished = false;
						// Local exception used to abandon the current total when one contributor
						// appears twice. It is caught at the end of the loop body, so processing
						// goes on with the next total.
						class XBRLCalculationHasDuplicateException extends Exception {
							private static final long serialVersionUID = 12412431234125L;
	    					XBRLFactItem first;
	    					XBRLFactItem second;
	    					XBRLFactItem factTotal;
	    					XBRLCalculationHasDuplicateException(XBRLFactItem factTotal, XBRLFactItem first, XBRLFactItem second) {
	    						this.first = first;
	    						this.second = second;
	    						this.factTotal = factTotal;
	    					}
						}
						try {
							if (!finished) {
								if (summationItemFact.isNil() || summationItemFact.isDead() || summationItemFact.isBlank()) {
									finished = true;
								}
							}
							XBRLNumber factNumberValue = null;
							XBRLNumber summationItemParentValue = null;
							if (!finished) {
								if (!(summationItemFact instanceof XBRLFactNumeric)) {
		    		            	report.addException(new XBRLValidationExceptionFactError(
		    		        				summationItemFact, Messages.getString("XBRLCoreProcessor.FactErrorNotNumericFact")));
		    		            	finished = true;
								}
							}
							if (!finished) {
								// Skip the summation fact when it has a duplicate
								boolean hasDuplicate = false;
								// Facts sharing the concept, parent facts list, context and unit
								// are scanned. If any of them is a duplicate of the total, the
								// total is skipped, and the skip is reported only when
								// duplicate-is-inconsistency is set.
								for (XBRLFact fo: classifier.search(CollectionArray.asCollection(new Object[] {
										summationItemConcept.getQName(),
										summationItemFact.getParentXBRLFactsList(), 
								        summationItemFact.getContext(), 
										((XBRLFactNumeric)summationItemFact).getUnit(),
										FactsListClassifier.SKIPEXPLICITDIMTESTS, 
										FactsListClassifier.SKIPTYPEDDIMTESTS
								} ))) {
									if (fo.isDuplicate(summationItemFact)) {
							    		if (duplicateIsInconsistency) {
					        				report.addInconsistency(new XBRLInconsistencyCalculationSkipped(role, 
					        							(XBRLFactItem)fo, summationItemFact, (XBRLFactItem)fo));
							    		}
										finished = true;
										hasDuplicate = true;
										break;
									}
								}
								
								if (!hasDuplicate) {
									try {
										// If the total's numeric value cannot be obtained, its
										// validation exception is reported, and continue moves
										// straight to the next total fact.
										factNumberValue = ((XBRLFactNumeric)summationItemFact).getNumericValue();
									} catch (XBRLRuntimeException e) {
										report.addException(e.getValidationException());
										continue;
									}
			                	
									/* Algorithm to round a fact with precision 0 */
									if (((XBRLFactNumeric)summationItemFact).checkPrecision0()) {
		        						report.addInconsistency(new XBRLInconsistencyRoundToPrecision0(
		        			    				(XBRLFactNumeric)summationItemFact));
		        						factNumberValue = ((XBRLFactNumeric)summationItemFact).getNumericValue().roundTo(0);
		        					}

									// The running sum starts at zero with INF exactitude.
									if ((!bug368Mode) && !decimalsSupportedInCalcs)
			                			summationItemParentValue = (XBRLFactNumeric.make(null, null, null, null, new BigDecimal(0), XBRLNumber.INF, XBRLNumber.ExactitudeMode.PRECISION, null, false)).getNumericValue();
									else
										summationItemParentValue = (XBRLFactNumeric.make(null, null, null, null, new BigDecimal(0), XBRLNumber.INF, XBRLNumber.ExactitudeMode.DECIMALS, null, false)).getNumericValue();
									boolean atLeastOneContributingFactFound = false;
									List<XBRLInconsistencyWithContributors.Contributor> contributors = new LinkedList<XBRLInconsistencyWithContributors.Contributor>();
			                	
									// Contributor arcs of this concept within the same base are
									// visited in the order given by OrderComparator2.
									Iterator<XBRLRelationship> itt = summationItemConcept.getFromRelationships(
											dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item"),
											base, XBRLRelationship.OrderComparator2).iterator();
									while(itt.hasNext()) {
										XBRLRelationship contributingRelationship = itt.next();
										double weight  = CalculationLinkbase.getWeight(contributingRelationship);
										XMLFragment contributingElement = contributingRelationship.getTo();
				                	
										// Contributors that are not items, or not numeric, are
										// reported and skipped. A concept that contributes to
										// itself is reported as circular but is still summed.
										if (!(contributingElement instanceof XBRLItem)) {
					                		report.addException(new XBRLValidationExceptionSummationItemTargetNotItem(contributingRelationship));
					                		continue;
					                	}
				                	
										XBRLItem ctij = (XBRLItem)contributingElement;
				                	
										if (!(ctij.isNumeric())) {
					                		report.addException(new XBRLValidationExceptionSummationItemTargetNotNumeric(contributingRelationship));
					                		continue;
										}
										if (summationItemConcept.equals(ctij)) {
											report.addInconsistency(new XBRLInconsistencyCalculationCircular(summationItemConcept, contributingRelationship));
										}
										// Candidate contributor facts must match the total's unit
										// and context, and dimension tests are skipped.
										Iterator<? extends XBRLFact> facts = classifier.search(CollectionArray.asCollection(new Object[] {
												ctij.getQName(), 
												((XBRLFactNumeric)summationItemFact).getUnit(), 
												summationItemFact.getContext(),
												FactsListClassifier.SKIPEXPLICITDIMTESTS, 
												FactsListClassifier.SKIPTYPEDDIMTESTS
										} )).iterator();
	
										List<Object> hs = new LinkedList<Object>();
										// Contributors are equal when they share the element name and the parent facts list
										class ClsContributor {
											XBRLFactItem fact;
											QName q;
											XBRLFactsList c;
											ClsContributor(XBRLFactItem fact) {
												this.fact = fact;
												q = fact.getNodeName();
												c = fact.getParentXBRLFactsList();
											}
											public boolean equals(Object o) {
												if (fact.isBlank())
													return false;
												if (o instanceof ClsContributor) {
													if (((ClsContributor)o).fact.isBlank())
														return false;
													return ((ClsContributor)o).q.equals(q)&&
														   ((ClsContributor)o).c == c;
												} else {
													return false;
												}
											}
										}
										while(facts.hasNext()) {
											XBRLFactItem contributingFact = (XBRLFactItem)facts.next();
										
						                    if (!(contributingFact instanceof XBRLFactNumeric)) {
						    		            	report.addException(new XBRLValidationExceptionFactError(
						    		        				contributingFact, Messages.getString("XBRLCoreProcessor.FactErrorNotNumericFact")));
						    		            	continue;
						                    }
				                        		
		    			    			    		// A candidate is used only if it is c-equal and
		    			    			    		// u-equal to the total, not nil, dead or blank, and
		    			    			    		// a descendant or sibling of the total.
		    			    			    		if ((!contributingFact.cEqual(summationItemFact)) || 
															(contributingFact.isNil()) || 
															(contributingFact.isDead()) ||
															(contributingFact.isBlank()) ||
				    			    		    		 (!contributingFact.uEqual(summationItemFact)) ||
				    			    		    		 (!summationItemFact.isDescendantOrSibling(contributingFact)))
			    			    		    			continue;
				    			    		
			    			    		    	// A contributor seen twice makes the calculation a duplicate
												ClsContributor tmpCtrb = new ClsContributor(contributingFact);
												// A second contributor of the same concept in the
												// same facts list throws. The total then gets no
												// mismatch check, only the optional skipped
												// inconsistency naming both contributor facts.
												if (hs.contains(tmpCtrb)) {
													ClsContributor aux = (ClsContributor)hs.get(hs.indexOf(tmpCtrb));
				    		    					throw new XBRLCalculationHasDuplicateException(summationItemFact, contributingFact, aux.fact);
				    		    				}
										
												XBRLNumber contributingFactValue = ((XBRLFactNumeric)contributingFact).getNumericValue();
											
												/* Algorithms to round a fact with precision 0 */
												if (((XBRLFactNumeric)contributingFact).checkPrecision0()) {
				        							report.addInconsistency(new XBRLInconsistencyRoundToPrecision0((XBRLFactNumeric)contributingFact));
				        							contributingFactValue = ((XBRLFactNumeric)contributingFact).getNumericValue().roundTo(0);
				        						}
											
				        						// Each contributor adds value times weight. For
				        						// example, 100 with weight 1 and 30 with weight -1
				        						// give 70; a total of 70 passes and a total of 75 is
				        						// reported as a mismatch.
				        						summationItemParentValue = summationItemParentValue.plus(contributingFactValue.multiply(weight));
											
												atLeastOneContributingFactFound = true;
												hs.add(tmpCtrb);
							                    contributors.add(new XBRLInconsistencyWithContributors.Contributor(contributingFact, weight));
										}
									}
									// A total without any matching contributor fact is never
									// compared, so it gets no mismatch.
									if (atLeastOneContributingFactFound) {
										if (summationItemParentValue.ne(factNumberValue)) {
											report.addInconsistency(new XBRLInconsistencyCalculationMismatch(role, (XBRLFactNumeric)summationItemFact, summationItemParentValue, contributors));
										}
									
									// This second report applies only when the
									// compare-with-precision-zero property is true, the total's
									// real or inferred precision is zero and the sum differs from
									// it.
									if (atLeastOneContributingFactFound)
										if (rounding0isInconsistency)
											if (factNumberValue.getPrecisionRealOrInferred() == 0)
												if (rounding0isInconsistency)
													if (factNumberValue.ne(summationItemParentValue)) {
												report.addInconsistency(new XBRLInconsistencyComparingWithZeroPrecisionZero(role, (XBRLFactNumeric)summationItemFact, summationItemParentValue, contributors));
											}
									
									}
								}
							}
						} catch(XBRLCalculationHasDuplicateException e) {
							// Reads the same duplicate-is-inconsistency property as
							// duplicateIsInconsistency above.
							boolean duplicateAreInconsistency = Boolean.valueOf(dts.getProperties().getProperty("http://www.reportingstandard.com/properties/duplicate-is-inconsistency","false"));
				    		if (duplicateAreInconsistency) {
		                		report.addInconsistency(new XBRLInconsistencyCalculationSkipped(role, e.factTotal, e.first, e.second));
				    		}
						}
                	
					}
				}
			}
		}
		// When no calculation base defines a summation-item base set, the arcrole type is removed
		// from the container.
		if (!baseExists) {
			dts.delArcroleType(arcrolet);
		}
    	return report;
	}
	
	/**
	 * Checks only the summation-item arcs in calculation links of this one document. Source and
	 * target must be numeric items, and a concept summing into itself is reported as circular. The
	 * first failing check skips the remaining ones for that arc.
	 */
	private XBRLValidationReport validateSummationItemRelationships(XBRLDocument documentToValidate) {
		XBRLValidationReport report = new XBRLValidationReport(dts);
        
        Iterator<XBRLExtendedLink> extendedLinksIterator = documentToValidate.getDocumentRootNode().getExtendedLinks();
        while (extendedLinksIterator.hasNext()) {
            XBRLExtendedLink extendedLink = extendedLinksIterator.next();
            if (CalculationLinkbase.lbType.equals(extendedLink.getLinkbaseType())) {
            	XBRLArcroleType arcrolet = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");
            	Iterator<XBRLRelationship> relationships = extendedLink.getRelationships();
    			while (relationships.hasNext()) {
    				XBRLRelationship relationship = relationships.next();
                	if (arcrolet.equals(relationship.getArcroleType())) {
                		XMLFragment relationshipFrom = relationship.getFrom();
                		if (!(relationshipFrom instanceof XBRLItem)) {
	                		report.addException(new XBRLValidationExceptionSummationItemSourceNotItem(relationship));
	                		continue;
	                	}
                		XBRLItem summationItemParent = (XBRLItem)relationshipFrom;
	                	if (!(summationItemParent.isNumeric())) {
	                		report.addException(new XBRLValidationExceptionSummationItemSourceNotNumeric(relationship));
	                		continue;
	                	}
	                	
                		XMLFragment relationshipTo = relationship.getTo();
                		if (!(relationshipTo instanceof XBRLItem)) {
	                		report.addException(new XBRLValidationExceptionSummationItemTargetNotItem(relationship));
	                		continue;
	                	}
	                	
                		XBRLItem summationItemContributor = (XBRLItem)relationshipTo;
                		if (!(summationItemContributor.isNumeric())) {
	                		report.addException(new XBRLValidationExceptionSummationItemTargetNotNumeric(relationship));
	                		continue;
	                	}
                		if (summationItemParent.equals(summationItemContributor)) {
							report.addInconsistency(new XBRLInconsistencyCalculationCircular(summationItemParent, relationship));
						}
		                
                	}
                }
            }
        }
        return report;
	}
	
	@SuppressWarnings("unchecked")
	private XBRLValidationReport validateRequiresElement(XBRLDocument documentToValidate) {
		XBRLValidationReport report = new XBRLValidationReport(dts);
		if (! (documentToValidate instanceof XBRLInstance))
    		return report;
    	if (LogUtils.isEnabledFor(dts.log, Level.DEBUG)) { 
    		URI uriLog = documentToValidate.getDocumentURI();
        	if (uriLog == null)
        		uriLog = URI.create("");
    		dts.log.log(Level.DEBUG, "Validating requires-element relationships: " + uriLog.toString());
        }
    	if (! dts.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/requires-element"))
    		return report;
		XBRLArcroleType arcrolet = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/requires-element");
	    boolean baseFound = false;
	    Iterator<XBRLRoleType> roleIterator = dts.getBaseRoles(DefinitionLinkbase.lbType);
	    while (roleIterator.hasNext()) {
    		XBRLRoleType role = roleIterator.next();
    		DTSBase base = dts.getBase(DefinitionLinkbase.lbType, role);
    		if (base.isBaseSetDefined(arcrolet)) {
	    		baseFound = true;
	    		Iterator<XBRLRelationship> relationshipsIterator = base.getBaseSetRelationshipsIterator(arcrolet);
    			while (relationshipsIterator.hasNext()) {
    				XBRLRelationship relationship = relationshipsIterator.next();
    				XMLFragment relationshipFrom = relationship.getFrom();
	                boolean existsFactFrom = false;
	                // Items are looked up with getItems and tuples with getTuples. A source that
	                // is neither an item nor a tuple never counts as present.
	                if (relationshipFrom instanceof XBRLItem) {
	                	Iterator<XBRLFactItem> factIterator = null;
	                	factIterator = ((XBRLInstance)documentToValidate).getInstanceRootNode().getItems((XBRLItem)relationshipFrom);
	                	existsFactFrom = factIterator.hasNext();
		            } else if (relationshipFrom instanceof XBRLTuple) {
	                	Iterator<?> factsIterator = ((XBRLInstance)documentToValidate).getInstanceRootNode().getTuples((XBRLTuple)relationshipFrom);
		            	existsFactFrom = factsIterator.hasNext();
		            }
	                if (existsFactFrom) {
	                	XMLFragment relationshipTo = relationship.getTo();
	                	boolean existsFactTo = false;
	                	if (relationshipTo instanceof XBRLItem) {
		                	Iterator<XBRLFactItem> factIterator = null;
		                	factIterator = ((XBRLInstance)documentToValidate).getInstanceRootNode().getItems((XBRLItem)relationshipTo);
		                	existsFactTo = factIterator.hasNext();
			            } else if (relationshipTo instanceof XBRLTuple) {
		                	Iterator<?> factsIterator = ((XBRLInstance)documentToValidate).getInstanceRootNode().getTuples((XBRLTuple)relationshipTo);
			            	existsFactTo = factsIterator.hasNext();
			            }
	                	// A target that is neither an item nor a tuple counts as missing, so the
	                	// relationship is reported whenever its source has facts.
	                	if (! existsFactTo)
	                		report.addException(new XBRLValidationExceptionRequiresElementTargetNotFound(relationship));
	                }
	    		}
    		}
    	}
    	// When no definition base defines a requires-element base set, the arcrole type is removed
    	// from the container.
    	if (!baseFound) {
    		dts.delArcroleType(arcrolet);
    	}
		return report;
	}

	/**
	 * Delegates to the static form, which returns a localized message.
	 */
	public String getDescription() {
		return getDescriptionStatic();
	}

	public static String getDescriptionStatic() {
		return Messages.getString("XBRLCoreProcessor.Descripcion");
	}
	/*
	 * Processor name, used by DTSContainerPropertiesHelper
	 * @see com.elbeno.xbrl.om.XBRLPlugInProcessor#getName()
	 */
	public String getName() {
		return PROCESSORNAME;
	}

	/**
	 * Sets the arcroles whose networks are checked for cycles.
	 * A null collection checks all arcroles.
	 */
	public void setArcrolesToCheckCycles(Collection<? extends XBRLArcroleType> filterArcroles) {
		// A non-null collection is copied into a new set, so later changes to the caller's
		// collection do not affect the filter. Cycle reports already cached are not recomputed
		// until reset().
		if (filterArcroles == null) {
			this.filterArcroles = null;
		} else {
			this.filterArcroles = new HashSet<XBRLArcroleType>(filterArcroles);
		}
	}

	/**
	 * Always returns false.
	 */
	public boolean isHidden() {
		return false;
	}
	
	/**
	 * Working state for one arc element name during a single validateCyclesOnBaseSet call.
	 * processed holds the relationships already climbed by getParentsOfRel, roots holds the
	 * starting relationships for the traversals, and nodeName is the element name that groups
	 * them.
	 */
	private class ClsPackCyclesInfo {
        Set<XBRLRelationship> processed = new HashSet<XBRLRelationship>();
        Set<XBRLRelationship> roots = new HashSet<XBRLRelationship>();
        QName nodeName = null;
    }

}
