/*
 * Base of the ESEF validation findings: it turns a rule, an ESEFErrorMessage code and a detail
 * text into a QualityCheckInconsistency and an HTML message. The constructor derives the error
 * QName from the rule's processor, choosing the 2021, 2020 or 2017 error namespace, and builds the
 * plain description. getLinkableMessage wraps a subclass-supplied detail in HTML, linking the
 * provider name to the manual of the same edition. getValidationReportData marks each finding as
 * an ESEF warning carrying the rule code.
 */
package com.elbeno.xbrl.adins.esef.errors;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.errors.LinkableErrorMessage;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityCheckInconsistency;
import com.elbeno.xbrl.util.TextTools;

import java.util.EnumMap;

import javax.xml.namespace.QName;

public abstract class ESEFValidationInconsistency extends QualityCheckInconsistency implements LinkableErrorMessage {

    /**
     * The check that raised this finding. Its processor selects the edition, its library supplies
     * the provider name, and it supplies the rule code.
     */
    protected QualityCheck<ESEFProcessor> rule;
    /**
     * Detail text already formatted by the subclass, e.g. "In context 'c1', ..."; the default
     * linkable message escapes and returns it.
     */
    private String message;

    /**
     * Flags are tested newest first, so a processor reporting both 2021 and 2020 gets the 2021
     * namespace; with neither flag set, the 2017 one applies. The local part is the enum
     * constant's name, e.g. percentGreaterThan100, under the prefix esefe.
     */
    private static QName errorQName(QualityCheck<ESEFProcessor> rule, ESEFErrorMessage message) {
        String namespace;
        if (rule.getProcessor().isValidating2021())
            namespace=ESEFNamespace2021;
        else if (rule.getProcessor().isValidating2020())
            namespace=ESEFNamespace2020;
        else
            namespace=ESEFNamespace2017;
        return new QName(namespace, message.toString(),ESEFErrorPrefix );
    }

    private static String documentURL2017 = "https://www.esma.europa.eu/sites/default/files/library/esma32-60-254_esef_reporting_manual.pdf";
    private static String documentURL2020 = "https://www.esma.europa.eu/sites/default/files/library/esma32-60-676_esef_xbrl_taxonomy_documentation_2020.pdf";
    private static String documentURL2021 = "https://www.esma.europa.eu/sites/default/files/library/esma32-60-796_esef_conformance_suite_documentation_2021.pdf";

    /**
     * Uses the same newest-first order as errorQName, so the manual link and the error namespace
     * always name the same edition.
     */
    private static String errorDocumentHref(QualityCheck<ESEFProcessor> rule) {
        if (rule.getProcessor().isValidating2021())
            return documentURL2021;
        else if (rule.getProcessor().isValidating2020())
            return documentURL2020;
        else
            return documentURL2017;
    }

    private static String ESEFNamespace2017 ="https://www.esma.europa.eu/esma32-60-254_esef_reporting_manual/errorcodes";
    private static String ESEFNamespace2020 ="https://www.esma.europa.eu/esma32-60-676_esef_reporting_manual/errorcodes";
    private static String ESEFNamespace2021 ="https://www.esma.europa.eu/esma32-60-796_esef_reporting_manual/errorcodes";

    private static String ESEFErrorPrefix="esefe";

    /**
     * The static helpers are called inside super(...) because the QName and text must exist before
     * the base is built. Example: provider P, code segmentUsed, rule code R and detail m give " P
     * : segmentUsed - rule R - m", with a leading space.
     */
    protected ESEFValidationInconsistency(ESEFErrorMessage message, String msg, QualityCheck<ESEFProcessor> rule) {
        super(710,errorQName(rule, message), String.format(" %1$s : %2$s - rule %3$s - %4$s",rule.getLibrary().getProviderName(),message.toString(), rule.getRuleCode(), msg));
        this.rule = rule;
        this.message = msg;
    }


    /**
     * Final, so every subclass shares this wrapper and varies only the fourth part, by overriding
     * getLinkableMessageForRule. Argument 5, the edition's manual link from errorDocumentHref, is
     * put on the provider name. The second part is the local name of the inconsistency's QName
     * code.
     */
    public final String getLinkableMessage(KeysForFactsProvider factsKeys, LabelsProvider labels) {
        return String.format("<html> <a href=\"%5$s\">%1$s</a> : %2$s - rule %3$s - %4$s",
                rule.getLibrary().getProviderName(),
                this.getQNameCode().getLocalPart(),
                rule.getRuleCode(),
                getLinkableMessageForRule(factsKeys, labels),
                errorDocumentHref(rule));
    }

    /**
     * Default for findings with no linked object: the stored detail is converted with
     * TextTools.textToHTML. The context, fact, footnote and XHTML errors each override this with
     * their own template.
     */
    protected String getLinkableMessageForRule(KeysForFactsProvider factsKeys, LabelsProvider labels) {
        return TextTools.textToHTML(message);
    }


    /**
     * Adds three entries to the base map. The severity is set to WARNING for every finding that
     * reaches this method, whatever its code. ESEFFactError extends the returned map further.
     */
    @Override
    public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
        EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> ret = super.getValidationReportData();
        ret.put(XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, "ESEF");
        ret.put(XBRLValidationErrorReport.ErrorValueKey.RULE_REFERENCE, rule.getRuleCode());
        ret.put(XBRLValidationErrorReport.ErrorValueKey.SEVERITY_ENUM, XBRLValidationErrorReport.ErrorSeverity.WARNING);

        return ret;
    }
    /**
     * Error codes. Each constant's name becomes the QName local part through toString(), so
     * renaming a constant changes the reported code and the code shown in the linkable message.
     */
    public enum ESEFErrorMessage {
        useOfLanguages,
        invalidIdentifierFormat, invalidIdentifier,
        periodWithTimeContent, periodWithTimeZone,
        segmentUsed,
        scenarioContainsNonDimensionalContent,
        multipleIdentifiers,
        precisionAttributeUsed,
        nonStandardRoleForFootnote, nonStandardElementInFootnote, unusedFootnote, undefinedLanguageForFootnote,
        tupleElementUsed, fractionElementUsed,
        htmlOrXmlBaseUsed,
        executableCodePresent,
        embeddedImageNotUsingBase64Encoding, imageInIXbrlElementNotEmbedded,
        undefinedLanguageForFact,
        targetAttributeUsed,
        externalCssFileForSingleXbrlDocument, embeddedCssForMultipleIXbrlDocuments,
        extensionTaxonomyWrongFilesStructure,

        linkbasesNotSeparateFiles,

        requiredEntryPointNotImported,
        extensionTaxonomyElementNameDoesNotFollowLc3Convention,
        elementTypeNotInTypesRegistry,
        domainMemberWrongDataType,
        typedDimensionDefinitionInExtensionTaxonomy,
        extensionTaxonomyNamespaceDoesNotIdentifyTheIssuer,
        abstractConceptDefinitionInExtensionTaxonomy,
        anchoringRelationshipsDefinedInElrContainingDimensionalRelationships,
        notAllArcroleUsedInDefinitionLinkbase,
        openPositiveHypercubeInDefinitionLinkbase, closedNegativeHypercubeInDefinitionLinkbase, extensionTaxonomyLineItemNotLinkedToAnyHypercube,
        extensionTaxonomyOverridesDefaultMembers, extensionTaxonomyDimensionNotAssignedDefaultMemberInDedicatedPlaceholder,

        inlinXbrlContainsExternalReferences,extensionTaxonomyDoesNotIdentifyIssuer,
        transformableElementIncludedInHiddenSection, factInHiddenSectionNotInReport, esefIxHiddenStyleNotLinkingFactInHiddenSection,
        taggedTextFactOnlyInLanguagesOtherThanLanguageOfAReport,
        percentGreaterThan100,
        transformRegistry,
        tupleDefinedInExtensionTaxonomy,
        extensionTaxonomyLineItemIncorrectlyLinkedToNonDimensionallyQualifiedHypercube,
        missingPreferredLabelRole,
        extensionTaxonomyElementLabelCustomRole,
        factsWithOtherThanDeclaredCurrencyOnly,
        missingPrimaryFinancialStatement,
        extensionElementDuplicatesCoreElement,
        monetaryConceptWithoutBalance,
        inconsistentDuplicateNumericFactInInlineXbrlDocument,
        elementsUsedForTaggingNotAppliedInPresentationLinkbase, elementsUsedForTaggingNotAppliedInDefinitionLinkbase, elementsUsedForTaggingAppliedInCalculationLinkbase, elementsNotUsedForTaggingAppliedInPresentationLinkbase,
        elementsNotUsedForTaggingNotAppliedInDefinitionLinkbase, elementsNotUsedForTaggingAppliedInCalculationLinkbase,
        coreTaxonomyReferenceModification, coreTaxonomyLabelModification,
        extensionConceptsNotAnchored, anchoringWrongArcrole,
        noInlineXbrlTags,
        reportIncorrectlyPlacedInPackage,
        footnoteOnlyInLanguagesOtherThanLanguageOfAReport,
        footnoteInLanguagesOtherThanLanguageOfContentOfAnyTextualFact,
            incorrectMIMETypeSpecified,
            imageFormatNotSupported,
        extensionTaxonomyDocumentNameDoesNotFollowNamingConvention,
        anchoringRelationshipsForDimensionsDefinedUsingWiderNarrowerArcrole,
        anchoringRelationshipsForDomainMembersDefinedUsingWiderNarrowerArcrole,
        anchoringRelationshipsForConceptsDefinedInElrContainingDimensionalRelationships,
        missingLabelForRoleInReportLanguage,
        extensionConceptNoLabel, extensionConceptNoStandardLabel,
        incorrectEsefTaxonomyVersionUsed,
        externalCssFileForSingleIXbrlDocument,
        displayNoneUsedToHideTaggedFacts,
        taxonomyElementDuplicateLabels,
        textContentOrdering,
        escapedHTMLUsedInBlockTagWithSpecialCharacters, improperApplicationOfEscapeAttribute,
        IncorrectSummationItemArcroleUsed,
        UsableConceptsNotIncludedInPresentationLink, UsableConceptsNotAppliedByTaggedFacts
        ;
    }

}
